package com.bravenix.campursari.mp3.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager is a service that loads, expands and saves a {@link Playlist} on a background thread.
 * The onHandleIntent() method of this class picks up {@link Intent}s and starts one or another of its
 * methods based on the type of intent passed. The shared preferences are used as data bridge between
 * this service and other components.
 */
public class AudioplayerPlaylistManager extends IntentService 
{

	/**
	 * Every ACTION_ and BROADCAST_ string shares the prefix returned by getActionPrefix(); the
	 * EXTRA_ keys use a different, shorter prefix.
	 */
	private static final String ACTION_LOAD = "com.bravenix.campursari.mp3.populer.Audioplayer_1604641081_e15424e41e.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.bravenix.campursari.mp3.populer.Audioplayer_1604641081_e15424e41e.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.bravenix.campursari.mp3.populer.Audioplayer_1604641081_e15424e41e.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.bravenix.campursari.mp3.populer.Audioplayer_1604641081_e15424e41e.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.campursari.mp3.populer.Audioplayer_1604641081_e15424e41e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.campursari.mp3.populer.Audioplayer_1604641081_e15424e41e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.campursari.mp3.populer.Audioplayer_1604641081_e15424e41e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.campursari.mp3.populer.Audioplayer_1604641081_e15424e41e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.bravenix.campursari.mp3.populer.Audioplayer_1604641081_e15424e41e.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.bravenix.campursari.mp3.populer.Audioplayer_1604641081_e15424e41e.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander; 
	private LocalBroadcastManager broadcaster;
	private volatile boolean cancelled;

	/**
	 * @return String containing the prefix that should be prepended to action strings of Intents that can be
	 * used in conjunction with this service.
	 */
	public static String getActionPrefix() {
		// Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys.
		return "com.bravenix.campursari.mp3.populer.Audioplayer_1604641081_e15424e41e.PlaylistManager.";
	}

    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
	 * Builds a LOAD Intent for this {@link IntentService}
	 * @param callingContext This intent's context of creation
	 * @param filename String containing the name of the file to load
	 * @return An Intent object
	 * 
	 */
	static Intent createLoadIntent(Context callingContext, String filename) {
		// Building loading intent
		Intent loadingIntent = new Intent(ACTION_LOAD, null, callingContext, AudioplayerPlaylistManager.class);
		loadingIntent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check in loadPlaylist off, so a file of any age is
		// accepted.
		loadingIntent.putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadingIntent;
	}


