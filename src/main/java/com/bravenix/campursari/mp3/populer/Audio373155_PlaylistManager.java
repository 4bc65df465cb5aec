package com.bravenix.campursari.mp3.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bravenix.campursari.mp3.populer.Playlist.PlaylistExpander;
import com.bravenix.campursari.mp3.populer.Playlist.PlaylistLoader;
import com.bravenix.campursari.mp3.populer.Playlist.PlaylistLoader.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles load, expand and save requests one at a time on its worker thread.
 * The status is kept in shared preferences so other components can read it with readStatus. Cancel
 * requests are handled in onStartCommand, because onHandleIntent only runs after the current
 * request finishes.
 */
public class Audio373155_PlaylistManager extends IntentService {
    // An intent used to load a playlist from a local file.
    private static final String ACTION_LOAD = "com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.action.LOAD";
    // An intent used to expand the currently loaded playlist.
    private static final String ACTION_EXPAND = "com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.action.EXPAND";
    // An intent used to cancel the operation in progress.
    private static final String ACTION_CANCEL = "com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.action.CANCEL";
    // An intent used to save the current playlist to a file.
    private static final String ACTION_SAVE = "com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.action.SAVE";
    // Broadcasts an intent that the playlist has been loaded.
    static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Broadcasts an intent that the playlist does not exist or is not availble.
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Broadcasts an intent that the playlist has been expanded from resource arrays.
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Broadcast an intent that the playlist has been saved to a file.
    static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Broadcasts an intent when a runtime error occurs.
    static final String BROADCAST_ERROR = "com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.ERROR";
    // Extra data field containing the playlist filename.
    static final String EXTRA_FILENAME = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME";
    // Extra data field containing the resource id of the file names array.
    static final String EXTRA_FILES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID";
    // Extra data field containing the resource id of the titles array.
    static final String EXTRA_TITLES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID";
    // Extra data field containing the resource id of the descriptions array.
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Extra data field containing the resource id of the track types array.
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Extra data field containing the id (name) of the playlist that was loaded.
    static final String EXTRA_PLAYLIST_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.PLAYLIST_ID";
    // Extra data field containing the playlist status (one of the enum names).
    static final String EXTRA_STATUS = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS";
    // Extra data field containing the maximum age of the playlist file in milliseconds.
    static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Whether to save the playlist after expanding it.
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Default maximum age of playlist file (24 hours).  Files older than this are stale.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    // Shared preferences used to save the playlist status.
    private static final String SHARED_PREF_PLAYLIST_MANAGER = "com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager";
    /**
     * Key under which the status enum name is stored. Renaming a PlaylistStatus constant makes
     * previously stored values unreadable.
     */
    private static final String SHARED_PREF_STATUS = "STATUS";
    // Broadcaster used to send status updates. 
    private LocalBroadcastManager broadcaster;
    // Current status of the playlist, updated while playlist is being loaded,
    // expanded and saved.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // PlaylistLoader used to save (write) and load (read) a playlist file.
    private volatile PlaylistLoader playlistFile;
    // PlaylistExpander used to expand the current playlist from resource arrays.
    private volatile PlaylistExpander expander;
    // Set when a cancel request arrives.
    private volatile boolean cancelled;
    // Playlist object containing the current set of playlist entries.
    private static Playlist currentPlaylist;

