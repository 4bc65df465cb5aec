/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a status both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static readers. A load reads a file through Playlist.PlaylistLoader, rejects it when too old,
 * and stores the result in the static sharedPlaylist. An expand needs that stored playlist: it
 * builds a larger one from four string-array resources through Playlist.PlaylistExpander and may
 * then save it. Cancel requests arrive on the main thread in onStartCommand and flag the loader,
 * the expander and the cancelled field, which the worker checks between steps.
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

public class Audio614667_PlaylistManager extends IntentService {

    /**
     * The action picks the branch in onHandleIntent; ACTION_CANCEL has no branch there and is
     * acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD = "com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.action.LOAD"; //$NON-NLS-1$
    private static final String ACTION_SAVE = "com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.action.SAVE"; //$NON-NLS-1$
    public static final String ACTION_EXPAND = "com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
    public static final String ACTION_CANCEL = "com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

	/**
	 * Sent through LocalBroadcastManager, so only receivers inside this app process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    private static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    private static final String BROADCAST_ERROR = "com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$

    public static final String EXTRA_FILES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_TITLES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    public static final String EXTRA_FILENAME = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    public static final String EXTRA_PLAYLIST_ID = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
    public static final String EXTRA_STATUS = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS"; //$NON-NLS-1$


    /**
     * Preference key under which the enum name of the current status is stored.
     */
    public static final String STATUS_PREF = "STATUS"; //$NON-NLS-1$

    /**
     * Written on the worker thread and read by onDestroy on the main thread; volatile makes the
     * latest write visible there.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String SHARED_PREFS_NAME = "com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager"; //$NON-NLS-1$

	private LocalBroadcastManager broadcastManager;

    /**
     * Replaced for each request on the worker and read from onStartCommand and onDestroy on the
     * main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by ACTION_CANCEL and never reset, so every later load or expand handled by this
     * service instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    // The playlist most recently loaded or expanded, kept for the
	// following expand or save action.
	private static Playlist sharedPlaylist;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets the one-day default.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio614667_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(i);
	}

    /**
     * Returns null with status STALE, NOT_FOUND or ERROR_LOADING on those failures; when the
     * loader is cancelled or has failed after open, it returns null and leaves the status as
     * LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        PlaylistStatus errorStatus;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long timestamp = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                // Age is measured from a time taken before open. For example, maxAge 86400000 and
                // a file timestamp 90000000 ms older gives an age above the limit, so STALE; a
                // future timestamp gives a negative age and is also STALE.
                long age = timestamp - this.loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = this.loader.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller broadcasts the result.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return null;
	}

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
            // The status is set before broadcastError because that method copies the current
            // status into the intent.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Held in the loader field so onDestroy sees it, though onDestroy leaves it alone while
		// the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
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

    /**
     * Reads the persisted status, so it reflects the last setStatus even without a reference to
     * the service; it returns UNKNOWN when the key is absent, and valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            String prefsStatus = prefs.getString(STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(prefsStatus);
        }
        return status;
    }

    private void saveStatus(final String prefName, final PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs == null || (editor = prefs.edit()) == null) {
            return;
        }
        editor.putString(prefName, playlistStatus.name());
        // commit writes synchronously, so the status is stored before the following broadcast goes
        // out.
        editor.commit();
    }

    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(STATUS_PREF, newStatus);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * These readers use the persisted status, letting other components check progress from any
     * ContextWrapper.
     */
    static boolean isExpanding(final ContextWrapper ctx) {
        return Audio614667_PlaylistManager.readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = Audio614667_PlaylistManager.readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = Audio614667_PlaylistManager.readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
    }

    /**
     * Holds whatever the last successful load or expand, or setCurrentPlaylist, stored; expand and
     * save both start from it.
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

   	/* package */static void setCurrentPlaylist(final Playlist playlist) {
        Audio614667_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Matches the start of the action and broadcast names but not the extra keys.
     */
    public static String getActionPrefix() {
        return "com.bravenix.campursari.mp3.populer.Audio614667.PlaylistManager."; //$NON-NLS-1$
    }

    public Audio614667_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio614667_PlaylistManager"); //$NON-NLS-1$
    }

   	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is delivered, so every broadcast path can rely on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a loader that is reading or writing is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onHandleIntent runs queued intents one at a time, so a cancel
            // queued there would only arrive after the work it should stop. The cancel intent is
            // still passed to super and queued, where onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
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

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// An empty or missing filename fails at once with ERROR_LOADING.
			if (filename == null || "".equals(filename)) { //$NON-NLS-1$
	            setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
            Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load returns and takes precedence: a playlist read
			// despite a cancel is dropped, FRESH is overwritten with CANCELLED_LOADING, and
			// sharedPlaylist is left unchanged.
			if (cancelled
			        || ((loader != null) && loader.isCancelled())
					|| ((expander != null) && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null){
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    Audio614667_PlaylistManager.sharedPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(i);
                }
            } else {
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist left, for example STALE, NOT_FOUND, or
                // LOADING when the loader failed without an exception.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(i);
            }
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the playlist from a prior load; without one it fails with
			// ERROR_EXPANDING.
			Playlist playlist = sharedPlaylist;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, null);
				return;
			}
			// Each id defaults to 0 when missing, which names no resource, so getStringArray
			// throws Resources.NotFoundException; callers must pass all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename passes this test, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(filename)) //$NON-NLS-1$
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                playlist = null;
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    this.expander =
                            new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (this.expander != null) {
                        String[] filenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources
                                .getStringArray(descriptionsResId);
                        String[] trackTypes = resources
                                .getStringArray(trackTypesResId);

                        // Copies the source metadata onto the expander so the built playlist
                        // carries it.
                        this.expander.ownerClassName = playlist.ownerClassName;
                        this.expander.author = playlist.author;
                        this.expander.info = playlist.info;
                        this.expander.annotation = playlist.annotation;
                        this.expander.date = playlist.date;

                        playlist = this.expander.expand(filenames, titles,
                                descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }

			// An expander cancelled during expand discards the result, and sharedPlaylist keeps
			// the unexpanded playlist.
			if ((this.expander != null) && this.expander.isCancelled()) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
	            setStatus(PlaylistStatus.EXPANDED);
	            AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, so the next expand or save works on the
                    // expanded playlist.
                    Audio614667_PlaylistManager.sharedPlaylist = playlist;
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(i);
                }
                // Saving runs after the EXPANDED broadcast, so receivers see EXPANDED before any
                // saved or error broadcast.
                if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever sharedPlaylist holds; savePlaylist reports ERROR_SAVING when it is
			// null.
			savePlaylist(sharedPlaylist, filename);
		}
	}
}
