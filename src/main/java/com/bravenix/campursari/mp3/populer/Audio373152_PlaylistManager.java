/*
 * Runs playlist work for the app on a background worker thread: it loads a serialized playlist
 * file, expands the current playlist from string-array resources, saves it back to a file, and
 * handles cancel requests. Each step records its progress in a `PlaylistStatus`. That status is
 * kept both in a volatile field and in private SharedPreferences, so other components can poll it
 * through the static helpers. Results and failures go out as local broadcasts, and `AudioService`
 * is notified when a playlist is loaded or expanded. The static `currentPlaylist` links the
 * actions: LOAD and EXPAND replace it, while EXPAND and SAVE read it, so a LOAD or a
 * `setCurrentPlaylist` call must come before either of them.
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

public class Audio373152_PlaylistManager extends IntentService {

    /**
     * Builds every action name and also, without its trailing dot, the SharedPreferences file
     * name.
     */
    private static final String ACTION_PREFIX=
        "com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.";
        
    /**
     * Prefix for Intent extra keys; unlike the action prefix it has no Audio373152 segment, so
     * extras and actions never share a key.
     */
    private static final String EXTRA_PREFIX=
        "com.bravenix.campursari.mp3.populer.PlaylistManager.";
    
    /**
     * Drops the trailing dot, e.g. "com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager."
     * becomes "com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager".
     */
    private static final String PREFERENCES_NAME=ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Key under which `setStatus` stores the status as its enum constant name, which `readStatus`
     * maps back with `valueOf`.
     */
    private static final String PREF_STATUS="STATUS";

    private static final String ACTION_LOAD=ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND=ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE=ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL=ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME=EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS=EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * These broadcasts are sent only through the `LocalBroadcastManager`, so only receivers
     * registered in this app's process get them.
     */
    private static final String BROADCAST_PREFIX=
        "com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.broadcast.";
    
    private static final String BROADCAST_ERROR=BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED=BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED=BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED=BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED=BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    
    /**
     * Volatile because `onStartCommand` and `onDestroy` run on the main thread and flag these
     * objects cancelled while `onHandleIntent` is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader   store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in `onStartCommand` and never reset, so once a cancel arrives every later LOAD or
     * EXPAND handled by this instance reports a cancelled status.
     */
    private volatile boolean                   cancelled;
    private          LocalBroadcastManager     broadcastManager;
    /**
     * In-memory copy of the last status written by `setStatus`; the error and not-loaded
     * broadcasts read it to tell receivers why the work failed.
     */
    private volatile PlaylistStatus            status=PlaylistStatus.UNKNOWN;
    
    /**
     * The most recently loaded or expanded playlist.
     */
    private static Playlist currentPlaylist=null;
    
    //
    //----------------- Initializing
    //
    public Audio373152_PlaylistManager() {
        // Names the worker thread the IntentService creates to run `onHandleIntent`.
        super("Audio373152_PlaylistManager");
    }
    
    //
    //----------------- Static methods
    //
    /**
     * Creates and returns a load Intent for this service.
     * 
     * @param  context
     *         Context used to build the Intent
     * 
     * @param  filename
     *         Name of a playlist serialized file to load
     */
    static Intent newLoadIntent(Context context, String filename) {
        // Explicit Intent aimed at this service, with no data Uri, so only the action and extras
        // steer `onHandleIntent`.
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Audio373152_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check.
        return intent;
    }
    
    
    /**
     * Returns the deserialized playlist only when the file opens, the loader is neither cancelled
     * nor failed, and the age check passes; otherwise it returns null. If the loader reports
     * cancelled or failed, no status is set here, so the status stays LOADING. For example, with
     * maxAgeMillis 86400000 and a timestamp 90000000 ms in the past, the age exceeds the limit,
     * the status becomes STALE and null is returned. A timestamp in the future gives a negative
     * age and is also treated as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist=null;

    	// Kept in the field, not a local, so a cancel or `onDestroy` can mark the same loader
    	// cancelled during the read.
    	store=new Playlist.PlaylistLoader();
        
        if (store != null) {
            try {
                // Taken before `open`, so the time spent opening the file does not count toward
                // the playlist's age.
                long now=System.currentTimeMillis();
                
                store.open(this, filename);
                
                if ( ! store.isCancelled() && ! store.hasFailed()) {
            	    long playlistAgeMillis=now - store.timestamp;
            	    
            	    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        //
                        // We loaded a playlist deserialized from a cached file, but its too old.
                        // Set the status.
                        // 
                        setStatus(PlaylistStatus.STALE);
            	    }
            	    else {
                        //
                        // We loaded a playlist deserialized from a cached file, return it.
                        // Set the status and hand the playlist to the AudioService.
                        //
                        playlist=store.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // `AudioService` gets the playlist here, before `onHandleIntent` checks
                        // for cancellation and sends its broadcast.
                        AudioService.onPlaylistLoaded(playlist);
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
     * Reads the persisted status, which other components can check without binding to the service.
     * It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status=PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences=
            context.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String statusName=
                preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status=PlaylistStatus.valueOf(statusName);
        }

        return status;
    }
    

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    
    /**
     * The playlist is held in a static field, so one set here is the one the next EXPAND or SAVE
     * uses in any instance of the service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist=playlist;
    }
    
    
    /**
     * A null or empty filename or playlist skips saving and falls through to ERROR_SAVING with an
     * error broadcast. On success the early return keeps the error path from running, and an
     * `IOException` also ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Stored in the field so `onDestroy` can see the loader; while the status is SAVING,
            // `onDestroy` leaves it unflagged.
            store=new Playlist.PlaylistLoader(playlist);
            if (store == null)
                return;
            
            try {
                store.save(this, filename);
                
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    
    /**
     * Writes memory first and then preferences, so broadcasts and the static readers see the same
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status=status;
        saveStatus(PREF_STATUS, status);
    }

    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Uses `commit`, which writes synchronously on the worker thread, so a `readStatus` call made
     * after `setStatus` returns sees the new value. The boolean that `commit` returns is not
     * checked.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences=
            getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        
        if (preferences != null) {
            SharedPreferences.Editor editor=preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    
    /**
     * Carries the current status name so a receiver can tell whether the failure came from
     * loading, expanding, saving or cancelling. The filename and id extras are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent=new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);

        broadcastManager.sendBroadcast(intent);
    }

    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING also counts as loading, because an expansion replaces the current playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * EXPANDING also counts as saving, since an expansion may end with a save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status=readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set in `onCreate`, so it exists before any Intent reaches `onHandleIntent` and its
        // broadcasts.
        broadcastManager=LocalBroadcastManager.getInstance(this);
    }
    

    @Override
    public void onDestroy() {
        // A loader is flagged cancelled only when no save is running, so a write in progress is
        // not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isReading() || store.isWriting()))
                store.state=Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        
        // A pending or running expander is cancelled in every case.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        
        super.onDestroy();
    }
    

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action=intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is checked, so pollers see the work
            	// begin even if it fails at once.
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename=
                    intent.getStringExtra(EXTRA_FILENAME);
                
                final long maxAgeMillis=
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                
                Playlist playlist=null;
                
                // A null or empty filename ends the action at once with ERROR_LOADING.
                if (filename != null && ! "".equals(filename)) {
                	playlist=loadPlaylist(filename, maxAgeMillis);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                    
                
                // Cancellation wins over a result: even a successfully read playlist is reported
                // as CANCELLED_LOADING and not stored as current.
                if (cancelled || (store != null && store.isCancelled() ) ||
                                 (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                	if (playlist != null) {
                        Intent playlistLoadedIntent=new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // The current playlist is replaced only on a successful, uncancelled load.
                        currentPlaylist=playlist;
                        
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                	}
                }
                else {
                    // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING if the loader cancelled or failed on its own.
                    Intent playListNotLoadedIntent=new Intent();
                    playListNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playListNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playListNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playListNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playListNotLoadedIntent);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist=currentPlaylist;
                Playlist expandedPlaylist=null;
                
                String playlistId="";
                
                if (playlist != null) {
                    playlistId=playlist.id;
                    
                    // Each id defaults to 0 when its extra is absent, and that 0 is passed
                    // straight to `getStringArray`.
                    int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String filename=intent.getStringExtra(EXTRA_FILENAME);
                    
                    // A null filename passes the empty-string test, so saving depends only on the
                    // boolean extra in that case.
                    boolean savePlaylist=
                        ! "".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // A cancel received before expansion starts returns early, and the playlist's
                    // id goes with the error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        //
                        // Build the expanded playlist from the string-array resources
                        // named in the Intent.
                        //
                        Resources resources=getResources();
                        if (resources != null) {
                        	// Kept in the field so `onStartCommand` can cancel this expander while
                        	// `expand` runs.
                        	expander=new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        	if (expander != null) {
	                        	String[] files=
	                        		resources.getStringArray(filesResId);
	                        	
	                        	String[] titles=
	                        		resources.getStringArray(titlesResId);
	                        	
	                        	String[] descriptions=
	                        		resources.getStringArray(descriptionsResId);
	                        	
	                        	String[] trackTypes=
	                        		resources.getStringArray(trackTypesResId);
	                        	
	                            // Metadata is copied from the current playlist, so the expanded
	                            // playlist keeps its owner, title, description, category and icon.
	                            expander.ownerClassName = playlist.ownerClassName;
	                            expander.title       = playlist.title;
	                            expander.description = playlist.description;
	                            expander.category    = playlist.category;
	                            expander.icon        = playlist.icon;
	                            
	                            expandedPlaylist=
	                            	expander
	                            	.expand(files, titles, descriptions, trackTypes)
	                            	.build();
                        	}
                        }
                    }
                    
                    // Checked after `expand` returns, so a cancel during expansion drops the
                    // result even though a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        //
                        // User cancelled the expansion of the playlist. 
                        // Don't broadcast it, or save it.
                        //
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist  != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                		// AudioService receives the expanded playlist;
                		// currentPlaylist is replaced only below.
                		AudioService.onPlaylistExpanded(expandedPlaylist);
                		
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent=new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The current playlist is replaced after `AudioService` is notified
                            // and before the expanded broadcast, so receivers that call
                            // `getCurrentPlaylist` get the expanded one.
                            currentPlaylist=expandedPlaylist;
                            
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        
                        //
                        // Save the playlist to a serialized file on the local filesystem.
                        //
                        if (savePlaylist) {
                            // Saving after the broadcast moves the status from EXPANDED to SAVING
                            // and then to SAVED or ERROR_SAVING, so the last status pollers see is
                            // the save result.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist to expand, the error broadcast has neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
                // `currentPlaylist` may be null here, which `savePlaylist` turns into
                // ERROR_SAVING.
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
            
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action=intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled=true;
                
                if (store != null)
                    store.state=Playlist.PlaylistLoader.FileState.CANCELLED;
                
                if (expander != null) {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }
        
        // The super call queues every Intent, including CANCEL, for `onHandleIntent`, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
