/*
 * Runs playlist work on the IntentService worker thread: load, expand and save requests arrive as
 * intents, each one updates a status kept both in a field and in shared preferences, and each
 * outcome goes out as a local broadcast. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which a later expand or save reads, so those requests need a prior load or
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread and stop the
 * active loader or expander through volatile fields. Static helpers let other components read the
 * stored status without a reference to the service.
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

/**
 * Background service that loads, expands and saves playlists and broadcasts the results.
 */
public class Audio614690_PlaylistManager extends IntentService 
{
	private static final String LOG_TAG = "Audio614690_PlaylistManager";
	private static final String ACTION_PREFIX = "com.bravenix.campursari.mp3.populer.Audio614690.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.bravenix.campursari.mp3.populer.Audio614690.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.";
	private static final String LOAD_ACTION = ACTION_PREFIX + "LOAD";
	private static final String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "EXPAND";	
	private static final String SAVE_ACTION = ACTION_PREFIX + "SAVE";
	private static final String PLAYLIST_LOADED_EVENT = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_EVENT = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_EVENT = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_EVENT = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_EVENT = BROADCAST_PREFIX + "ERROR";
	private static final String SAVE_AFTER_EXPANSION_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	
	private static final String FILE_NAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_PREFS_TAG = "com.bravenix.campursari.mp3.populer.Audio614690.PlaylistManager";	
	private static final String STATUS_PREF_NAME = "STATUS";
	/**
	 * Used only when a load intent carries no max-age extra; createLoadIntent always passes its
	 * own value instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24L; // 1 day	
	/**
	 * Set only by a cancel request in onStartCommand and never cleared in this class, so once true
	 * every later load or expand in this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast read
	 * it, so the status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whatever
	 * worker-thread operation these fields point to; each is replaced when a load, save or expand
	 * starts.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;	
	/**
	 * Static so it outlives a service instance; load and expand replace it only on success, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;	
	private LocalBroadcastManager broadcastManager;
	
	// builds an intent that loads the given playlist file
	static Intent createLoadIntent(Context context, String fileName) 
	{
		// The explicit component targets this service, and the action routes the intent to the
		// load branch of onHandleIntent.
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio614690_PlaylistManager.class);		
		intent.putExtra(FILE_NAME_EXTRA, fileName);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L); // 0 disables the age check
		return intent;
	}
	
	/**
	 * Returns the playlist only when the file opens, is neither cancelled nor failed, and is young
	 * enough; otherwise returns null, leaving STALE, NOT_FOUND or ERROR_LOADING in the status, or
	 * the caller's LOADING when open reports cancel or failure without an exception.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, fileName);				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp; 
					// Example: with the one-day default of 86,400,000 ms and a timestamp written
					// two days ago, age is 172,800,000, so the file is STALE; a timestamp later
					// than now gives a negative age, also STALE, unless maxAgeMillisecs is 0 or
					// less.
					if (maxAgeMillisecs <= 0L || age >= 0L && age <= maxAgeMillisecs) {					
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);			
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	// reads the last status stored in shared prefs
	static PlaylistStatus getStoredStatus(ContextWrapper activity)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The stored string must be a PlaylistStatus constant name, since valueOf throws for any
		// other value; with no stored key the result stays UNKNOWN.
		SharedPreferences prefs = activity.getSharedPreferences(PLAYLIST_PREFS_TAG, android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_NAME)) 
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPrefix()
	{
		return "com.bravenix.campursari.mp3.populer.Audio614690.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that a later expand or save request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	// stores status in shared prefs
	private void setStatus(PlaylistStatus status)
	{
		// The field serves broadcasts from this instance, while the synchronous commit() to
		// preferences lets static checks such as isExpanding see the new status.
		this.status = status;
		storeStatus(STATUS_PREF_NAME, status);
	}

	private void storeStatus(String statusName, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_TAG, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusName, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String fileName) 
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_EVENT);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILE_NAME_EXTRA, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries the current status plus whichever of file name and playlist id are non-null, so
	 * receivers tell failures apart by STATUS_EXTRA.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_EVENT);
		intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (fileName != null)
			intent.putExtra(FILE_NAME_EXTRA, fileName);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	public Audio614690_PlaylistManager() 
	{
		super(LOG_TAG);
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any component
	 * holding a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper activity)
	{
		return getStoredStatus(activity) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity)
	{
		PlaylistStatus storedStatus = getStoredStatus(activity);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper activity)
	{
		PlaylistStatus storedStatus = getStoredStatus(activity);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A loader busy saving is left alone so the file write can finish, while an expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) { // don't interrupt a save in progress
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) // if I/O in progress, stop it
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) // if I/O in progress, stop it
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
			return;
		String action = intent.getAction();		
		if (LOAD_ACTION.equals(action)) { // load preview data asynchronously
			// Status moves to LOADING before the file name is checked, so a missing or empty name
			// still ends with a stored ERROR_LOADING rather than the prior value.
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(FILE_NAME_EXTRA);
			long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			// A cancel seen after loading wins over the result: even a playlist that was read is
			// then dropped and reported as CANCELLED_LOADING.
			if (cancelled || loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			if (playlist != null) { // broadcast event that loading successful 
				if (playlist != null) {
					Intent newIntent = new Intent();
					newIntent.setAction(PLAYLIST_LOADED_EVENT);
					newIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// Replaced only on success, so a failed load keeps the previous playlist for
					// later expand or save requests.
					currentPlaylist = playlist;
					newIntent.putExtra(FILE_NAME_EXTRA, fileName);
					newIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id); 
					broadcastManager.sendBroadcast(newIntent);
				}
			} else { // broadcast event that loading not successful
				Intent newIntent = new Intent();
				newIntent.setAction(PLAYLIST_NOT_LOADED_EVENT);
				newIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				// The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
				// the loader reported failure without throwing.
				newIntent.putExtra(STATUS_EXTRA, status.name()); 
				newIntent.putExtra(FILE_NAME_EXTRA, fileName); 
				broadcastManager.sendBroadcast(newIntent);
			}
		} else if (EXPAND_ACTION.equals(action)) { // expand playlist asynchronously
			setStatus(PlaylistStatus.EXPANDING);
			Playlist oldPlaylist = currentPlaylist;
			// Expansion builds on the current playlist, so a load or setCurrentPlaylist must come
			// first.
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = oldPlaylist.id;
			// Each resource-id extra must name a string-array resource, since getStringArray is
			// called on all four; the default 0 names none.
			int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
			int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);			
			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
			String savedFileName = intent.getStringExtra(FILE_NAME_EXTRA);
			boolean saveAfterExpansion = false;
			// A null file name passes this check, so the save flag is honoured and savePlaylist
			// then reports ERROR_SAVING; only an empty name turns saving off.
			if (!"".equals(savedFileName)) 
				saveAfterExpansion = intent.getBooleanExtra(SAVE_AFTER_EXPANSION_EXTRA, false);
			Playlist playlist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if (oldPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The new expander starts from the old playlist's id and title, so the
					// expanded playlist keeps the same id.
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
					if (expander != null) {
						String[] locations = resources.getStringArray(filesResId);					
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);						
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// copy settings from old playlist
						expander.ownerClassName = oldPlaylist.ownerClassName;
						expander.folder = oldPlaylist.folder;
						expander.resourceBase = oldPlaylist.resourceBase;
						expander.trackType = oldPlaylist.trackType;
						expander.sourceId = oldPlaylist.sourceId;
						playlist = expander.expand(locations, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked before the playlist, so a cancel reported by the expander is broadcast as
			// CANCELLED_EXPANDING whether or not a playlist was built.
			if (expander != null && expander.isCancelled()) { // check if cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) { // broadcast event that expansion successful
					Intent newIntent = new Intent();
					newIntent.setAction(PLAYLIST_EXPANDED_EVENT);
					newIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast, so a receiver calling
					// getCurrentPlaylist gets the expanded playlist.
					currentPlaylist = playlist;
					newIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
					broadcastManager.sendBroadcast(newIntent);
				}
				// Saving runs within this same request after the expanded broadcast, so a
				// save-after-expand intent yields two broadcasts: expanded, then saved or error.
				if (saveAfterExpansion) {
					savePlaylist(playlist, savedFileName);
				}
			} else { // broadcast event that expansion not successful
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId); 
			}
		} else if (SAVE_ACTION.equals(action)) { 
			setStatus(PlaylistStatus.SAVING);
			// Saves whichever playlist is current when this queued request runs, not when it was
			// sent.
			savePlaylist(currentPlaylist, intent.getStringExtra(FILE_NAME_EXTRA));
		} else if (CANCEL_ACTION.equals(action))	{
			// already handled in onStartCommand
		}
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{	
		// Shared by the save action and save-after-expansion; a null playlist or a null or empty
		// name fails with ERROR_SAVING before any loader is created.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null); 					
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces the field, so a cancel in onStartCommand during the write marks
		// this loader cancelled, while onDestroy skips it because the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);			
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);					
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null); 					
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// if our IntentService is busy with long-running items, we can't get
		// a cancel command queued behind them via the usual IntentService 
		// mechanism, so intercept it before it gets queued
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) { 
			// Runs on the main thread while onHandleIntent may be busy on the worker thread; the
			// volatile writes make the flag and states visible there, and stopSelf() leads to
			// onDestroy, which repeats the cancel checks.
			this.cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on and queued, where onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