    public Audio373155_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio373155_PlaylistManager");
    }
    /**
     * Creates a start service intent to load a local playlist file whose filename is specified.
     * This is a convenience method used to build the intent in the UI context to start the service.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // The action is ACTION_LOAD, so onHandleIntent passes this request to loadPlaylist.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio373155_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // a maximum age of zero never treats the file as stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist entries from a local file specified by the filename.
     * Returns null if the file is older than the maximum age (when positive).
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        // Attempt to load the playlist from the locally stored playlist file.
		playlistFile = new PlaylistLoader();
        long currentTime = 0;
        Playlist playlist = null;
        try {
        	if (playlistFile != null) {
        		// The time is taken before open. A file modified during or after open gives a
        		// negative elapsed time, which counts as stale when a maximum age is set.
        		currentTime = System.currentTimeMillis();
        		playlistFile.open(this, playlistFilename);
        		// If open is cancelled or fails without throwing, null is returned and the status
        		// is left as it was, normally LOADING.
        		if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long elapsedSinceLastUpdate = currentTime - playlistFile.timestamp;
					// A maximum age of zero or less skips the age check. With the default of
					// 86,400,000 ms, a file modified 25 hours ago (90,000,000 ms) is stale.
					if (!(maxAgeMillisecs > 0) || (elapsedSinceLastUpdate >= 0 && elapsedSinceLastUpdate <= maxAgeMillisecs)) {
						// FRESH is set only after read returns. If it throws, the status
						// becomes ERROR_LOADING and null is returned.
						playlist = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// A stale file returns null, so the caller broadcasts NOT_LOADED with
						// status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
            }
        } catch (FileNotFoundException ex) {
        	// FileNotFoundException is a subclass of IOException, so it must be caught first to be
        	// reported as NOT_FOUND.
        	setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
        	// error reading the local file, it is either corrupted or the format is not recognized.
        	ex.printStackTrace();
        	setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }
    
    /**
     * Gets the current status of the loader for save or load operations.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN is returned when no status has ever been stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(SHARED_PREF_STATUS)) {
        		String statusStr = prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        		// valueOf throws IllegalArgumentException if the stored name matches no constant.
        		status = PlaylistStatus.valueOf(statusStr);
        	}
        }
        return status;
    }

    /**
     * Prefix shared by the names used by this service.
     */
    public static String getActionPrefix() {
    	// Matches the start of the action and broadcast names. The extra names do not start with
    	// this prefix.
    	return "com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.";
    }
    
	/**
	 * Static, so the playlist outlives each service instance. The worker thread replaces it after
	 * a successful load or expand.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
     * Saves the playlist entries to a local file specified by the filename.
     * @param playlist the playlist to save.
     * @param filename the filename to write the playlist entries to.
     */
	private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an
        // error broadcast.
        if (playlist != null && filename != null && 
        		!"".equals(filename)) {
        	// set the state to SAVING
        	setStatus(PlaylistStatus.SAVING);
        	// save the playlist to the file specified by filename.
        	playlistFile = new PlaylistLoader(playlist);
        	if (playlistFile == null) {
        		return;
        	}
        	try {
        		playlistFile.save(this, filename);
        		// SAVED is stored before the broadcast, so receivers that call readStatus see it.
        		setStatus(PlaylistStatus.SAVED);
        		broadcastSaved(filename);
        		return;  	// success
        	} catch (IOException ex) {
        		// error saving the local file
        		ex.printStackTrace();
        	}
		}
        // Reached both for invalid arguments and when save throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
     * Updates the status of the service for save or load operations and persists to settings.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Kept both in memory, for broadcasts and onDestroy, and in preferences, for readStatus.
        status = newStatus;
        saveStatus(SHARED_PREF_STATUS, newStatus);
    }

    /**
     * Broadcasts an intent to indicate that the playlist has been
     * saved to a local playlist file.
     * @param filename the local playlist filename.
     */
    private void broadcastSaved(String filename) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(responseIntent);
    	
    }
	/**
     * Saves the playlist status in shared preferences so that it can be read
     * with {@link #readStatus(ContextWrapper)}.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		// commit writes synchronously, so the status is persisted before the broadcast
        		// that follows it.
        		editor.commit();
        	}
        }
    }

    /**
     * Broadcasts an intent to indicate that a runtime error occurred.
     * @param filename the playlist filename, if any.
     * @param playlistId the ID of the current playlist, if any.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set just before the call.
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	responseIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(responseIntent);
    	
    }
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
     * Gets the expanding status of the loader for expand operations.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
	/**
     * Gets the loading status of the loader for expand or load operations.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus bStatus = readStatus(context);
    	// EXPANDING also counts as loading.
    	return bStatus == PlaylistStatus.LOADING || bStatus == PlaylistStatus.EXPANDING;
    }
    
	/**
     * Gets the saving status of the loader for save operations.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus bStatus = readStatus(context);
    	// EXPANDING also returns true, because an expand request can end in savePlaylist.
    	return bStatus == PlaylistStatus.SAVING || bStatus == PlaylistStatus.EXPANDING;
    }
	
    @Override
	public void onCreate() {
		super.onCreate();
        // Created before any onHandleIntent call. Every broadcast depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop the playlist file operation if it is in progress,
        // unless the status is SAVING.
		if (status != PlaylistStatus.SAVING && playlistFile != null && 
			(playlistFile.isReading() || playlistFile.isWriting())) {
			// A load or save in progress is cancelled by setting its state directly, except while
			// the status is SAVING.
			playlistFile.state = FileState.CANCELLED; 
		}
		// Stop the playlist expand operation if it is in progress.
		if (expander != null && 
				(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is stored before the filename is checked, so isLoading reports true for
            	// the whole request.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// get the maximum age of the playlist file before it is considered stale.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;  // failure
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            	// cancelled is set from the main thread in onStartCommand and is never cleared.
            	// Once set, every later load on this instance ends as CANCELLED_LOADING, even if a
            	// playlist was read.
            	if (!cancelled && 
            			(playlistFile == null || !playlistFile.isCancelled()) &&
            			(expander == null || !expander.isCancelled())) {
	                if (playlist != null) {
	                	if (playlist != null) {
		            		Intent responseIntent = new Intent();
		        	        responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        	        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        	        // Set before the broadcast, so receivers calling getCurrentPlaylist
		        	        // get the new playlist.
		        	        currentPlaylist = playlist;
		        	        responseIntent.putExtra(EXTRA_FILENAME, filename);
		        	        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        	        broadcaster.sendBroadcast(responseIntent);
		            	}
	                    return;  // success
	                } else {
	                    Intent responseIntent = new Intent();
	                    responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if
	                    // open was cancelled or failed without throwing.
	                    responseIntent.putExtra(EXTRA_STATUS, status.name());
	                    responseIntent.putExtra(EXTRA_FILENAME, filename);
	                    broadcaster.sendBroadcast(responseIntent);
	                }
	        	} else {
	        		// playlist file or expander was cancelled, cleanup and exit.
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	        	}
            	return;
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlistTemplate = currentPlaylist;
            	if (playlistTemplate == null) {
            		// no playlist is loaded into memory that could be expanded.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	// Use the playlist currently loaded into memory.
            	String templateId = playlistTemplate.id;
            	// A missing extra gives 0, which is not a valid resource id. getStringArray then
            	// throws Resources.NotFoundException.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename still lets saveAfterExpanding be true. savePlaylist then reports
            	// ERROR_SAVING.
            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Playlist playlist = null;
            	// expand the playlist unless a cancel request arrived.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, templateId);
            		return;
            	} else if (playlistTemplate != null) {
                	Resources res = getResources();
                	if (res != null) {
	            		// Stored in the field so onStartCommand and onDestroy can cancel it from
	            		// the main thread.
	            		expander = new PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
	            		if (expander != null) {
		                	String[] fileEntries = res.getStringArray(filesResId);
		                	String[] titleEntries = res.getStringArray(titlesResId);
		                	String[] descEntries = res.getStringArray(descResId);
		                	String[] trackTypeEntries = res.getStringArray(typesResId);
		                	// The expanded playlist takes its metadata from the loaded template.
		                	expander.ownerClassName = playlistTemplate.ownerClassName;
		                	expander.description = playlistTemplate.description;
		                	expander.author = playlistTemplate.author;
		                	expander.category = playlistTemplate.category;
		                	expander.image = playlistTemplate.image;
		                	playlist = expander.expand(fileEntries, titleEntries, descEntries, trackTypeEntries).build();
	            		}
                	}
            	}
            	// Checked before publishing, so a cancelled expansion neither replaces
            	// currentPlaylist nor gets saved.
            	if (expander != null && expander.isCancelled()) {
            		// expansion was cancelled, don't try to write to a file or 
            		// make the playlist available to another thread yet.
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, templateId);
            		return;
            	}
                if (playlist != null) {
                	// mark the playlist as expanded
                	setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                	if (playlist != null) {
        	            Intent responseIntent = new Intent();
        	            responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        	            // Set before the broadcast, so receivers calling getCurrentPlaylist get
        	            // the expanded playlist.
        	            currentPlaylist = playlist;
        	            responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	            broadcaster.sendBroadcast(responseIntent);
	            	}
                	// The save runs after the EXPANDED broadcast. The status then moves to SAVING
                	// and then to SAVED or ERROR_SAVING.
                	if (saveAfterExpanding) {
                		savePlaylist(playlist, filename);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	// unable to expand the playlist.
                	broadcastError(null, templateId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
            	// save the playlist currently loaded into memory.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null currentPlaylist, or a missing filename, ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            	return;
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand.
            }
        }
	}
	/**
	 * Runs on the main thread as soon as the intent arrives, while the worker thread may still be
	 * busy. This lets a cancel reach a running load or expand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) { 
	        	cancelled = true;
	        	// cancel and quit if currently loading or expanding the playlist.
            	if (playlistFile != null) {
            		playlistFile.state = FileState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
	        	// onDestroy then cancels any file or expand operation that is still in progress.
	        	// The cancel intent is still passed to super and reaches the empty ACTION_CANCEL
	        	// branch.
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