	public AudioplayerPlaylistManager() { 
		// Name of the single worker thread that runs onHandleIntent, one intent at a time.
		super("Audioplayer_1604641081_e15424e41e_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A CANCEL therefore
		// takes effect at once instead of waiting behind the load or expand that is running.
		if (intent != null) {
			// cancel requested
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The shown code sets this flag but never clears it, so every later LOAD or EXPAND
				// handled by this instance reports cancellation.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf leads to onDestroy, which cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
	    // A loader that is saving is left alone, so stopping the service does not cut a save
	    // short. Since savePlaylist reuses the loader field, the status is the only way to tell
	    // saving from loading.
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
	        loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
	    }
	    if (expander != null && (expander.isPending() || expander.isRunning())) {
	        expander.cancel();
	    }
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * check the action type of the given intent and call one or another
	 * of the internal methods
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			String filename;
			Playlist tmpPlaylist;
			String playlistID;
			
			// load Intent?
			if (ACTION_LOAD.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 86,400,000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// do load
				if (filename != null && !"".equals(filename)) {
					tmpPlaylist = loadPlaylist(filename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Computation completed?
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (tmpPlaylist != null) {
				    // success
					broadcastPlaylistLoaded(tmpPlaylist, filename);
				}
				else {
					// not loaded: listeners get the status set while loading
					broadcastPlaylistNotLoaded(status, filename);
				}
			}
			// save Intent?
			else if (ACTION_SAVE.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			// expand Intent?
			else if (ACTION_EXPAND.equals(action)) {
				// Set status
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a local copy of the static field so that a setCurrentPlaylist call during
				// the expand cannot swap the source.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistID = sourcePlaylist.id;
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING for it.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// do expand
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					else if (sourcePlaylist == null) {
						tmpPlaylist = null;
					}
					else {
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;
						Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								// A missing resource-id extra defaults to 0, and getStringArray
								// rejects it with Resources.NotFoundException.
								files = resources.getStringArray(filesResourceId);
								titles = resources.getStringArray(titleResourceId);
								descriptions = resources.getStringArray(descriptionResourceId);
								trackTypes = resources.getStringArray(trackTypeResourceId);
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								expander.title = sourcePlaylist.title;
								expander.artist = sourcePlaylist.artist;
								expander.description = sourcePlaylist.description;
								expander.category = sourcePlaylist.category;
								tmpPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								tmpPlaylist = null;
							}
						}
						else {
							tmpPlaylist = null;
						}
					}

					// Computation completed?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if (tmpPlaylist != null) {
						// expand is a success
						setStatus(PlaylistStatus.EXPANDED);
						// the audio service gets the playlist that was expanded
						AudioService.onPlaylistExpanded(tmpPlaylist);
						// This also replaces currentPlaylist, so receivers that call
						// getCurrentPlaylist see the expanded playlist.
						broadcastPlaylistExpanded(tmpPlaylist);
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so the stored status then moves
							// on to SAVING and SAVED or ERROR_SAVING.
							savePlaylist(tmpPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// cancel Intent?
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Broadcasts status and error, in response to a playlist error.
	 * @param filename String containing the name of the file from which the loading was requested, if available
	 * @param playlistID String containing playlistID of the playlist we're trying to expand, if available
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers must map this name back with PlaylistStatus.valueOf, so renaming an enum
        // constant breaks them.
        intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts status and filename, in response to a playlist not load
	 * @param status {@link PlaylistStatus} to be communicated to listeners
	 * @param filename String containing the name of the file from which the loading was requested, if available
	 */
	private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// The filename may be null here.
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts playlistID, in response to a successful playlist expansion
	 * @param playlist {@link Playlist} containing the expanded tracks
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so a receiver can read the new playlist as
			// soon as it gets the broadcast.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts filename and playlistID, in response to a successful playlist load
	 * @param playlist {@link Playlist} containing the loaded tracks
	 * @param filename {@link String} containing the name of the file where the playlist was loaded from
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, for the same reason as in
			// broadcastPlaylistExpanded.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	/**
	 * Broadcasts filename, in response to a successful playlist save
	 * @param filename {@link String} containing the name of the file where the playlist was saved to
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Loads a Playlist from local file
	 * @param filename String containing the name of the file from which to load the Playlist
	 * @param maxAgeMillisecs long containing the maximum age of the file to be loaded, in milliseconds
	 * @return the loaded Playlist, or null in case of errors, cancellation or a stale file
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent loading does not count
				// toward the file's age.
				long timestamp = System.currentTimeMillis();
				loader.open(this, filename);
				// The CANCELLED state can be set on the main thread by onStartCommand or onDestroy
				// while load is running.
				if (loader.isCancelled() || loader.hasFailed()) 
				{
					// cancelled or failed: nothing to return
				}
				else {
					long age = timestamp - loader.timestamp;
					// Example: with maxAge 86,400,000 and a file written 25 h ago, age is
					// 90,000,000, so the result is STALE. A negative age, meaning a file timestamp
					// in the future, is also STALE unless the check is turned off.
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh load is passed to AudioService. A stale or failed load is
						// not.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
            catch (IOException e) {
            	e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return playlist;
	}

	/**
	 * Saves a playlist to a local file, broadcasting the result
	 * @param playlist {@link Playlist} to save
	 * @param filename String containing the name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load-time loader. While this one runs, the status is SAVING, which
			// keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Sets the status of this service, both locally and on the shared preferences
	 * @param newStatus new playlist status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The status is also written to the preferences so other components can read it through
		// readStatus without binding to this service.
		saveStatus(PREFERENCE_STATUS, newStatus);
	}
	
	/**
	 * Saves a piece of status to the application's shared preferences 
	 * @param key String containing the preference key
	 * @param value PlaylistStatus value for the preference
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously. That is acceptable here because callers run on the
				// worker thread, and the status can be read as soon as commit returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns <code>true</code> if given context is currently expanding a playlist
	 * @param context {@link ContextWrapper} from which this request is originated
	 * @return <code>true</code> if given context is currently expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns <code>true</code> if given context is currently loading or expanding a playlist
	 * @param context {@link ContextWrapper} from which this request is originated
	 * @return <code>true</code> if given context is currently loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns <code>true</code> if given context is currently saving or expanding a playlist
	 * @param context {@link ContextWrapper} from which this request is originated
	 * @return <code>true</code> if given context is currently saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns status value from the application's shared preferences
	 * @param context {@link ContextWrapper} from which this request is originated
	 * @return the {@link PlaylistStatus} enum, or PlaylistStatus.UNKNOWN
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		String key = PREFERENCE_STATUS;
		final String str;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored name is not a current
		// PlaylistStatus constant.
		if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
			str = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(str);
		}
		return status;
	}


	/**
	 * @param fCurrentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist fCurrentPlaylist) {
		currentPlaylist = fCurrentPlaylist;
	}

}
