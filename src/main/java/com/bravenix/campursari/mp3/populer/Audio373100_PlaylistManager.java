/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records progress as a status name in a private preferences file and reports each outcome
 * through local broadcasts. onStartCommand handles CANCEL on the main thread by raising a flag and
 * cancelling the active loader or expander, while onHandleIntent dispatches LOAD, EXPAND and SAVE.
 * The last loaded or expanded playlist sits in a static field that EXPAND and SAVE work on, so a
 * LOAD or setCurrentPlaylist must come first. Static query methods read the stored status, so
 * other components can check progress without binding.
 */
package com.bravenix.campursari.mp3.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
 * IntentService that runs in a background thread to perform time-consuming
 * tasks related to playlists.
 * 
 * Tasks run by this IntentService include loading a playlist from local
 * storage; expanding a partial playlist if it was incomplete;
 * and saving a playlist to local storage.
 */

public class Audio373100_PlaylistManager extends IntentService {
	
	/*
	 * Keys for extras placed in the Intent. Like an HTTP query string,
	 * extras make up the payload that is delivered to other components
	 * along with an action.
	 */
	private static final String EXTRA_PREFIX = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.";
	
	/**
	 * Read by LOAD, EXPAND and SAVE requests and echoed back in the loaded, not-loaded, saved and
	 * error broadcasts.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * Read by LOAD; if absent it defaults to one day, and zero or a negative value turns the
	 * staleness check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Carries the status enum name in error and not-loaded broadcasts so receivers can tell why a
	 * request ended.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Carries the playlist id in loaded, expanded and error broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Resource id of a string array read during EXPAND; the files, titles, descriptions and
	 * track-type arrays are passed to the expander together.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/*
	 * Actions
	 */
	private static final String ACTION_PREFIX = getActionPrefix();

	/**
	 * Action strings use the prefix from getActionPrefix, which differs from EXTRA_PREFIX, so the
	 * two kinds of key cannot collide.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Handled in onStartCommand rather than onHandleIntent, so it takes effect while an earlier
	 * queued request is still running.
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/*
	 * Filters for broadcast Intents
	 */
	static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	/**
	 * Sent by LocalBroadcastManager, so only receivers registered in this process see these
	 * actions.
	 */
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Called while ACTION_PREFIX is initialized, before the action constants that are built from
	 * it.
	 */
	public static String getActionPrefix() {
		final String ret = "com.bravenix.campursari.mp3.populer.Audio373100.PlaylistManager.";
		return ret;
	}
	
