package com.bravenix.campursari.mp3.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This is an {@link IntentService} subclass for handling asynchronous
 * playlist load, expand, save and cancel requests.
 */
public class Audio373102_PlaylistManager extends IntentService {
	/**
	 * Action names share this prefix, but extras use EXTRA_PREFIX, which lacks the "Audio373102."
	 * part, so the two sets of keys never collide.
	 */
	static final String PREFIX = "com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.";
	
	// Shared preferences holding the current status
	static final String PREFS_NAME = "com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager";
	/**
	 * Holds PlaylistStatus.name(), and readStatus() turns it back with valueOf(), so only enum
	 * constant names may ever be stored here.
	 */
	static final String STATUS_PREF_KEY = "STATUS";
	
	// LOAD action
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	// SAVE action
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	// CANCEL action
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// Broadcast after playlist is loaded from the file system.
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	// LOAD and SAVE extras
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Expand extras
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * These are written on the worker thread in onHandleIntent() and read on the main thread in
	 * onStartCommand() and onDestroy(), hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;
	
	/**
	 * Static, so it is shared by every service instance and caller and outlives the service while
	 * the process lives.
	 */
	private static Playlist loadedPlaylist = null;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager = null;
	
	public Audio373102_PlaylistManager() {
		super("Audio373102_PlaylistManager");
	}

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadInt = new Intent(Audio373102_PlaylistManager.ACTION_LOAD, null,
				ctx, Audio373102_PlaylistManager.class);
		loadInt.putExtra(Audio373102_PlaylistManager.EXTRA_FILENAME, filename);
		// An age of 0 turns the age check off, so this load accepts a file of any age.
		loadInt.putExtra(Audio373102_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadInt;
	}
	
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Keeps the field and the shared preference in step, so static callers see the same status as
	 * this instance.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(Audio373102_PlaylistManager.STATUS_PREF_KEY, newStatus);
	}
	
	public void onDestroy() {
		// set cancelled on the loader if we are destroyed prematurely - unless we are
		// saving, in which case we don't want to abort.
		if (this.status != PlaylistStatus.SAVING && loader != null &&
				(loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Indicates whether the playlist is being expanded by our service at the
	 * moment.
	 * @param ctx context wrapper used to read the status from the shared preferences.
	 * @return whether the playlist is being expanded by our service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates whether the playlist is being loaded or expanded by our service at the
	 * moment.
	 * @param ctx context wrapper used to read the status from the shared preferences.
	 * @return whether the playlist is being loaded or expanded by our service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Indicates whether the playlist is being saved or expanded by our service at the
	 * moment.
	 * @param ctx context wrapper used to read the status from the shared preferences.
	 * @return whether the playlist is being saved or expanded by our service.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Falls back to UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(
				Audio373102_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(Audio373102_PlaylistManager.STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(sp.getString(Audio373102_PlaylistManager.STATUS_PREF_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sp = getSharedPreferences(
				Audio373102_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(key, newStatus.name());
				// commit() writes synchronously, so readStatus() called right after this returns
				// the new value.
				spe.commit();
			}
		}		
	}

	public static String getPrefix() {
		return Audio373102_PlaylistManager.PREFIX;
	}
	
	static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
		Audio373102_PlaylistManager.loadedPlaylist = newLoadedPlaylist;
	}
	
	static Playlist getLoadedPlaylist() {
		return Audio373102_PlaylistManager.loadedPlaylist;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio373102_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio373102_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(Audio373102_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(Audio373102_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);					
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedInt = new Intent();
		savedInt.setAction(Audio373102_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		savedInt.addCategory(Intent.CATEGORY_DEFAULT);
		savedInt.putExtra(Audio373102_PlaylistManager.EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedInt);
	}
	
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING must be set before the loader is assigned, so onDestroy() sees it and leaves the
		// save running.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlistToSave);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}

		try {
			long startParseTimeMillis = System.currentTimeMillis();
			loader.open(this, filename);
			// Only parses when the loader is neither cancelled nor failed. A failure without an
			// exception leaves the status at LOADING.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// Reject the playlist file if it's older than the age limit
				long ageMillis = startParseTimeMillis - loader.timestamp;
				// A limit of 0 or below skips the check. A negative age means the file is dated
				// after the parse started, and it is rejected too. For example, with a limit of
				// 86400000, a file 90000000 ms old is STALE.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			e.printStackTrace();
		}
		
		return playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// handle load request
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the limit defaults to one day. createLoadIntent()
				// always sends 0, meaning no limit.
				long maxAgeMillis = intent.getLongExtra(
						Audio373102_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L); // one day
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// The cancelled flag stays true for the rest of this instance's life, so later
					// loads handled by it also end as CANCELLED_LOADING. A loader reporting cancelled
					// here is treated the same way.
					if (cancelled || ((loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							// Broadcast about the new playlist
							if (loadedPlaylist != null) {
								Intent loadedInt = new Intent();
								loadedInt.setAction(Audio373102_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								loadedInt.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting, so receivers calling
								// getLoadedPlaylist() get this playlist.
								Audio373102_PlaylistManager.loadedPlaylist = loadedPlaylist;
								loadedInt.putExtra(EXTRA_FILENAME, filename);
								loadedInt.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								localBroadcastManager.sendBroadcast(loadedInt);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(Audio373102_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING, so
							// receivers can tell why nothing was loaded.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				Resources res = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				setStatus(PlaylistStatus.EXPANDING);

				// handle expand request
				Playlist playlist = Audio373102_PlaylistManager.loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four ids must be passed. A missing one reads as 0, which is not a valid
					// resource id for getStringArray().
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still counts as a save request. savePlaylist() then ends
					// with ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null && (res = this.getResources()) != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.ownerClassName = playlist.ownerClassName;
								expander.folder = playlist.folder;
								expander.title = playlist.title;
								expander.type = playlist.type;
								expander.flags = playlist.flags;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// check if we've been cancelled in the middle of expand()
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service about the playlist update
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Broadcast about the new playlist
						if (expandedPlaylist != null) {
							Intent loadedInt = new Intent();
							loadedInt.setAction(Audio373102_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							loadedInt.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers and a following save see
							// the expanded playlist.
							loadedPlaylist = expandedPlaylist;
							loadedInt.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(loadedInt);
						}

						if (shouldSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// A SAVE with no loaded playlist ends in ERROR_SAVING with an error broadcast.
				Playlist playlist = loadedPlaylist;
				setStatus(PlaylistStatus.SAVING);

				// use the loaded playlist if it's available
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because onHandleIntent() runs queued
			// intents one at a time and would only reach it after the current job. The intent is
			// still passed to super and queued, but it matches no branch there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// mark the loader as cancelled
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
