/*
 * An IntentService that loads, expands and saves playlists on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents. Each step records a PlaylistStatus twice: in the
 * volatile status field and in private SharedPreferences, where other components poll it through
 * the static readStatus helpers. Results go out as local broadcasts carrying a filename, a
 * playlist id or a status name. A loaded or expanded playlist becomes the static current playlist,
 * which EXPAND and SAVE later read. CANCEL is acted on in onStartCommand on the main thread while
 * onHandleIntent may still be busy, by flagging whichever loader or expander is running.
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

public class Audio614725_PlaylistManager
        extends IntentService {

    private static final String PREFS_NAME = "com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.";

    /**
     * Mirrors the last value passed to setStatus; broadcastIfNotLoaded and broadcastError put its
     * name into their intents, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save and is replaced on each one; it is volatile
     * because onStartCommand and onDestroy read it from the main thread.
     */
    private volatile Playlist.PlaylistLoader store = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only onStartCommand sets this, and nothing here resets it, so once a CANCEL arrives every
     * later LOAD or EXPAND handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist; broadcastIfLoaded and broadcastIfExpanded replace
     * it.
     */
    private static Playlist currentPlaylist = null;

    public Audio614725_PlaylistManager() {
        super("Audio614725_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no STATUS key has been written yet; the stored text comes from
     * writeStatus as an enum name(), which lets valueOf turn it back into a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillis > 0, so the file is read whatever its timestamp; an intent without this extra
     * gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(
                getActionPrefix() + "action.LOAD",
                null, context, Audio614725_PlaylistManager.class);
        i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        i.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long) 0);
        return i;
    }

    /**
     * Return the prefix used for all of the actions specific to this class.
     *
     * @return The action prefix.
     */
    public static String getActionPrefix() {
        return "com.bravenix.campursari.mp3.populer" + ".Audio614725.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The playlist to make the globally known, current one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio614725_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist.
     *
     * @return playlist The playlist that is the globally known, current one.
     */
    static Playlist getCurrentPlaylist() {
        return Audio614725_PlaylistManager.currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL must be handled here because onHandleIntent runs queued intents one at a time
            // and would only see this intent after the running load or expand had finished.
            // Marking the loader state and cancelling the expander lets the running work notice
            // the cancel; the intent is still passed to super, so it is queued and later ignored
            // by onHandleIntent.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                Audio614725_PlaylistManager.this.stopSelf();
            }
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
        // Cancel a read or write still in progress, unless a save is running
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isReading() || store.isWriting()) {
                store.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
        }

        // A pending or running expansion is always cancelled, even during a save, unlike the
        // loader above.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // The status is set before the filename is validated, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(
                                EXTRA_PREFIX + "FILENAME");
                // Defaults to one day
                long maxAgeMillis =
                        intent.getLongExtra(
                                EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                                86400000L);
                // A null filename is not put on the error broadcast, because broadcastError adds
                // the FILENAME extra only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that was read
                    // completely is still dropped if any of the three cancel sources was flagged
                    // during the load.
                    if (cancelled
                            || ((store != null) && store.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastIfLoaded(playlist, filename);
                    } else {
                        // A null result here means loadPlaylist left the status as STALE,
                        // NOT_FOUND or ERROR_LOADING, or still LOADING if the open was cancelled
                        // or failed; the broadcast carries that name so receivers can tell these
                        // cases apart.
                        broadcastIfNotLoaded(filename);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpanded = null;
                Playlist expanded = null;
                unexpanded = currentPlaylist;
                // EXPAND works on the current playlist, which must already have been loaded or
                // set; it reads no file.
                if (unexpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String unexpandedId = unexpanded.id;
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException otherwise, and nothing here catches it.
                    int filesResId =
                            intent.getIntExtra(
                                    EXTRA_PREFIX + "FILES_RES_ID",
                                    0);
                    int titlesResId =
                            intent.getIntExtra(
                                    EXTRA_PREFIX + "TITLES_RES_ID",
                                    0);
                    int descriptionsResId =
                            intent.getIntExtra(
                                    EXTRA_PREFIX
                                            + "DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesResId =
                            intent.getIntExtra(
                                    EXTRA_PREFIX
                                            + "TRACK_TYPES_RES_ID",
                                    0);
                    String filename =
                            intent.getStringExtra(
                                    EXTRA_PREFIX + "FILENAME");
                    // "".equals(null) is false, so a missing filename still passes this test;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanded =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(
                                    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
                                    false);

                    // --- Expand the playlist from the given resource arrays
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expanded = null;
                            if (unexpanded != null) {
                                expander =
                                        new Playlist.PlaylistExpander(
                                                unexpanded.id,
                                                unexpanded.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Owner and artwork fields are copied from the unexpanded
                                    // playlist so the built playlist keeps them; expand receives
                                    // the four arrays in files, titles, descriptions, trackTypes
                                    // order.
                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    playlistExpander.ownerClassName = unexpanded.ownerClassName;
                                    playlistExpander.coverArtFilename = unexpanded.coverArtFilename;
                                    playlistExpander.logoIconFilename = unexpanded.logoIconFilename;
                                    playlistExpander.logoUrl = unexpanded.logoUrl;
                                    playlistExpander.coverArtUrl = unexpanded.coverArtUrl;
                                    expanded = playlistExpander
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // Cancellation is tested before success, so an expansion that built a playlist
                    // but was cancelled meanwhile is reported as CANCELLED_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedId);
                    } else if (expanded != null) {
                        // The order is: status EXPANDED, then AudioService is notified, then the
                        // broadcast replaces the current playlist, then the optional save moves
                        // the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastIfExpanded(expanded);
                        if (saveAfterExpanded) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedId);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at the time the intent is handled; a null
                // current playlist ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename =
                        intent.getStringExtra(
                                EXTRA_PREFIX + "FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Ignore action in this method, since Android calls onStartCommand whenever an intent is received as well.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before open, so the age counts from just before the file's
                // timestamp is read. For example, with the default limit of 86400000 and a
                // timestamp 25 hours old, age is 90000000, which exceeds the limit, so the status
                // becomes STALE and the file is not read.
                long now = System.currentTimeMillis();
                store.open(this, filename);
                // A cancelled or failed open returns null without changing the status, so it stays
                // LOADING.
                if (store.isCancelled() || store.hasFailed()) {
                    return result;
                }
                long age = now - store.timestamp;
                // A negative age, meaning the stored timestamp is later than now, also counts as
                // stale.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = store.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before the LOADED broadcast is sent from
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing store with a loader around this playlist means a later CANCEL marks the
            // save's loader; onDestroy leaves it alone while the status is SAVING.
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The early return on success skips the error path below, which is otherwise
                // reached both by rejected input and by an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first for this process, then the preferences are written so the static
     * readers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastIfLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(
                    getActionPrefix()
                            + "broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist sees the newly loaded one.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            i.putExtra(
                    EXTRA_PREFIX + "PLAYLIST_ID",
                    playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    private void broadcastIfNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(
                getActionPrefix()
                        + "broadcast.PLAYLIST_NOT_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it stands when the broadcast is built, which is the outcome
        // loadPlaylist recorded.
        i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(
                getActionPrefix()
                        + "broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastIfExpanded(Playlist expanded) {
        if (expanded != null) {
            Intent i = new Intent();
            i.setAction(
                    getActionPrefix()
                            + "broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expanded;
            i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expanded.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * STATUS is always included; FILENAME and PLAYLIST_ID are added only when non-null, so
     * receivers must allow for either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(
                getActionPrefix()
                        + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the matching broadcast goes out.
                editor.commit();
            }
        }
    }
}