	/*
	 * Fields for the preference file, which stores the current status,
	 * e.g. whether we are currently loading or expanding the playlist.
	 */
	private static final String PREFERENCES_FILENAME = "com.bravenix.campursari.mp3.populer.Audio373100.PlaylistManager";
	/**
	 * Holds the enum name; getStatus parses it back with valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";

	// The playlist most recently loaded or expanded
	private static Playlist currentPlaylist = null;
	
	// Allows the PlaylistManager to be cancelled during execution
	private volatile boolean cancelled;
	
	/**
	 * This instance's copy of the last status set, read when building broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these while
	 * the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Sends local intent broadcasts
	private LocalBroadcastManager broadcaster;
	
	// Default constructor
	public Audio373100_PlaylistManager() {
		// The name is used for the worker thread.
		super(Audio373100_PlaylistManager.class.getSimpleName());
	}
	
	// Construct an Intent to load a playlist
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit Intent, so it always starts this service.
		Intent intent = new Intent(Audio373100_PlaylistManager.ACTION_LOAD, null, context, Audio373100_PlaylistManager.class);
		intent.putExtra(Audio373100_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of zero turns the staleness check off, so, for example, a file saved three
		// days ago is still loaded.
		intent.putExtra(Audio373100_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/*
	 * Load a playlist from local storage. If it is older than maxAgeMillis,
	 * set the status to STALE and return null. If there is an error, set
	 * the status to either NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		// Returns null on stale, missing, failed or cancelled loads. The status then says which
		// case happened, except after a silent failure or cancel, when it stays at the LOADING
		// value set by the caller.
		Playlist playlist = null;
		
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The age is measured from the start of the request, before the file is opened.
				final long startTime = System.currentTimeMillis();
				
				this.loader.open(this, filename);
				
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
					// startTime, the age exceeds the limit and the status becomes STALE. A
					// timestamp in the future gives a negative age and is also treated as stale.
					final long currentAgeMillis = startTime - this.loader.timestamp;
					if (maxAgeMillis > 0 && (currentAgeMillis < 0 || currentAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				
			} catch (FileNotFoundException e) {
				// This is caught before IOException because it is a subclass of it, which keeps a
				// missing file apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	// Read the current status from the preferences file
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		// The file is private to the app.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not an enum name.
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/*
	 * Save the Playlist to the file specified by the filename.
	 * Set the status to SAVING during the save operation, then
	 * SAVED if successful, ERROR_SAVING if not.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, reports ERROR_SAVING without touching storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the loader field, so onDestroy sees the saving loader; onDestroy skips
			// cancelling it while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			
			try {
				this.loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSavedBroadcast(filename);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}
	
	// Write the new status to the preferences file
	private void setStatus(PlaylistStatus status) {
		// The field is set before the status is stored, so any broadcast sent next carries the new
		// status.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio373100_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because callers run on the
				// worker thread.
				editor.commit();
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// Expansion counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// Expansion also counts as saving, because an EXPAND request may end by saving the
		// playlist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the cause from this status, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(Audio373100_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio373100_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*
	 * Lifecycle-related methods
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// This runs before any onHandleIntent, so the broadcast helpers can rely on broadcaster
		// being set.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// An active load is marked cancelled on teardown, but a save is left to finish.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled on the main thread, so the flag and the loader and expander states
			// are seen by the running job through the volatile fields.
			if (Audio373100_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed on and queued; onHandleIntent has no CANCEL
		// branch, so that one does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/*
	 * Handles the action specified in the Intent.
	 * 
	 * This IntentService can receive the following actions:
	 * LOAD, to load a playlist; EXPAND, to expand a playlist
	 * that was partially loaded; SAVE, to save a playlist
	 * to local storage.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent != null) {
	    	final String action = intent.getAction();
	    	if (Audio373100_PlaylistManager.ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	    		final String filename = intent.getStringExtra(Audio373100_PlaylistManager.EXTRA_FILENAME);
	    		// The one-day default applies only when the extra is absent; createLoadIntent
	    		// always sets 0.
	    		final long maxAgeMilliseconds = intent.getLongExtra(Audio373100_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	    		if (filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			sendErrorBroadcast(filename, null);
	    		} else {
		    		final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
		    		// Any cancel signal, from the flag, the loader or a leftover expander, turns
		    		// the result into CANCELLED_LOADING even if a playlist was read.
		    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))  {
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			sendErrorBroadcast(filename, null);
		    		} else {
		    			if (playlist != null) {
				    		if (playlist != null) {
				    			Intent loadedPlaylistIntent = new Intent();
				    			loadedPlaylistIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				    			loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			// The shared playlist is replaced only after a successful,
				    			// uncancelled load.
				    			currentPlaylist = playlist;
				    			loadedPlaylistIntent.putExtra(Audio373100_PlaylistManager.EXTRA_FILENAME, filename);
				    			loadedPlaylistIntent.putExtra(Audio373100_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
				    			broadcaster.sendBroadcast(loadedPlaylistIntent);
				    		}
		    			} else {
			    			Intent notLoadedPlaylistIntent = new Intent();
			    			notLoadedPlaylistIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
			    			notLoadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// The status here is STALE, NOT_FOUND or ERROR_LOADING, or it stays
			    			// LOADING when the open failed without an exception.
			    			notLoadedPlaylistIntent.putExtra(Audio373100_PlaylistManager.EXTRA_STATUS, status.name());
			    			notLoadedPlaylistIntent.putExtra(Audio373100_PlaylistManager.EXTRA_FILENAME, filename);
			    			broadcaster.sendBroadcast(notLoadedPlaylistIntent);
		    			}
		    		}
	    		}
	    	} else if (Audio373100_PlaylistManager.ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		// Expansion works on the shared playlist from an earlier LOAD or
	    		// setCurrentPlaylist; without one it ends with ERROR_EXPANDING.
	    		final Playlist unexpandedPlaylist = Audio373100_PlaylistManager.currentPlaylist;
	    		if (unexpandedPlaylist == null) {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			sendErrorBroadcast(null, null);
	    		} else {
		    		final String currentPlaylistId = unexpandedPlaylist.id;
		    		// A missing resource extra yields 0, which is not a valid resource id.
		    		final int tracksResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// A null filename passes this test and the flag is read; savePlaylist then
		    		// rejects the null name with ERROR_SAVING.
		    		final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
		    		final Playlist expandedPlaylist;
		    		if (cancelled) {
		    			expandedPlaylist = null;
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			sendErrorBroadcast(null, unexpandedPlaylist.id);
		    			return;
		    		} else {
		    			Resources resources = getResources();
		    			if (resources == null) {
		    				expandedPlaylist = null;
		    			} else {
		    				// The expander is built from the unexpanded playlist's id and title,
		    				// and its other metadata is copied so the expanded playlist keeps it.
		    				expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
		    				if (expander == null) {
		    					expandedPlaylist = null;
		    				} else {
		    					final String[] files = resources.getStringArray(tracksResourceId);
		    					final String[] titles = resources.getStringArray(titlesResourceId);
		    					final String[] descriptions = resources.getStringArray(descriptionsResourceId);
		    					final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
		    					expander.ownerClassName = unexpandedPlaylist.ownerClassName;
		    					expander.source = unexpandedPlaylist.source;
		    					expander.description = unexpandedPlaylist.description;
		    					expander.format = unexpandedPlaylist.format;
		    					expander.options = unexpandedPlaylist.options;
		    					expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		    				}
		    			}
		    		}
		    		// Cancellation is checked again after the expansion finishes, because CANCEL
		    		// can arrive while it runs.
		    		if (expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			sendErrorBroadcast(null, currentPlaylistId);
		    		} else {
			    		if (expandedPlaylist != null) {
			    			setStatus(PlaylistStatus.EXPANDED);
			    			// AudioService gets the expanded playlist before the broadcast goes
			    			// out and before any save.
			    			AudioService.onPlaylistExpanded(expandedPlaylist);
			    			if (expandedPlaylist != null) {
				    			final Intent updatedPlaylistIntent = new Intent();
				    			updatedPlaylistIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				    			updatedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			currentPlaylist = expandedPlaylist;
				    			updatedPlaylistIntent.putExtra(Audio373100_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    			broadcaster.sendBroadcast(updatedPlaylistIntent);
			    			}
			    			// When saving, the status moves from EXPANDED to SAVING and then to
			    			// SAVED or ERROR_SAVING.
			    			if (saveAfterExpanding) {
			    				savePlaylist(expandedPlaylist, filename);
			    			}
			    		} else {
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    			sendErrorBroadcast(null, currentPlaylistId);
			    		}
		    		}
	    		}
	    	} else if (Audio373100_PlaylistManager.ACTION_SAVE.equals(action)) {
	    		// Saves the shared playlist; with none set, savePlaylist reports ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
	    		savePlaylist(Audio373100_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	    	}
	    }
	}

	/**
	 * Static fields are initialized in declaration order, so BROADCAST_ACTION_PREFIX is already
	 * set when this is built, even though it is declared last.
	 */
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
}
