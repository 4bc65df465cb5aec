/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The loaded or expanded playlist is kept in a
 * static field that other classes read and replace through the static getter and setter, and the
 * service also hands it to AudioService. Every status change goes both to a volatile field and to
 * SharedPreferences, so the static status helpers can report progress from any Context without a
 * service instance. Cancel requests are caught in onStartCommand on the main thread, where they
 * flag the running loader or expander and then stop the service.
 */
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

public class Audio373097_PlaylistManager extends IntentService {

	private static final String NAME = "Audio373097_PlaylistManager";
	/**
	 * Starts with PREFS_NAME plus a dot, as does INTENT_ACTION_BROADCAST, which is the prefix
	 * getActionPrefix returns.
	 */
	private static final String DEFAULT_ACTION = "com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.action";
	private static final String INTENT_ACTION_BROADCAST = "com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.broadcast";
	private static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_BROADCAST + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_BROADCAST + ".PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_BROADCAST + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = INTENT_ACTION_BROADCAST + ".ERROR";
	static final String INTENT_ACTION_LOAD = DEFAULT_ACTION + ".LOAD";
	private static final String INTENT_ACTION_SAVE = DEFAULT_ACTION + ".SAVE";
	private static final String INTENT_ACTION_EXPAND = DEFAULT_ACTION + ".EXPAND";
	private static final String INTENT_ACTION_CANCEL = DEFAULT_ACTION + ".CANCEL";
	private static final String EXTRA_PLAYLIST_FILENAME = Audio373097_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_MAX_AGE = Audio373097_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_FILES_RES_ID = Audio373097_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = Audio373097_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = Audio373097_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = Audio373097_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = Audio373097_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = Audio373097_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_STATUS = Audio373097_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.STATUS";
	private static final String PREFS_NAME = "com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	/**
	 * 24 hours in milliseconds; applied only when a load intent carries no max-age extra, since
	 * createLoadIntent always sets it to 0.
	 */
	private static final long PLAYLIST_MAX_AGE_DEFAULT = 86400000;
	/**
	 * Static, so it outlives the service instance and is shared with callers; replaced after each
	 * successful load or expansion, before the matching broadcast is sent.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel request in onStartCommand; checked after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;

	public Audio373097_PlaylistManager() {
		// Names the worker thread that IntentService creates to run onHandleIntent.
		super(NAME);
	}

	/**
	 * Creates a Load action Intent for this service to handle.
	 * The playlist is loaded regardless of its age.
	 * @param context The Context to use for creating the request to the service.
	 * @param filename The name of the file to load the playlist from.
	 * @return The Intent suitable to be passed to context.startService().
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(INTENT_ACTION_LOAD, null, context, Audio373097_PlaylistManager.class);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age test.
		i.putExtra(EXTRA_PLAYLIST_MAX_AGE, 0L);
		return i;
	}

	/**
	 * Loads the playlist from the specified filename but only if the persisted
	 * playlist is younger than the given maximum age.
	 * @param filename The name of the file to load the playlist from.
	 * @param maxAge The maximum age in milliseconds, measured from the last modified
	 * time reported by the loader. Pass 0 to ignore the age.
	 * @return The loaded Playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can mark it
		// cancelled while open or read is running.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before open, so the age is measured from when the load started.
				long time = System.currentTimeMillis();
				playlistLoader.open(Audio373097_PlaylistManager.this, filename);
				// If the loader reports cancellation or failure without throwing, status stays
				// LOADING and null is returned; onHandleIntent then chooses between a cancelled
				// and a not-loaded broadcast.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = time - playlistLoader.timestamp;
					// With maxAge 86400000, a timestamp 3600000 ms old gives age 3600000 and is
					// read, one 90000000 ms old is STALE, and a timestamp in the future gives a
					// negative age and is also STALE; with maxAge 0 the file is read whatever its
					// age.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = playlistLoader.read(Audio373097_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent publishes it
						// through currentPlaylist and the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Playlist not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// I/O error processing Playlist
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus of any service run and returns
	 * UNKNOWN when none was stored; a stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			String statusName = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Every action and broadcast action string above begins with this prefix, so receivers can
	 * match them by it.
	 */
	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	/** Sets the Playlist that should be considered to be the current Playlist */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio373097_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or
	 * empty filename, or an IOException ends in ERROR_SAVING plus an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field while writing, but onDestroy leaves it running because status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(Audio373097_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// Fall through to setStatus(PlaylistStatus.ERROR_SAVING);
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists it so the static helpers see the same value; call it before
	 * broadcastError, which sends the current status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREFS_STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent ii = new Intent();
		ii.setAction(BROADCAST_PLAYLIST_SAVED);
		ii.addCategory(Intent.CATEGORY_DEFAULT);
		ii.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcastManager.sendBroadcast(ii);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra tells receivers which failure or cancellation happened, for example
	 * ERROR_SAVING or CANCELLED_EXPANDING; filename and id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent ii = new Intent();
		ii.setAction(BROADCAST_PLAYLIST_ERROR);
		ii.addCategory(Intent.CATEGORY_DEFAULT);
		ii.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			ii.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			ii.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(ii);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers go by the persisted status, so they answer from any Context wrapper even when
	 * the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if either a saving or expanding operations are in progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, so the sends in onHandleIntent rely on
		// onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(Audio373097_PlaylistManager.this);
	}

