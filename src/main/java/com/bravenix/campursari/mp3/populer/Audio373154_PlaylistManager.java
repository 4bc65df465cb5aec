/*
 * Runs playlist work (loading from a file, expanding from string-array resources, saving to a
 * file) one queued intent at a time on the IntentService worker thread, and reports each outcome
 * through local broadcasts. The playlist involved lives in the static loadedPlaylist: LOAD fills
 * it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes it out. Progress
 * goes both to the status field and to shared preferences, so other components can query it with
 * readStatus without binding to the service. A CANCEL intent takes effect at once in
 * onStartCommand on the main thread, through volatile fields that the worker thread checks after
 * each long step.
 */
package com.bravenix.campursari.mp3.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio373154_PlaylistManager extends IntentService{
	/**
	 * The trailing dot lets callers append "action.X"; readStatus and saveStatus strip it to name
	 * the preferences file.
	 */
	public static String getActionPrefix() {
		return "com.bravenix.campursari.mp3.populer.Audio373154.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist (it needs maxAge > 0), so this
	 * intent reads the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio373154_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Static so the playlist outlives a single service instance between queued intents; callers
	 * reading it in a broadcast receiver see the value set just before that broadcast.
	 */
	private static Playlist loadedPlaylist = null;
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status, so it answers even when the service is not running; UNKNOWN if
	 * no status was ever stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.LOADING==status || PlaylistStatus.EXPANDING==status);
	}	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING==status || PlaylistStatus.EXPANDING==status);
	}	
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}
		
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING plus an error broadcast,
	 * and nothing is written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		 if (playlist==null || filename == null || "".equals(filename)) {
			 setStatus(PlaylistStatus.ERROR_SAVING);
			 broadcastError(filename, null);
		 } else {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null) return;
			
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		 }
	}
	
	/**
	 * Returns null unless a fresh playlist was read. The status then tells why: STALE, NOT_FOUND
	 * or ERROR_LOADING. If the loader ends cancelled or failed, it returns null and leaves the
	 * status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Kept in the field rather than a local so that onDestroy and onStartCommand can mark this
		// loader cancelled while it reads.
		fileStore = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (fileStore != null) {
			try {
				long now;
				now = System.currentTimeMillis();
				fileStore.open(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					// Worked example: maxAge 86,400,000 (one day) with a file stamped two days ago
					// gives age 172,800,000 > maxAge, so STALE and null are returned; a timestamp
					// later than now gives a negative age and is also STALE.
					long age = now - fileStore.timestamp;
					if (maxAge > 0 && (age <0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);			
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences 
		= context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// The stored string is read back with valueOf, so only enum constant names may be
			// written under STATUS, as setStatus does.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * These must equal getActionPrefix() plus "action.X", because createLoadIntent builds its
	 * action from the prefix and onHandleIntent compares against these constants.
	 */
	public static final String ACTION_CANCEL = "com.bravenix.campursari.mp3.populer.Audio373154.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.bravenix.campursari.mp3.populer.Audio373154.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.bravenix.campursari.mp3.populer.Audio373154.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.bravenix.campursari.mp3.populer.Audio373154.PlaylistManager.action.SAVE";
	
	public static final String BROADCAST_ERROR = "com.bravenix.campursari.mp3.populer.Audio373154.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.campursari.mp3.populer.Audio373154.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.campursari.mp3.populer.Audio373154.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.campursari.mp3.populer.Audio373154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.campursari.mp3.populer.Audio373154.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Extras use a shorter prefix than actions and broadcasts; senders must use these constants,
	 * not the action prefix.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is never reset, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the persisted status, used for the EXTRA_STATUS value of outgoing
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Carries the current status name, so receivers can tell ERROR, CANCELLED and other failures
	 * apart; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String loadedplaylistName, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (loadedplaylistName != null) {
			intent.putExtra(EXTRA_FILENAME, loadedplaylistName);
		}
		if (id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);    		
	}

	private void broadcastPlaylistSaved(String filename) { 
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);    		

	}

	/**
	 * commit writes synchronously, which is acceptable on the worker thread and means readStatus
	 * sees the new value as soon as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences 
		= getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Every status change goes through here so the field and the stored value stay equal.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	public Audio373154_PlaylistManager() {
		super("Audio373154_PlaylistManager");
	}


	@Override
	public void onCreate() {
	    super.onCreate();
	    // Must be set before any broadcast; onHandleIntent only runs after onCreate, so its
	    // broadcasts can rely on it.
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);    	
	}
	
    @Override
    public void onDestroy() {
     	// A save in progress is left to finish; only a loader that is still reading or writing
     	// outside a save is marked cancelled.
     	if (status != PlaylistStatus.SAVING) {
	     	if (fileStore != null && (fileStore.isReading() || fileStore.isWriting())) {
	     		fileStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
	     	}
     	}
     	if (expander != null && (expander.isRunning() || expander.isPending())) {
     		expander.cancel();
     	}
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// IntentService queues intents and handles them in order, so a CANCEL seen only in
    	// onHandleIntent would arrive after the work it should stop; handling it here flags the
    	// running job at once, and the intent is then queued and ignored.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (fileStore != null) fileStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    		if (expander != null) expander.cancel();
	    	stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String loadedplaylistName = intent.getStringExtra(EXTRA_FILENAME);
				// One day is the default age limit when the extra is missing.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (loadedplaylistName == null || "".equals(loadedplaylistName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadedplaylistName, null);
				} else {
					Playlist playlist = loadPlaylist(loadedplaylistName, maxAge); 
					// Cancellation wins over whatever status loadPlaylist left, so receivers get
					// CANCELLED_LOADING even if reading finished.
					if (cancelled 
							|| (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadedplaylistName, null);
					} else {
						// EXTRA_STATUS says why nothing was loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader ended cancelled or
						// failed without throwing.
						if (playlist == null) {
			     			Intent broadcastIntent = new Intent();
			     			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			     			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			     			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			     			broadcastIntent.putExtra(EXTRA_FILENAME, loadedplaylistName);
			     			broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
				     			Intent broadcastIntent = new Intent();
				     			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				     			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				     			// Stored before the broadcast so receivers calling
				     			// getLoadedPlaylist get this playlist.
				     			loadedPlaylist = playlist;
				     			broadcastIntent.putExtra(EXTRA_FILENAME, loadedplaylistName);
				     			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				     			broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so the whole expansion works from the playlist present when
				// this intent started.
				final Playlist orig = loadedPlaylist;
				Playlist playlist = null;
				boolean saveAfter = false;
				String loadedplaylistName = null;
				if (orig == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(loadedplaylistName, null);
				} else {
					final String name = orig.id;

					// Each of the four ids must name a string-array resource; getStringArray is
					// called with them as given.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					loadedplaylistName = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks saveAfter; a null one passes here and then
					// makes savePlaylist report ERROR_SAVING.
					if(!"".equals(loadedplaylistName)){
						saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, name);
						return;
					} else if (orig != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander gets id and title here and the remaining metadata
							// below, so the expanded playlist keeps the original's folder, type,
							// description and extra.
							expander = new Playlist.PlaylistExpander(orig.id, orig.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.ownerClassName = orig.ownerClassName;
								expander.folder = orig.folder;
								expander.type = orig.type;
								expander.description = orig.description;
								expander.extra = orig.extra;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand reports CANCELLED_EXPANDING even if a playlist was
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, name);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							//use expanded copy
							if (playlist != null) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the shared playlist before saving means the file
								// written afterwards holds the expanded copy.
								loadedPlaylist = playlist;
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent2);
							}
							// Status then moves from EXPANDED to SAVING and on to SAVED or
							// ERROR_SAVING.
							if (saveAfter) {
								savePlaylist(playlist, loadedplaylistName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, name);
						}
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String loadedplaylistName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared playlist holds; if nothing was loaded or expanded it
				// is null and the result is ERROR_SAVING.
				savePlaylist(loadedPlaylist, loadedplaylistName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
    
    
    

}
