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
 * An IntentService for managing playlist disk IO and creation on behalf of an Activity or Service.
 * Does its work on a separate thread. Keeps state in shared preferences so its status can be
 * queried from other processes or threads.
 */
public class Audio373090_PlaylistManager extends IntentService {
	/**
	 * Keys are built by appending to this prefix, so EXTRA_FILENAME becomes
	 * "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME".
	 */
	private static final String PACKAGE_NAME = "com.bravenix.campursari.mp3.populer.";

	/**
	 * Prefix of the actions and broadcasts of this service.
	 */
	private static final String ACTION_PREFIX = PACKAGE_NAME + "Audio373090.PlaylistManager.";

	/**
	 * Static so a loaded or expanded playlist stays in memory after this service stops between
	 * intents. It is shared by every caller in the process.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand on the main thread reads these to cancel work that
	 * onHandleIntent is running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by ACTION_CANCEL and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

    /**
     * In-memory copy of the status. setStatus also persists it so that readStatus can see it from
     * other threads or processes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Extra_FILENAME. The full path of a file to save or load.
	 */
	private static final String EXTRA_FILENAME = PACKAGE_NAME + "PlaylistManager.extra.FILENAME";

	/**
	 * Extra_PLAYLIST_ID. The id of a playlist.
	 */
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra_FILES_RES_ID. The ID of a string array of filenames to use when expanding a playlist.
	 */
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra_TITLES_RES_ID. The ID of a string array of titles to use when expanding a playlist.
	 */
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra_DESCRIPTIONS_RES_ID. The ID of a string array of descriptions to use when expanding a playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra_TRACK_TYPES_RES_ID. The ID of a string array of track type resources to use when expanding a playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra_SAVE_AFTER_EXPANDING. A boolean indicating whether an expanded playlist should be saved.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra_MAX_AGE_MILLISECS. When loading a file, if the file is older than this, it is treated as stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra_STATUS. The status of a playlist. Used for broadcasting errors and failed loads.
	 */
	private static final String EXTRA_STATUS = PACKAGE_NAME + "PlaylistManager.extra.STATUS";

	/**
	 * Action_Load. Load a playlist file.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action_Save. Save the current playlist to a file.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action_Expand. Expand the current playlist.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action_CANCEL. Cancel the current operation on this service.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Broadcast action for Playlist loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action for Playlist not loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action for Playlist Expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action for Playlist Saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast action for Error.
	 */
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Prefs open mode.
	 */
	private static final int PREFS_MODE = 0;

	/**
	 * Prefs file for this class.
	 */
	private static final String PREFS_FILE = PACKAGE_NAME + "Audio373090.PlaylistManager";

	/**
	 * Prefs key for Status.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio373090_PlaylistManager() {
		// Name given to the worker thread.
		super("Audio373090_PlaylistManager");
	}

    /**
	 * Create an intent to trigger action load of the specified file.
	 *
	 * @param context
	 * @param filename the name of the file to load
	 * @return the intent to invoke for the load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio373090_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// specifying 0 here means that the file timestamp will be ignored
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on a cancelled or failed open, a stale or missing file, or an IO error. A
	 * cancelled or failed open leaves the status unchanged. A maxAgeMillis of 0 or less skips the
	 * age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// open the file to read
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// Taken before open so the time spent opening does not add to the file's age.
				long now = System.currentTimeMillis();
				fileStore.open(this, filename);
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					// loading was cancelled or did not succeed
					return null;
				}

				long age = now - fileStore.timestamp;
				// With maxAgeMillis 86400000 (one day), a file written 25 hours ago has age
				// 90000000 and is STALE. A timestamp in the future gives a negative age and is
				// also STALE.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				Playlist p = fileStore.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller broadcasts BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(p);
				return p;
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * @return the last saved PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_FILE, PREFS_MODE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws if the stored text is not a PlaylistStatus name. saveStatus only ever
			// stores name() values.
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * @param playlist - sets the current playlist in memory only
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, which
	 * carries no filename when it is null.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before writing so that onDestroy leaves an unfinished write running.
		setStatus(PlaylistStatus.SAVING);
		fileStore = new Playlist.PlaylistLoader(p);
		if (fileStore != null) {
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit is synchronous, so other readers see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, PREFS_MODE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so setStatus must run before this is called.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day are stale. createLoadIntent passes 0
				// to ignore the age.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // default to 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist p = loadPlaylist(filename, maxAgeMillis);
				// Checked before looking at p because loadPlaylist also returns null when
				// cancelled. This order makes a cancel report CANCELLED_LOADING instead of
				// NOT_LOADED.
				if (cancelled || (fileStore != null && fileStore.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (p != null) {
					if (p != null) {
						Intent mapsIntent = new Intent();
						mapsIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						mapsIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = p;
						mapsIntent.putExtra(EXTRA_FILENAME, filename);
						mapsIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(mapsIntent);
					}
				} else {
					Intent mapsIntent = new Intent();
					mapsIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					mapsIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING if the
					// loader failed without throwing.
					mapsIntent.putExtra(EXTRA_STATUS, status.name());
					mapsIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(mapsIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist is current when this intent runs. If there is none,
				// the error is broadcast with no id.
				Playlist p = currentPlaylist;
				Playlist newPlaylist =  null;
				if (p != null) {
					String playlistId = p.id;
					// All four ids must be supplied. The default of 0 makes getStringArray throw
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
						!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it.
							this.expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.ownerClassName = p.ownerClassName;
								expander.description = p.description;
								expander.source = p.source;
								expander.category = p.category;
								expander.options = p.options;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked even when a playlist was built, so a cancel always wins over
					// success.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent mapsIntent = new Intent();
							mapsIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							mapsIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							mapsIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(mapsIntent);
						}
						// Saving comes after the EXPANDED broadcast, so the status then goes
						// through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							this.savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel reaches work already running
		// on the worker. super still queues the cancel intent, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
		    cancelled = true;
		    if (this.fileStore != null) {
	    	    // can interrupt the load of a file
		    	fileStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		    }
		    if (this.expander != null) {
	    	    expander.cancel();
		    }
		    stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A save in progress (status SAVING) is not interrupted. Only a read or write in progress
		// under another status is cancelled.
		if (status != PlaylistStatus.SAVING && this.fileStore != null
				&& (fileStore.isReading() || fileStore.isWriting())) {
	    	    // can interrupt the load of a file
	    	fileStore.state = Playlist.PlaylistLoader.FileState.CANCELLED;
	    }
		if (this.expander != null && (expander.isRunning() || expander.isPending())) {
    	    expander.cancel();
	    }
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
