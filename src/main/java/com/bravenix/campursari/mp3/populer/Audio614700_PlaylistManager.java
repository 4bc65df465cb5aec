/*
 * Runs playlist loading, expanding and saving as requests queued on an IntentService worker
 * thread, with each Intent's action choosing the work. Each step writes its PlaylistStatus to both
 * _status and a private SharedPreferences file, so other components can poll it through getStatus,
 * isLoading, isSaving and isExpanding. Each outcome is announced by a LocalBroadcastManager
 * broadcast carrying the filename, playlist id or status. The static currentPlaylist passes
 * results between requests: a successful load or expand stores its playlist there, and later
 * expand and save requests read it. Cancellation arrives through onStartCommand on the main thread
 * and reaches running work through the volatile flag and the current loader and expander.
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

public class Audio614700_PlaylistManager extends IntentService {
	
	public static final String IDENTIFIER = "com.bravenix.campursari.mp3.populer";
	
	public static final String PREFS_NAME = IDENTIFIER + ".Audio614700.PlaylistManager";
	public static final String STATUS_KEY = "STATUS";
	public static final String ACTION_LOAD = "com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_STATUS = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance. Within this class it is set only after a
	 * successful load or expand, and it is the input for ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	private volatile boolean _cancelled;
	private volatile Playlist.PlaylistLoader _loader;
	private volatile Playlist.PlaylistExpander _expander;

	private LocalBroadcastManager broadcastManager;
	
	public Audio614700_PlaylistManager() {
		super(Audio614700_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Returns a playlist only if the file opens without cancellation or failure and passes the age
	 * check; every other path returns null. A maxAge of 0 or less skips the check. Otherwise a
	 * negative age or one above maxAge is STALE. Example: with maxAge 86,400,000 and a file
	 * stamped 90,000,000 ms before now, age exceeds maxAge, the status becomes STALE and nothing
	 * is read.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge) {
		Playlist playlist = null;
		_loader = new Playlist.PlaylistLoader();
		if (_loader != null) {
			try  {
				// The time is taken before open, so age is measured from when the load began.
				long now = System.currentTimeMillis();
				_loader.open(this, playlistFile);
				// A cancelled or failed open returns without setting a status, so onHandleIntent's
				// cancel check or the LOADING status left behind decides what is broadcast.
				if (_loader.isCancelled() || _loader.hasFailed()) {
					return playlist;
				}
				long age = now - _loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = _loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before broadcastPlaylistLoaded stores it in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING, and the error
	 * broadcast carries the filename only if it is not null. Otherwise a PlaylistLoader wrapping
	 * the playlist writes it, ending in SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		_loader = new Playlist.PlaylistLoader(playlist);
		if (_loader == null) {
			return;
		}
		try {
			_loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * A max age of 0 makes a load from this intent skip the freshness check. An intent without
	 * this extra gets a one-day limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio614700_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * IntentService passes queued intents here one at a time, so a load, expand and save never
	 * overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent, the limit defaults to one day (86,400,000 ms).
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation wins over any result: even a playlist that was read is dropped and
			// reported as CANCELLED_LOADING.
			if (_cancelled || (_loader != null && _loader.isCancelled()) || (_expander != null && _expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			}
			else {
				// Reached on STALE, NOT_FOUND, ERROR_LOADING, or a failed open that left the
				// status at LOADING, and the broadcast carries that status.
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist expandedPlaylist = null;
			String playlistId = playlist.id;
			// Each id defaults to 0 when absent. Resources.getStringArray throws
			// Resources.NotFoundException for an id with no resource, so all four extras must name
			// string-array resources.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename leaves the choice to the extra,
			// and savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// A cancel that arrived before this point stops the request before any resource arrays
			// are read.
			if (_cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					_expander = new Playlist.PlaylistExpander(playlist.id, playlist.category);
					if (_expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(typesResId);
						// Copying these fields means the built playlist keeps the source's owner
						// class, path, title, folder and extra, while its tracks come from the
						// four arrays.
						_expander.ownerClassName = playlist.ownerClassName;
						_expander.path = playlist.path;
						_expander.title = playlist.title;
						_expander.folder = playlist.folder;
						_expander.extra = playlist.extra;
						expandedPlaylist = _expander.expand(files, titles, descriptions, types).build();
					}
				}
			}
			// If onStartCommand or onDestroy cancelled the expander mid-run, cancellation is
			// reported even if expand returned a playlist.
			if (_expander != null && _expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist. currentPlaylist
				// becomes the expanded one only inside the broadcast below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				// The save runs after the broadcast has made the expanded playlist current, and it
				// reports SAVED or ERROR_SAVING through its own broadcasts.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current at this moment. A null there goes through savePlaylist's
			// error path.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * A reading or writing loader is marked cancelled unless the status is SAVING, so a save in
	 * progress can finish. A pending or running expander is cancelled regardless of status.
	 */
	@Override
	public void onDestroy() {
		if (_status != PlaylistStatus.SAVING) {
			if (_loader != null && (_loader.isReading() || _loader.isWriting())) {
				_loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if (_expander != null && (_expander.isPending() || _expander.isRunning())) {
			_expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		_status = status;
		SharedPreferences prefs = getSharedPreferences(Audio614700_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio614700_PlaylistManager.STATUS_KEY, status.name());
				editor.commit();		
			}
		}
	}
	
	/**
	 * Appends a dot to PREFS_NAME, giving a different name from the one setStatus and getStatus
	 * open.
	 */
	public static String getPreferencesName() {
		return PREFS_NAME + '.';
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. PlaylistStatus.valueOf throws
	 * IllegalArgumentException for a stored string that names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio614700_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio614700_PlaylistManager.STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio614700_PlaylistManager.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;		
	}
	
	/**
	 * The status is always attached, and the filename and playlist id only when they are not null,
	 * so receivers must check for missing extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, _status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so any receiver calling getCurrentPlaylist gets
		// the loaded playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, _status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The expanded playlist replaces the source in currentPlaylist before receivers are told.
		setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which is how a cancel
	 * reaches work already running in onHandleIntent. The cancel intent is still passed to super
	 * and queued, and onHandleIntent ignores it there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				_cancelled = true;
				if (_loader != null) {
					_loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if (_expander != null) {
					_expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * These read the stored status rather than _status, so they report the last value any instance
	 * wrote. isLoading counts EXPANDING as well as LOADING, and isSaving counts EXPANDING as well
	 * as SAVING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;		
	}
}
