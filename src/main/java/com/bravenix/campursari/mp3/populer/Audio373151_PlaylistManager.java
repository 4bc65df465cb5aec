/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks the step by intent
 * action, and loadPlaylist and savePlaylist do the file work through Playlist.PlaylistLoader.
 * Every status change goes through setStatus, which also writes it to shared preferences, so the
 * static readStatus helpers can answer from any context. The static currentPlaylist is the shared
 * result: load and expand replace it, and save and expand read it. A cancel intent sets volatile
 * flags from the main thread, and the worker checks them between steps.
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

public class Audio373151_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_FILENAME = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so volatile makes the write visible without locking.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Reads the status that persistStatus wrote, under the same preferences name and "STATUS" key;
	 * both must change together. With no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context
				.getSharedPreferences("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public Audio373151_PlaylistManager() {
		super("Audio373151_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio373151_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)) {
			String action = intent.getAction();
			if ((ACTION_CANCEL.equals(action))) {
				cancelled = true;
				
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				// Ending the service also runs onDestroy, which cancels any loader or expander
				// still active.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress (status SAVING) is left running so the file write is not cut off;
		// only reads and other writes are cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns null for a stale, missing, unreadable or cancelled file; the status set here tells
	 * onHandleIntent's not-loaded broadcast which case it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before open so time spent opening does not count toward the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);

				if ((!playlistLoader.isCancelled()) && (!playlistLoader.hasFailed())) {
					long age = now - playlistLoader.timestamp;
					// With maxAgeMillis 1000 and a timestamp 1500 ms old, age is 1500 and the file
					// is STALE. A negative age, from a timestamp in the future, is stale too.
					// STALE leaves playlist null.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.read(this);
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

	/**
	 * A null or empty filename or a null playlist skips the write and falls through to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);

				// Returning here keeps the success path from reaching the error status below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio373151_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading because expansion builds a new playlist.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, since an expand request can end with savePlaylist.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status set just before, such as CANCELLED_LOADING or ERROR_SAVING, so
		// receivers can tell the failure apart.
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved file older than 86,400,000 ms (24 hours) is treated
				// as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				boolean error = (filename == null) || ("".equals(filename));
				if (!error) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The cancel flag is checked again after loading because a cancel may have
					// arrived while the file was being read; a cancelled load then counts as an
					// error even if a playlist was returned.
					error = cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled());

					if (!error) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// Reached for STALE, NOT_FOUND or ERROR_LOADING; the status travels in
							// the broadcast.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion works on the playlist already made current by an earlier load or
				// expand.
				Playlist current = Audio373151_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					String playlistId = current.id;
					String filename = null;
					int filesResId = 0;
					int titlesResId = 0;
					int descriptionsResId = 0;
					int trackTypesResId = 0;
					boolean saveAfterExpanding = false;

					filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename leaves it on, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// Checked once before the resource arrays are read, so a cancel that arrived
					// earlier skips the expansion work.
					boolean error = cancelled;
						
					if (!error) {
						if (current != null) {
							Resources res = this.getResources();

							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(
										current.id, current.title);

								if (playlistExpander != null) {
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);

									// Copies the current playlist's shared metadata so the
									// expanded playlist keeps the same owner, artist, album, genre
									// and artwork.
									playlistExpander.ownerClassName = current.ownerClassName;
									playlistExpander.artist = current.artist;
									playlistExpander.album = current.album;
									playlistExpander.genre = current.genre;
									playlistExpander.artwork = current.artwork;

									playlist = playlistExpander.expand(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}

					// A cancel during expand() marks the expander, so that flag is checked here
					// rather than the field checked before.
					error = (playlistExpander != null)
							&& playlistExpander.isCancelled();

					if (!error) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist. The broadcast
							// below then makes the expanded one current.
							AudioService.onPlaylistExpanded(playlist);
							
							broadcastPlaylistExpanded(playlist);
	
							// The save happens after the broadcast, so receivers learn of the
							// expansion before the file write starts.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio373151_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			
			// The playlist is made current before the broadcast goes out, so a receiver calling
			// getCurrentPlaylist sees the expanded one.
			Audio373151_PlaylistManager.setCurrentPlaylist(playlist);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set before sending for the same reason as in broadcastPlaylistExpanded: receivers
			// read the new playlist through getCurrentPlaylist.
			Audio373151_PlaylistManager.setCurrentPlaylist(playlist);
			i.putExtra(EXTRA_FILENAME, filename);
			i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			broadcastManager.sendBroadcast(i);
		}
	}

	/**
	 * Keeps the in-memory status used in broadcasts and the stored status read by readStatus the
	 * same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		persistStatus("STATUS", status);
	}

	private void persistStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(name, status.name());
				// commit writes at once, so a readStatus call right after setStatus returns sees
				// the new value.
				ed.commit();
			}
		}
	}
}
