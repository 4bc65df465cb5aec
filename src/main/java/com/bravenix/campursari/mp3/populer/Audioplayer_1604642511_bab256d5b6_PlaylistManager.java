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
 * This service is in charge of managing the playlist loaded from file.
 */
public class Audioplayer_1604642511_bab256d5b6_PlaylistManager extends IntentService {

    /**
     * The action used in the Intent sent to this service to cause it to LOAD the playlist from file.
     */
    private static final String ACTION_LOAD =
    		                     "com.bravenix.campursari.mp3.populer.Audioplayer_1604642511_bab256d5b6.PlaylistManager.action.LOAD";
    /**
     * The action used in the Intent sent to this service to cause the current playlist to be expanded.
     */
    private static final String ACTION_EXPAND =
    		                     "com.bravenix.campursari.mp3.populer.Audioplayer_1604642511_bab256d5b6.PlaylistManager.action.EXPAND";
    /**
     * The action used in the Intent sent to this service to cause saving of the current playlist.
     */
    private static final String ACTION_SAVE =
    		                     "com.bravenix.campursari.mp3.populer.Audioplayer_1604642511_bab256d5b6.PlaylistManager.action.SAVE";
    /**
     * The action used in the Intent sent to this service to cause
     * the background playlist management process to terminate.
     */
    private static final String ACTION_CANCEL =
    		                     "com.bravenix.campursari.mp3.populer.Audioplayer_1604642511_bab256d5b6.PlaylistManager.action.CANCEL";
    /**
     * For sharing SharedPreferences between the activity and the services.
     */
    private static final String PREFS_NAME = "com.bravenix.campursari.mp3.populer.Audioplayer_1604642511_bab256d5b6.PlaylistManager";
    /**
     * Get the prefix used for inter-activity communication, which should be used
     * whenever constructing the IntentFilter actions for registered broadcast receivers.
     * @return The prefix.
     */
    public static String getPrefix() { return PREFS_NAME + "."; }
    /**
     * Key under which the status is stored in the shared preferences named PREFS_NAME.
     */
    private static final String STATUS = "STATUS";
    /**
     * Extra code passed to the triggered service in the Intent.
     * We use these to encode the parameters for starting the task of loading or expanding the playlist file.
     */
    private static final String EXTRA_FILENAME =
    		                             "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less means no age limit. If this extra is absent, ACTION_LOAD falls back to
     * one day (86400000 ms = 24 * 60 * 60 * 1000).
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
    		                             "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only read when EXTRA_FILENAME is not the empty string; otherwise saving after expanding is
     * off.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		                             "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
    		                             "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.PLAYLIST_ID";
   /**
    * Extra codes passed from the calling activity when expanding a playlist.
    */
    private static final String EXTRA_FILES_RES_ID =
    		                             "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Each of these must hold a string-array resource ID. A missing extra reads as 0, which is
     * never a valid resource ID, so getStringArray throws Resources.NotFoundException.
     */
    private static final String EXTRA_TITLES_RES_ID =
    		                             "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		                             "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		                             "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Extra code used to send the status of the playlist loading back to the calling activity.
     */
    private static final String EXTRA_STATUS =
    		                             "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS";
    /**
     * Broadcast actions sent by this service.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
    		                             "com.bravenix.campursari.mp3.populer.Audioplayer_1604642511_bab256d5b6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Each BROADCAST_* action begins with getPrefix(), so receivers can build their IntentFilter
     * actions from it. The EXTRA_* keys use a shorter prefix and do not begin with it.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		                             "com.bravenix.campursari.mp3.populer.Audioplayer_1604642511_bab256d5b6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    		                             "com.bravenix.campursari.mp3.populer.Audioplayer_1604642511_bab256d5b6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		                             "com.bravenix.campursari.mp3.populer.Audioplayer_1604642511_bab256d5b6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
    		                             "com.bravenix.campursari.mp3.populer.Audioplayer_1604642511_bab256d5b6.PlaylistManager.broadcast.ERROR";

    /**
     * Holder for the last loaded (or expanded) Playlist.
     * We preserve it during service invocations and communicate it to various 
     * components via queries.
     */
    private static Playlist currentPlaylist = null;
    /**
     * During loading, this may contain the handle to the file being read.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * During expanding, this may hold the internal state of the expander.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Can be set by starting the service via an Intent sent with ACTION_CANCEL.
     */
    private volatile boolean cancelled;
    /**
     * The broadcast manager sending messages about status and completion.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The current background processing task status.
     * This status is initialized to UNKNOWN and changed to reflect configuration changes explicitly.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audioplayer_1604642511_bab256d5b6_PlaylistManager() {
        super("Audioplayer_1604642511_bab256d5b6_PlaylistManager");
    }

    /**
     * Creates an Intent that starts this service to load the playlist from the given file,
     * with no limit on the age of the file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent( ACTION_LOAD, null, context,
                Audioplayer_1604642511_bab256d5b6_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // 0 disables the age check, which overrides the one-day default used when this extra is
        // missing.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * Loads the playlist from the given file, unless the file is older than the given
     * maximum age (only checked when that age is positive).
     * @param filename The file to read.
     * @param ageThresholdMillis The maximum age of the file, or 0 or less for no limit.
     * @return The loaded playlist, or null if the playlist was not loaded.
     */
    private Playlist loadPlaylist(String filename, long ageThresholdMillis ) {
        Playlist playlist = null;
        
        // Kept in a field so onStartCommand and onDestroy, running on the main thread, can mark
        // this loader CANCELLED while it is reading.
        playlistFile = new Playlist.PlaylistLoader();
        if( playlistFile != null ) {
	        try {
	            // Evaluate the age of the file.
	            long now = System.currentTimeMillis();
	            playlistFile.open( this, filename );
	            if( playlistFile.hasFailed() || playlistFile.isCancelled() ) return playlist;
	            
	            // Example: with a threshold of 86400000 and an age of 90000000, the file is STALE
	            // and no playlist is returned. A timestamp in the future gives a negative age,
	            // which also counts as STALE unless there is no limit.
	            long age = (now - playlistFile.timestamp);
	            if( ageThresholdMillis <= 0 || (age >= 0 && age <= ageThresholdMillis) ) {
	                playlist = playlistFile.read( this );
	                setStatus(PlaylistStatus.FRESH );
            	    // Only a fresh read reaches AudioService; a stale or failed load leaves its
            	    // playlist unchanged.
            	    AudioService.onPlaylistLoaded(playlist);
	            }
	            else {
	            	setStatus( PlaylistStatus.STALE );
	            }
	        }
	        // Record the error involved
	        catch( FileNotFoundException e ) {
	            // No broadcast is sent here; the caller sees the null result and broadcasts
	            // PLAYLIST_NOT_LOADED carrying this status.
	            setStatus(PlaylistStatus.NOT_FOUND );
	        }
	        catch( IOException e ) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING );
	        }
        }
        return playlist;
    }
    
    /**
     * Reads the status last stored by this service in the shared preferences.
     * @param context The current context in which the request is done.
     * @return The status of the service, or UNKNOWN if none was stored.
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Mode 0 is MODE_PRIVATE, which matches the mode saveStatus writes with.
    	SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, 0 );
    	
    	if( settings != null && settings.contains(STATUS) ) {
    		String strStatus = settings.getString( STATUS, PlaylistStatus.UNKNOWN.name() );
    		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
    		// constant name.
    		status = PlaylistStatus.valueOf( strStatus );
    	}
    	
    	return status;
    }
    
    /**
     * Expressly sets (/updates) the current playlist. 
     * @param p
     */
    static void setCurrentPlaylist( Playlist p ) {
    	// A static field, so the value is shared by every service instance and by callers that
    	// never start the service.
    	currentPlaylist = p;
    }
    
    /**
     * Saves the current Playlist to a serialized file. 
     * @param pl The already loaded playlist to save
     * @param filename The file where to save it.
     */
    private void savePlaylist(Playlist pl, String filename ) {
       // Rejects a null playlist and a null or empty file name before any file is touched. The
       // error broadcast leaves out the filename extra when it is null.
       if( pl == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }
        
        setStatus(PlaylistStatus.SAVING );
        // Replaces the loader field, so a cancel or onDestroy that arrives during the save acts on
        // this saving loader.
        playlistFile = new Playlist.PlaylistLoader( pl );
        if( playlistFile == null ) return;
        try {
            playlistFile.save( this, filename );
            setStatus(PlaylistStatus.SAVED );
            broadcastSaved( filename );
            return;
        }
        catch( IOException e ) {
            e.printStackTrace();
            // Go to error.
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }
    
    /**
     * Sets the current status and stores it in the shared preferences.
     * @param st The new status
     * @see #saveStatus( String, PlaylistStatus)
     */
    private void setStatus(PlaylistStatus st ) {
    	// The value is kept in memory for the broadcasts and persisted for readStatus in other
    	// components.
    	status = st;
    	saveStatus( STATUS, status );
    }
    
    /**
     * Utility method that generates a broadcast Intent for communicating a successfully saved playlist
     * to the activity.
     * @param filename The file into which the playlist was saved.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra(EXTRA_FILENAME, filename);

        // broadcastManager is set in onCreate, so broadcasts only work after the service has been
        // created.
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Utility method that saves the current background task status for retrieval by the main application.
     * @param key The preference key under which the status is stored.
     * @param status The status to store.
     */
    private void saveStatus( String key, PlaylistStatus status ) {
    	SharedPreferences settings = this.getSharedPreferences( PREFS_NAME, 0 );
    	
    	if( settings != null ) {
    	    SharedPreferences.Editor editor = settings.edit();
    	    if( editor != null ) {
                editor.putString( key, status.name() );
    		    // commit() writes synchronously, so a receiver that calls readStatus after a
    		    // broadcast sees this status.
    		    editor.commit();
    	    }
    	}
    }

    /**
     * Utility method that generates a broadcast Intent for communicating the current status to the activity.
     * @param filename The optional filename used by loading/saving the current playlist.
     * @param playlistId The optional name given to the current (or saved) playlist.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // This sends whatever status is current, so setStatus must be called before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name() );
        
        if( filename != null ) intent.putExtra( EXTRA_FILENAME, filename );
        if( playlistId != null ) intent.putExtra( EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }
    
    /** 
     * Retrieves the current playlist.
     * @return The current playlist, or null if is not yet allocated.
     */
    static Playlist getCurrentPlaylist() { 
    	return currentPlaylist;
    }
    
    /**
     * @param context The current context in which the request is done.
     * @return true if the playlist is currently being expanded, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
    	// This reads the persisted value rather than a live instance, so it can be answered
    	// without the service running.
    	return readStatus( context ) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @param context The current context in which the request is done.
     * @return true if the playlist is currently being either loaded or expanded, or false otherwise.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context) {
    	PlaylistStatus status = readStatus( context );
    	return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }
    
    /**
     * @param context The current context in which the request is done.
     * @return true if the playlist is currently being either saved or expanded, or false otherwise.
     */
    static boolean isSavingOrExpanding( ContextWrapper context) {
    	PlaylistStatus status = readStatus( context );
    	return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Get a handle to the manager responsible for communicating with the Activity.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// The loader is marked cancelled only when the status is not SAVING. A save that is in
    	// progress is not interrupted here.
    	if( status != PlaylistStatus.SAVING && 
    		playlistFile != null && 
    		( playlistFile.isReading() || 
    		  playlistFile.isWriting() ) ) {
    		playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    	}

    	// Cancels an expansion that is either running or pending.
    	if( expander != null &&
    		( expander.isRunning() ||
    		  expander.isPending() ) ) expander.cancel();
    	
    	super.onDestroy();
    }

    /**
     * Handles the load, expand, save and cancel requests.
     */
    @SuppressWarnings("static-access")
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action ) ) {
            	// LOADING is stored before the filename is checked, so isLoadingOrExpanding
            	// reports true from the start of the request.
            	setStatus(PlaylistStatus.LOADING );

            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
            	if( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
            	}
            	
                Playlist playlist = loadPlaylist( filename, maxAgeMillis );
                
                if( cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                	             (expander != null && expander.isCancelled()) ) {
                   setStatus(PlaylistStatus.CANCELLED_LOADING );
                   broadcastError( filename, null );
                   return;
                }
                
                // Report the outcome of the loading.
                if( playlist == null ) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(EXTRA_STATUS, status.name() );
                    intent2.putExtra( EXTRA_FILENAME, filename );
                    broadcastManager.sendBroadcast(intent2);
                    return;
                }
                
                if( playlist != null ) {
                	Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED );
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // This assigns the static field, which getCurrentPlaylist returns and which a
                    // later ACTION_EXPAND or ACTION_SAVE uses.
                    currentPlaylist = playlist;
                    intent2.putExtra(EXTRA_FILENAME, filename);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(intent2);
                }
            } 
            else if( ACTION_EXPAND.equals(action) ) {
            	setStatus(PlaylistStatus.EXPANDING );
            	
                // Bootstrap a playlist expansion using the extras:
                // encoded, as integer IDs, the resources to be used for expanding.
            	String playlistId = null;
            	// This local shadows the static field. Writing the static field later therefore
            	// needs the class-qualified name, as at the assignment before the EXPANDED
            	// broadcast.
            	Playlist currentPlaylist = getCurrentPlaylist();
            	if( currentPlaylist != null ) playlistId = currentPlaylist.id;
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING );
            		broadcastError( null, null );
            		return;
            	}
            	
                final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If SAVE_AFTER_EXPANDING is true,
                // the expanded playlist will be saved to the provided filename.
                final boolean saveAfterExpanding = !"".equals(filename) ?
                		                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) : false;

                Playlist playlist = null;
                Resources resources;
                 
                // Handle a pending cancellation; the playlist then stays null.
                if( cancelled ) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING );
                	broadcastError( null, playlistId );
                	return;
                }
                // Now actually perform the operation.
                else if( currentPlaylist != null && 
                	(resources = getResources()) != null ) {
                	// Stored in a field so a cancel arriving through onStartCommand can reach the
                	// expander while it runs.
                	expander = new Playlist.PlaylistExpander( currentPlaylist.id,
                            currentPlaylist.title );
                	if( expander != null ) {
                		String[] filesTextArray = resources.getStringArray( filesResId );
                		String[] titlesTextArray = resources.getStringArray( titlesResId );
                		String[] descriptionsTextArray = resources.getStringArray( descriptionsResId );
                		String[] trackTypesTextArray = resources.getStringArray( trackTypesResId );
                		// The source, cover and folder data are copied so the expanded playlist
                		// keeps those of the current one.
                		expander.ownerClassName = currentPlaylist.ownerClassName;
                		expander.sourceUrl = currentPlaylist.sourceUrl;
                		expander.coverUrl = currentPlaylist.coverUrl;
                		expander.folderName = currentPlaylist.folderName;
                		expander.folderPath = currentPlaylist.folderPath;
                		playlist = expander.expand( filesTextArray, titlesTextArray, descriptionsTextArray, trackTypesTextArray ).build();
                 	}
                }

               // Handle a cancellation during the expansion
                if( expander != null && expander.isCancelled() ) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING );
                	broadcastError( null, playlistId );
                	return;
                }
                
                // Broadcast that expansion of the current operation just completed.
                if( playlist != null ) {
                    setStatus(PlaylistStatus.EXPANDED );
                    // Pass the playlist that was expanded to the AudioService.
                    AudioService.onPlaylistExpanded( playlist );
                }
                else { 
                    setStatus(PlaylistStatus.ERROR_EXPANDING );
                	broadcastError( null, playlistId );
                	return;
                }
                
                if( playlist != null ) {
                	Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_EXPANDED );
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Class-qualified to reach the static field, because the local currentPlaylist
                    // shadows it.
                    Audioplayer_1604642511_bab256d5b6_PlaylistManager.currentPlaylist = playlist;
                    intent2.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                    broadcastManager.sendBroadcast(intent2);
                }

                // Now refreshed, save.
                if( saveAfterExpanding) {
                    // This saves the expanded playlist, not the one that existed before the
                    // expansion.
                    savePlaylist( playlist, filename );
                }
            } 
            else if( ACTION_SAVE.equals(action) ) {
            	setStatus(PlaylistStatus.SAVING );
            	// The static field is read once, so a concurrent setCurrentPlaylist does not
            	// change which playlist this request saves.
            	final Playlist playlist = currentPlaylist;
            	savePlaylist( playlist, intent.getStringExtra(EXTRA_FILENAME) );
            	
            }
            else if( ACTION_CANCEL.equals( action )) {
            	// Nothing to do here; the cancel flag is set in onStartCommand.
            }
        }
    }
    
    /**
     * Request to cancel pending operations.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startid ) {
        if( intent != null ) {
            final String action = intent.getAction();
            if( ACTION_CANCEL.equals( action ) ) {
            	// onStartCommand runs on the main thread before the intent is queued, so the flag
            	// is raised while the worker is still busy with an earlier request.
            	cancelled = true;
            	
            	// Interrupting current operations
            	if( playlistFile != null ) 
            		playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            	if( expander != null ) 
            		expander.cancel();
                // stopSelf() without a start ID stops the service even if other intents are
                // queued, and onDestroy then runs.
                stopSelf();
            }
        }
    	
        // super still queues the intent, so ACTION_CANCEL also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand( intent, flags, startid );
    }
    
    
}