	/**
	 * A running read or write is cancelled by setting the loader state directly, except while
	 * status is SAVING, and a pending or running expansion is cancelled before the worker stops.
	 */
	@Override
	public void onDestroy() {
		// Cancel a running load, but not a save in progress.
		if (	status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread for each queued intent in turn, so load,
	 * expand and save never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				// Persisted before reading so isLoadingOrExpanding returns true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE, PLAYLIST_MAX_AGE_DEFAULT);
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// This check runs after loadPlaylist, which may already have passed a playlist to
				// AudioService; any of the three cancel signals turns the result into
				// CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent ii = new Intent();
						ii.setAction(BROADCAST_PLAYLIST_LOADED);
						ii.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so a receiver calling getCurrentPlaylist gets this
						// playlist.
						currentPlaylist = playlist;
						ii.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						ii.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(ii);
					}
				} else {
					// Reached for STALE, NOT_FOUND, ERROR_LOADING, or a loader that failed without
					// throwing (status still LOADING); the status extra tells receivers which.
					final Intent ii = new Intent();
					ii.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					ii.addCategory(Intent.CATEGORY_DEFAULT);
					ii.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
					ii.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					broadcastManager.sendBroadcast(ii);
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist, so a load or setCurrentPlaylist must
				// come first; without one the request ends in ERROR_EXPANDING with a null id.
				Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing, and getStringArray
					// throws Resources.NotFoundException for an id that does not exist, so callers
					// must supply all four.
					final int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					boolean saveAfterExpanding = false;
					// Saving after expansion needs the flag set and a filename that is not empty;
					// a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts with the id and title; the remaining metadata is
							// copied below so the built playlist keeps the original's owner,
							// description, image, author and url.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.ownerClassName = playlist.ownerClassName;
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.author = playlist.author;
								playlistExpander.url = playlist.url;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that reached the expander during expand takes priority over its
					// result.
					if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// AudioService receives the expanded playlist before currentPlaylist is
					// replaced and the expanded broadcast is sent.
					playlist = expandedPlaylist;
					// Receives the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent ii = new Intent();
						ii.setAction(BROADCAST_PLAYLIST_EXPANDED);
						ii.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						ii.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(ii);
					}
					// When chained, status moves from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING, with its own broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; savePlaylist sets SAVING again and handles a
				// null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
	 * already running on the worker; the queued cancel intent itself does nothing in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
