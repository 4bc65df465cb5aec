/*
 * Loads playlists, expands a placeholder playlist into full track lists from string-array
 * resources, and saves playlists, all on an IntentService worker thread, reporting each outcome
 * through local broadcasts. The playlist being worked on is held in a static field that other
 * components read and replace. Every status change is kept in a volatile field and also written to
 * private shared preferences, so static helpers can query it without the service instance. A
 * CANCEL intent is caught in onStartCommand on the main thread, which flags the loader and
 * expander that the worker thread checks afterwards.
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
 * A background Service used to load Playlists, to expand a placeholder track list into a full track list,
 * and to save Playlists.
 */
public class Audio373094_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread creates these helpers while onStartCommand and onDestroy
     * on the main thread read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set only by a CANCEL intent in onStartCommand and not reset anywhere in this class, so once
     * set it affects every later LOAD or EXPAND handled by this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast copy its name into the STATUS extra, so it must be updated before those broadcasts
     * are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return Audio373094_PlaylistManager.currentPlaylist;
    }

    /**
     * Shared between the service and its callers: LOAD and EXPAND replace it before broadcasting,
     * while SAVE and EXPAND read it as their input.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio373094_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * and returns whatever setStatus last stored, even one written by an earlier run.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public Audio373094_PlaylistManager() {
        super("Audio373094_PlaylistManager");
    }

    /* 
     * Create Intents for Audio373094_PlaylistManager. 
     */

    /**
     * Create an Intent to load a playlist 
     * @param filename the filename from which to load the playlist.
     */
    static Intent createLoadIntent(final Context packageContext, final String filename) {
        // Uses the same action string that onHandleIntent compares against, so both must change
        // together.
        final Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.action.LOAD", null,
                packageContext, Audio373094_PlaylistManager.class);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", filename);
        // A zero maximum age makes loadPlaylist skip its staleness check, so a playlist loaded
        // through this intent is accepted whatever its timestamp.
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null after recording STALE, NOT_FOUND or ERROR_LOADING; if the
     * loader reports cancellation or failure after opening, it returns null and leaves the status
     * the caller set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // create a new Playlist.PlaylistLoader
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader == null)
            return null;

        // Try to load the playlist
        Playlist playlist = null;
        PlaylistStatus playlistStatus = null;

        // The start time is taken before opening, so the time spent opening does not count towards
        // the playlist's age.
        try {
            final long loadAttemptStartMillis = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                return playlist;

            // check the file age, if maximum age specified
            
            final long playlistAgeMillis = loadAttemptStartMillis - playlistLoader.timestamp;

            // A negative age (timestamp later than the start time) also counts as stale. Example:
            // start 10000, timestamp 4000, maximum 5000 gives an age of 6000, which exceeds 5000,
            // so the result is STALE and null.
            if (maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = playlistLoader.read(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (final FileNotFoundException e) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        } catch (final IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playlistStatus);
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. The stored string always comes from
     * saveStatus writing an enum constant's name, which is why valueOf can parse it.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager", Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Shared start of the action and broadcast names used in this class, so callers can build or
     * match them without copying the whole string.
     */
    public static String getActionPrefix() {
        return "com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.";
    }

    /**
     * Save a given Playlist to file. 
     * @param playlist the Playlist to save. 
     * @param filename the name under which to save the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        // Check that the Playlist is initialized, and that filename specifies a filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            // An empty or null filename and a null playlist are reported the same way, as
            // ERROR_SAVING with no filename in the error broadcast when it is null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is recorded before the writer exists so that onDestroy, which checks for this
        // status, does not cancel a save in progress.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);

        if (playlistLoader == null)
            return;

        // Try to save the Playlist
        try {
            playlistLoader.save(this, filename);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVED is stored before the broadcast so a receiver that calls readStatus sees the final
        // state.
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // Both copies are updated so that in-process broadcasts and static readers agree.
        saveStatus("STATUS", status);
    }

    /* 
     * Broadcast the playlist status to the application. 
     */

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager",
                MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Sends one ERROR broadcast for failures and cancellations of all three actions; receivers
     * tell them apart by the STATUS extra, and filename or playlistId are added only when not
     * null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent reaches onHandleIntent, which relies on it for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        
        // Loader work is cancelled unless a save is under way, so a service stopped during saving
        // still lets the write reach the file.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        
        // The expander is only cancelled while it is waiting or running; one that has already
        // finished is left alone.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle Intents sent to Audio373094_PlaylistManager. 
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Every request runs here on the single worker thread, one intent at a time, so LOAD,
        // EXPAND and SAVE never overlap within this instance.
        if (intent == null)
            return;

        final String action = intent.getAction();

        // Load a playlist
        if ("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // load a playlist from file
            final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME");            
            // A one-day default (86400000 ms) applies only when the extra is absent;
            // createLoadIntent always supplies 0.
            final long maxAgeMillis = intent.getLongExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked before the null result, so a cancelled load is reported as
            // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander
                            .isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (playlist == null) {
                final Intent loadBroadcastIntent = new Intent();
                loadBroadcastIntent.setAction("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing was loaded.
                loadBroadcastIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS", status.name());
                if (filename != null)
                    loadBroadcastIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(loadBroadcastIntent);
                return;
            }

            if (playlist != null) {
                final Intent loadBroadcastIntent = new Intent();
                loadBroadcastIntent.setAction("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending, so a receiver calling getCurrentPlaylist gets the
                // playlist named by PLAYLIST_ID.
                Audio373094_PlaylistManager.currentPlaylist = playlist;
                loadBroadcastIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", filename);
                loadBroadcastIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadBroadcastIntent);
            }
        }
        // Expand a placeholder playlist, using the track lists given as resources. 
        else if ("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist expandedPlaylist = null;
            // Takes a local copy so the whole expansion uses one playlist even if another
            // component replaces the static field meanwhile.
            final Playlist currentPlaylist = Audio373094_PlaylistManager.currentPlaylist;

            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept so the error broadcast can name the placeholder even after the static field may
            // have changed.
            final String placeholderPlaylistId = currentPlaylist.id;

            // Each resource id defaults to 0 when its extra is absent, and 0 names no resource, so
            // callers must supply all four ids.
            final int placeholderFilesResId = intent.getIntExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID", 0);
            final int placeholderNamesResId = intent.getIntExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int placeholderAuthorsResId = intent
                    .getIntExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int placeholderTrackTypesResId = intent
                    .getIntExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off. A missing one is not excluded here, but
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            Resources resources = null;

            // A cancel that arrived before expansion started ends the request without reading any
            // resources.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                final String cancelledPlaylistId = currentPlaylist.id;
                broadcastError(null, cancelledPlaylistId);
                return;
            } else if (currentPlaylist != null && (resources = getResources()) != null) {
                playlistExpander = new Playlist.PlaylistExpander(
                        currentPlaylist.id, currentPlaylist.title);

                if (playlistExpander != null) {
                    final String[] stationUrls = resources
                            .getStringArray(placeholderFilesResId);
                    final String[] stationNames = resources
                            .getStringArray(placeholderNamesResId);
                    final String[] stationAuthors = resources
                            .getStringArray(placeholderAuthorsResId);
                    final String[] stationTypeExtensions = resources
                            .getStringArray(placeholderTrackTypesResId);

                    // Copies the placeholder's metadata onto the expander so the built playlist
                    // keeps the same owner, description, genre, author and cover art.
                    playlistExpander.ownerClassName = currentPlaylist.ownerClassName;
                    playlistExpander.description = currentPlaylist.description;
                    playlistExpander.genre = currentPlaylist.genre;
                    playlistExpander.author = currentPlaylist.author;
                    playlistExpander.coverArt = currentPlaylist.coverArt;
                    // The four arrays are passed in files, titles, descriptions, types order,
                    // matching the extras they were read from.
                    expandedPlaylist = playlistExpander.expand(stationUrls, stationNames,
                            stationAuthors, stationTypeExtensions).build();
                }
            }

            // Checked again after expanding because onStartCommand can cancel the expander from
            // the main thread while expand runs.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                final String cancelledPlaylistId = currentPlaylist.id;
                broadcastError(null, cancelledPlaylistId);
                return;
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, placeholderPlaylistId);
                return;
            }

            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded list, although currentPlaylist is replaced only
            // below.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null) {
                final Intent loadBroadcastIntent = new Intent();
                loadBroadcastIntent.setAction("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers and a later
                // SAVE both see the expanded list.
                Audio373094_PlaylistManager.currentPlaylist = expandedPlaylist;
                loadBroadcastIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(loadBroadcastIntent);
            }

            // Saving runs in the same request, so SAVING and then SAVED or ERROR_SAVING replace
            // EXPANDED as the stored status.
            if (saveAfterExpanding)
                savePlaylist(expandedPlaylist, filename);
            // Save a playlist 
        } else if ("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME");
            // Saves whatever playlist is current when this request runs, which may be a result of
            // an earlier LOAD or EXPAND; a null one ends as ERROR_SAVING.
            final Playlist playlist = Audio373094_PlaylistManager.currentPlaylist;

            savePlaylist(playlist, filename);

            // Cancelling is handled in onStartCommand
        } else if ("com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.action.CANCEL".equals(action)) {
            // The CANCEL intent is still queued by onStartCommand and ends here, so it does no
            // further work on the worker thread.
            return;
        }

    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread as soon as the intent is delivered, unlike onHandleIntent,
        // so a cancel can reach a loader or expander that the worker thread is still using.
        if (intent != null && "com.bravenix.campursari.mp3.populer.Audio373094.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            
            if (playlistLoader != null) {
                // Marks the loader directly rather than calling a method, so loadPlaylist and
                // onHandleIntent see the change through isCancelled.
                playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop once the cancel is recorded.
            stopSelf();
        }

        // The CANCEL intent is still handed to the superclass, which queues it for onHandleIntent
        // like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

}
