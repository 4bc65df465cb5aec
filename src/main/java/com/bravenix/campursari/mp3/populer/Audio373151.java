/*
 * Shows a list of audio tracks with a player bar, and drives playback through a bound AudioService
 * and track storage through a bound AudioCacheService. onCreate either asks
 * Audio373151_PlaylistManager to load or expand the playlist, or builds it straight from resource
 * arrays. Manager results come back as local broadcasts to PlaylistManagerReceiver, which installs
 * the playlist in the RecyclerView adapter and syncs it into the service. The service reports
 * playback state through local broadcasts to AudioServiceReceiver, which updates the seek bar,
 * time labels, title and play/pause buttons. onStart binds the service and registers the
 * receivers; onStop saves the playlist, unbinds and unregisters them. Shuffle and repeat modes are
 * kept in SharedPreferences and pushed to both the activity's playlist and the service's.
 */
package com.bravenix.campursari.mp3.populer;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so row taps and long-presses come back into this activity with a track
 * index.
 */
public class Audio373151 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	//
	// Internal use constants
	// 
	private static final String MANAGER_FILENAME = "Audio373151_playlist.json";
	
	private static boolean firstRun = true;
	
	/** Are we in a configuration-change? */
	private boolean retainedForConfigChange;
	
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();
	
	//
	// Constants for the context menu items
	//
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each context menu entry uses one of these as its group id and the track index as its item
	 * id, so onContextItemSelected switches on the group to pick the action and reads the id to
	 * find the track.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/**
	 * These values go through the same group-id switch in onContextItemSelected, with the item id
	 * again carrying the track index.
	 */
	private static final int MENU_ITEM_DOWNLOAD = 11;
	private static final int MENU_ITEM_DOWNLOAD_ONLY = 12;
	private static final int MENU_ITEM_CANCEL = 13;
	private static final int MENU_ITEM_PLAY = 14;
	private static final int MENU_ITEM_JUMP_TO = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_CLEAR = 18;
	private static final int MENU_ITEM_DELETE = 19;
	   
	//
	// Player receivers; these broadcasts are how player state is conveyed (back) to the UI
	//
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and sets the field back to null, so a null field means "not registered".
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	
	/** Whether the track list can be expanded into a playlist by the playlist manager */
	private boolean playlistExpandable;
	
	/** A list of all the tracks available */
	private Playlist playlist;
	
	/**
	 * onStop cancels this task when it is non-null and drops the reference, which stops its
	 * per-track loop at the next isCancelled check.
	 */
	private Audio373151.CacheSyncTask cacheSyncTask;
	
	/**
	 * -1 means not looked up yet; onCreate fills it from AppInfo.getAppNameResId, and the share
	 * paths use it to get the app name when no track text is available.
	 */
	int iconResId = -1;  
	
	//
	// Refresh
	//
	/** Should the first track be played once the playlist is ready? */
	private boolean needsReload;
	/** The menu item associated with the refresh action */
	private MenuItem refreshMenuItem;
	/** Should we be showing a progress icon in the app bar? */
	private boolean progressPending;
	/** Does this activity need to have a refresh action? */
	private boolean needRefreshAction;
	
	//
	// Media player
	//
	/** The index of the track to auto-play after loading */
	private int autoPlayTrack = -1;
	
	/** Are we bound to the playback service? */
	private boolean serviceBound = false;
	/** Have we asked for a bind to the playback service? */
	private boolean bindPending = false;
	/** Are we bound to the cache service? */
	private boolean cacheBound = false;

	/** The audio service, which does the actual playback */
	private AudioService audioService;
	/** The audio cache service, which handles storage */
	private AudioCacheService cacheService;
	/** A pending request for storage permissions */
	private int pendingPermissionRequest = -1;
	/** The index for which a request is pending */
	private int pendingPermissionIndex = -1;
	
	/**
	 * Re-read from PodcastPreferences on every onStart, so a change made elsewhere takes effect
	 * the next time the activity becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	//
	// Track info
	//
	/** Are we showing a track info dialog? */
	boolean showingTrackInfo;
	/** The track info dialog's content view */
	private View trackInfoView;
	
	/**
	 * Saved to the instance-state Bundle and read back in onCreate, together with the other
	 * track-info fields, so an open track-info dialog keeps its text and scroll offset across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; onSaveInstanceState stores it, and a non-null value on
	 * recreation tells onCreate to load the saved playlist whatever its age.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed, and cleared by showTrackInfo and clearTrackInfoTask.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared against a live-stream link by isNewBadHtml; a link equal to it skips the stream
	 * lookup and shows empty stream info. Declared volatile so a write from any thread is seen by
	 * the others.
	 */
	volatile String lastBadHtml;

	//
	// Player UI
	//
	private SeekBar seekBar;
	/**
	 * The view fields are looked up lazily by the setters below; onStop nulls trackTitleView and
	 * seekBar so they are found again against the current content view.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * One Toast reused by showToast for every mode-change message.
	 */
	private Toast toast = null;
	
	/** Is the current time text to be shown on the next blink? */
	private boolean timeBlinkVisible = false;
	/**
	 * The last text handed to setTrackTitle, kept even when the title view is missing; other code
	 * compares it with the no_track string to decide whether a title may be overwritten or
	 * cleared.
	 */
	private String statusText;
	
	/** A periodic task for keeping the timeline updated */
	private Runnable progressUpdater;
	/** A periodic task for making progress text blink */
	private BlinkTimer timeBlinker;

	//
	// Playlist UI
	/** The list view which holds all the track rows */
	protected RecyclerView recyclerView;
	/**
	 * Used both to restore the list's top row after the adapter is set and to read the first fully
	 * visible row when saving.
	 */
	protected LinearLayoutManager layoutManager;
	
	//
	// Styling
	//
	private boolean ringtoneEnabled = true;
	/**
	 * The ringtone, notification, alarm and share flags gate both which context menu entries are
	 * added and whether the chosen entry acts.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Set from the toolbar swatch when it is not -1 and painted onto the player controls'
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Starting tints; applyTheme always overwrites toolbarIconColor and overwrites accentColor
	 * when a colour is given or the toolbar overlay theme is found.
	 */
	private int accentColor = -536870913;
	private int toolbarIconColor = -536870913;
	
	//
	// Handlers
	//
	private final Handler handler;
	
	/** The display's initial rotation */
	private int displayRotation = -1;

	/**
	 * Binds the playback service; every bind in this class, from onStart or playTrackAt, reports
	 * back here.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service) {
			// The binder carries a reference to the service rather than the service itself;
			// audioService is null-checked below before use.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			// refreshControls runs right after binding so the player bar reflects whatever the
			// service is already doing, including a track started while the activity was away.
			serviceBound = true;
			
			// Update any controls affected by the playing track
			refreshControls();
			// A paused service sends no new state broadcast on bind, so the blink has to be
			// started here to show the paused state.
			if (audioService != null && isPlayingPlaylist()) {
				AudioService.PlaybackState playerState = audioService.getState();
				if (playerState == AudioService.PlaybackState.Paused) {
					// If we're currently paused make sure the blinker's running
					if (timeBlinker != null)
						timeBlinker.start();
				}
			}
			
			// Sync up the service and the activity
			if (Audio373151.this.playlist != null && audioService != null) {
				// Get the current playlist from the audioService
				Playlist playlist = audioService.getPlaylist();
				// Three cases: the service has no playlist, or an empty one, and takes ours; the
				// service plays the same playlist, and the activity adopts the service's copy so
				// both work on one object; or it plays some other playlist, which is left alone.
				if (playlist == null || playlist.size() == 0) {
					// The audio service doesn't currently have a usable playlist, so give it ours
					audioService.setPlaylist(Audio373151.this.playlist);
					// A start position of 0 and no resume are set whenever the activity hands or
					// confirms a playlist, so the next play starts the track from its beginning.
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (Audio373151.this.playlist.isSameAs(playlist)) {
					// Use the service's copy of the playlist
					Audio373151.this.playlist = playlist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					// Show the service's playlist in the list
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(playlist);
				}
				
				// If we're supposed autoplay, do it now
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsReload = false;
				} else if (needsReload) {
					playTrackAt(0);
					needsReload = false;
				}
			}
			
			// In any case, update the shortcuts
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
	
		@Override
		public final void onServiceDisconnected (ComponentName className) {
			// Only the flag is cleared; the audioService reference stays, so later calls still
			// reach the old object until onDestroy nulls it.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected (ComponentName className, IBinder service) {
			// Binds the cache service; the cache service is reached through the same ServiceBinder
			// reference scheme as the player.
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// Selects the cache file first and only then starts the merge, so the merge runs
			// against the newly selected file.
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.startMergeAndDelete("Audio373151_cache.dat");
		}
	
		@Override
		public final void onServiceDisconnected (ComponentName className) {
			cacheBound = false;
			
			// The callback holder is dropped with the connection so nothing keeps using it after
			// the cache service goes away.
			cacheCallback = null;
		}
	};

	private AdHolder cacheCallback;

	/**
	 * Reconciles the cache service's records for each playlist track with the files on disk and,
	 * when the player is bound, with what is playing. The activity field must be set before
	 * execute, since doInBackground reads everything through it. The Boolean result says whether
	 * any record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
		Audio373151 activity;

		@Override
		protected final Object doInBackground (Void... unusedArgs) {
			// dirty is returned boxed as the Object result; with no playlist or no cache service
			// the task reports no change.
			boolean dirty = false;
			if (activity.playlist == null || activity.cacheService == null)
				return dirty;
			
			// Storage and download-permission state are read once per run, not once per track.
			boolean storagePresent = NetworkState.isStorageAvailable();
			boolean onWifi = NetworkState.isDownloadAllowed();
			
			if (activity.audioService != null) {
				// We have an audioservice as well, so we can coordinate with it and get the
				// active state
				boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
				for (int index = 0, nTracks = activity.playlist.size(); index < nTracks; index++) {
					// Checked on every track so that onStop's cancel ends the scan before the next
					// item.
					if (isCancelled()) {
						break;
					}
					
					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String itemLink = item.uri;
						boolean current = item.isSameAs(playingItem);
						
						if (activity.cacheService.containsItem(itemLink)) {
							CacheItem cacheItem = activity.cacheService.getItem(itemLink);
							// Example: a record flagged cached whose file was deleted gets its
							// flag cleared; a record in DOWNLOADED state without the flag gets the
							// flag if the file exists, and is reset to NONE if it does not. Both
							// cases mark the list dirty.
							if (cacheItem.cached) {
								// If the media file is gone, clear the item flag
								if (!(storagePresent && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(itemLink, false);
									dirty = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Flag the item if its media file exists, otherwise reset its status
								if (storagePresent && activity.isCachedFilePresent(cacheItem.fileName))
									activity.cacheService.setItemFlag(itemLink, true);
								else
									activity.cacheService.setItemStatus(itemLink, CacheItem.CacheState.NONE);
								
								dirty = true;
							}
							
							CacheItem.CacheState syncStatus = cacheItem.state;
							// Queued downloads start only when NetworkState allows downloads, and
							// never for live streams or items that cannot be downloaded.
							if (onWifi && syncStatus == CacheItem.CacheState.QUEUED) {
								// Start queued downloads
								if (item.isDownloadable() && !item.type.isLiveStream()) { 
									activity.cacheService.downloadItem(item.uri);
								}
							}
							else if ((syncStatus == CacheItem.CacheState.PLAYING || syncStatus == CacheItem.CacheState.STREAMING) && (!playing || !current)) {
								// The item isn't what's playing anymore, so mark it stopped
								activity.cacheService.setItemStatus(itemLink, CacheItem.CacheState.STOPPED);
								dirty = true;
							}
						}
						
						// Only the current item of the playing playlist gets its status rewritten
						// from the service's live state below.
						if (!playing || !current)
							continue;

						// If the audio service is currently playing, update the cache status to
						// reflect the type of playback
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming())
								activity.cacheService.setItemStatus(itemLink, CacheItem.CacheState.STREAMING);
							else
								activity.cacheService.setItemStatus(itemLink, CacheItem.CacheState.PLAYING);
							dirty = true;
						}
						// If the audio service is paused, set the cache status
						else if (activity.audioService.isPaused()) {
							activity.cacheService.setItemStatus(itemLink, CacheItem.CacheState.PAUSED);
							dirty = true;
						}
					}
				}
			} else {
				// No audio service, so only check the cached files
				for (int index = 0, nTracks = activity.playlist.size(); index < nTracks; index++) {
					if (isCancelled())
						break;
						
					AudioItem item = activity.playlist.getItem(index);
					if (item == null)
						continue;
					
					String itemLink = item.uri;
					if (activity.cacheService.containsItem(itemLink)) {
						CacheItem cacheItem = activity.cacheService.getItem(itemLink);
						if (cacheItem.cached) {
							// A cached record whose file is present needs no change, so it skips
							// the dirty mark.
							if (storagePresent && activity.isCachedFilePresent(cacheItem.fileName))
								continue;
							activity.cacheService.setItemFlag(itemLink, false);
						} else {
							// Uncached records in any state other than DOWNLOADED are left
							// untouched.
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							if (storagePresent && activity.isCachedFilePresent(cacheItem.fileName))
								activity.cacheService.setItemFlag(itemLink, true);
							else
								activity.cacheService.setItemStatus(itemLink, CacheItem.CacheState.NONE);
						}
						dirty = true;
					}
				}
			}
			
			return dirty;
		}

		@Override
		protected final void onPostExecute (Object result) {
			// A cancelled task skips the redraw; otherwise one changed record is enough to redraw
			// the whole list, since individual rows are not tracked.
			boolean dirty = (Boolean)result;
			if (isCancelled())
				return;
			if (dirty && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled () {}
	}

	/**
	 * Builds the seek-bar updater that the constructor stores in progressUpdater. Each run copies
	 * the service position into the bar and time label, and reposts itself a second later only
	 * while the service is playing, so it stops on its own after a pause or stop.
	 */
	private final Runnable progressUpdater() {
		return new Runnable() {
            @Override
            public final void run() {
            	if (audioService == null)
            		return;
            	
            	if (seekBar == null)
            		return;
            	
				int position = audioService.getCurrentPosition();
				// -1 means the service has no position; the label then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				// As long as the playback is active the progress timer should keep updating the seekbar
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
            }
        };
    }

    /**
     * Builds the blink tick used while paused. Each run applies timeBlinkVisible and then flips
     * it, so the time view alternates on every tick while the BlinkTimer runs.
     */
    private final Runnable timeBlinkTick() {
        return new Runnable() {
            @Override
            public final void run() {
                // Flip the visibility of the current time
            	if (currentTimeView != null) {
	                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
	                timeBlinkVisible = !timeBlinkVisible;
            	}
            }
        };
    }

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Get the shuffle mode to use.  The order of precedence is:
	 * <ul>
	 * <li>SharedPreferences</li>
	 * <li>the active playlist
	 * <li>the audio service
	 * <li>the hard-coded default
	 * </ul>
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// With a preferences object present, loadShufflePref yields a mode even when nothing is
		// stored (SEQUENTIAL), so the playlist, service and default branches apply only when it
		// returns null.
		Playlist.ShuffleMode playlistMode = loadShufflePref();
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.shuffleMode;
			else if (audioService != null)
				playlistMode = audioService.getShuffleMode();
			else
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return playlistMode;
	}
	
	/**
	 * Get the repeat mode to use.  The order of precedence is:
	 * <ul>
	 * <li>SharedPreferences</li>
	 * <li>the active playlist
	 * <li>the audio service
	 * <li>the hard-coded default
	 * </ul>
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// As with shuffle: a stored or default repeat mode comes back whenever preferences exist,
		// and the later branches apply only to a null result.
		Playlist.RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		
		return repeatMode;
	}

    /** The preference name for the shuffle preference. */
    private static final String PREF_SHUFFLE = "PLAYLIST_MODE";

    /** The preference name for the repeat preference. */
    private static final String PREF_REPEAT = "REPEAT_MODE";
    
    /**
     * These three keys live in the activity's own preferences from getPreferences, not in the
     * named file from getPrefs that holds the shuffle and repeat modes.
     */
    private static final String PREF_LIST_TOP = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    
	private SharedPreferences getPrefs() {
		// One named, private preferences file for the shuffle and repeat modes, read by the load
		// methods and written by the setters.
		return getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the repeat mode from {@link #PREF_REPEAT} from the application's {@link SharedPreferences}.
	 * 
	 * @return A {@link Playlist.RepeatMode} or <code>null</code> if the
	 *             preferences aren't available.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// RepeatMode constant.
			String value = prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(value);
		}
		
		return null;
	}
	
	/**
	 * Reads the playlist mode from {@link #PREF_SHUFFLE} from the application's {@link SharedPreferences}.
	 * 
	 * @return A {@link Playlist.ShuffleMode} or <code>null</code> if the
	 *             preferences aren't available.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// ShuffleMode constant.
			String value = prefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(value);
		}
		
		return null;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio373151_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource, not from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none. The answer gates both the ringtone menu entry and setAsRingtone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		// True only for the MEDIA_MOUNTED state, so a read-only mount counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private boolean isCachedFilePresent(String fileName) {
		// Needs a bound cache service and a non-empty name; the file is checked at the path the
		// cache service builds for that name.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
	}
	
	private void restoreScrollPosition() {
		// Falls back to row 0 when nothing is saved, and does nothing until the layout manager
		// exists.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstVisiblePosition = prefs.getInt(PREF_LIST_TOP, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisiblePosition);
		}
	}
    
	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION, from an empty list or a list with no fully visible row, is stored as 0
			// so the restore always gets a valid row.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
				firstVisible = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor preferencesEditor = prefs.edit();
				if (preferencesEditor != null) {
					preferencesEditor.putInt(PREF_LIST_TOP, firstVisible);
					if (playlist != null) {
						// The player state and current index are stored next to the scroll row,
						// keyed by the constants above.
						preferencesEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						preferencesEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					preferencesEditor.commit();
				}
			}
		}
	}
	
	/**
	 * If the refresh menu item does not exist yet, progressPending stays true; onCreateOptionsMenu
	 * starts the spinner once the item exists, and the flag also survives recreation through the
	 * Bundle.
	 */
	private void showRefreshProgress() {
		progressPending = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
	}
	
	private void hideRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Clearing the flag as well stops a later menu creation from starting a spinner after the
		// work has finished.
		progressPending = false;
	}
    
	private boolean isPlayingPlaylist() {
		// The gate used throughout: the service's broadcasts and controls apply to this screen
		// only while it plays a playlist that isSameAs ours.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Receives the service's local broadcasts and maps them onto the player bar; they are ignored
	 * whenever the service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			// We only handle the broadcasts when the playlist is the one being played
			if (!isPlayingPlaylist())
				return;

			if ("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.STATE");
				intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and must name a PlaybackState constant; valueOf
				// throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
				switch (state) {
				case Preparing:
					// Preparing shows the pause button at once, stops any pause blink and rewinds
					// the bar to 0:00 before the new track has a position.
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					// Update the play/pause UI to reflect the state change
					updatePlayPauseButtons(true);
					// Don't blink the title anymore
					stopTimeBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// onStop nulls seekBar, so a Stopped broadcast that arrives after a restart
					// looks the bar up again.
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					// Don't blink the title anymore
					stopTimeBlink();
					// A stop clears the title unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					// refreshControls reads duration and position and restarts the one-second
					// updater, which a Playing state needs.
					refreshControls();
					// Update the play/pause UI to reflect the state change
					updatePlayPauseButtons(true);
					// Don't blink the title anymore
					stopTimeBlink();
					break;
				case Paused:
					// Update the play/pause UI to reflect the state change
					updatePlayPauseButtons(false);
					// Make the time blink to indicate that the audioService is paused
					if (timeBlinker != null)
						timeBlinker.start();
					break;
				default:
					break;
				}
				// Every state change redraws the list so each row's play state indicator follows
				// the service.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			} else if ("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing, which shows as 0:00.
					int position = intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.NOW_PLAYING_TEXT");
				// Example: an empty text shows no_track; a non-empty text while the service is
				// Stopped and the title is not no_track shows blank; otherwise the text is shown
				// as sent.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			} else if ("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.bravenix.campursari.mp3.populer.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast with no message changes
				// nothing.
				String errorMessage = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else if ("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

	/**
	 * Receives Audio373151_PlaylistManager's load, expand, save and error broadcasts and installs
	 * the resulting playlist in the activity, the adapter and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Keep the service in sync if it has no playlist or plays ours
				boolean audioServicePlaylistSync = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The loaded playlist gets the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The playlist comes back through a static on the manager, not as an intent extra.
				Playlist playlist = Audio373151_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio373151.this.playlist = playlist;
					Audio373151.this.playlist.repeatMode = repeatMode;
					Audio373151.this.playlist.shuffleMode = shuffleMode;
	
					// Update the audio service player
					syncServicePlaylist(Audio373151.this.playlist);
	
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved straight back, carrying the current modes;
					// expanded playlists are not saved here because the expand request already
					// asks the manager to save.
					savePlaylist();
					if (audioServicePlaylistSync) {
						audioService.setPlaylist(Audio373151.this.playlist);
						audioService.startPosition = 0;
					}
					
					refreshControls();
					
					if (audioService != null && isPlayingPlaylist()) {
						AudioService.PlaybackState playerState = audioService.getState();
						if (playerState == AudioService.PlaybackState.Paused) {
							// If we're currently paused make sure the blinker's running
							if (timeBlinker != null)
								timeBlinker.start();
						}
					}
				}
			} else if ("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built from the resources instead;
				// that shows the refresh spinner until PLAYLIST_EXPANDED or ERROR arrives.
				expandPlaylist();
			} else if ("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Keep the service in sync if it has no playlist or plays ours
				boolean audioServicePlaylistSync = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				// The expanded playlist gets the current repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist playlist = Audio373151_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio373151.this.playlist = playlist;
					Audio373151.this.playlist.repeatMode = repeatMode;
					Audio373151.this.playlist.shuffleMode = shuffleMode;
	
					// Update the audio service player
					syncServicePlaylist(Audio373151.this.playlist);
	
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (audioServicePlaylistSync) {
						audioService.setPlaylist(Audio373151.this.playlist);
						audioService.startPosition = 0;
					}
				}
				
				// The spinner is hidden even when no playlist came back.
				hideRefreshProgress();
			} else if ("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING ends the spinner; valueOf throws if the status string is
				// not a PlaylistStatus name.
				String status = intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the service's current track and state.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// Hands a playlist to the service while keeping the service's position. If the service's
		// playlist doesn't match the activity's field and isn't the same as the given one, nothing
		// is handed over. If it is the same list, its current index is carried across; example:
		// the service index is 3 but its item 3 differs from the playing item, so the playing item
		// is looked up by identity, then by uri, and an index of -1 leaves the given playlist's
		// index unchanged.
		if (audioService == null || playlist == null)
			return;
		
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.logState();
			if (!servicePlaylist.matches((Object)this.playlist)) {
				if (!servicePlaylist.isSameAs(playlist))
					return;
				// Sync the playlist index from the service with the activity
				int trackIndex = servicePlaylist.getCurrentIndex();
				// If we don't have a valid track index in the playlist...
				if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
					// ... look the track up using the current item
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						trackIndex = playlist.indexOf(currentItem);
						if (trackIndex == -1) {
							// Fall back to looking it up by link
							trackIndex = playlist.indexOfUri(currentItem.uri);
						}
					} else
						trackIndex = -1;
				}
				// isValidIndex rejects -1 as well as out-of-range values, so a failed lookup never
				// moves the current index.
				if (playlist.isValidIndex(trackIndex))
					playlist.setCurrentIndex(trackIndex);
			}
			// The player state is copied whenever the service had a playlist, so rows can show
			// playback status before any broadcast arrives.
			playlist.playerState = audioService.getState();
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
	}

	/**
	 * Sets the repeat mode in the active Playlist and updates the display to reflect the change.
	 * 
	 * @param mode The new repeat mode.
	 * @param message An optional message to be displayed or null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode goes to the service, the activity's playlist, the icon and the preferences file
		// in turn, so a later getRepeatMode returns it from any source.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);

		// Save it to disk
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREF_REPEAT, mode.name());
				preferencesEditor.commit();
			}
		}
		// The toast appears only for a non-empty message; menu selections pass null and stay
		// silent.
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Chooses the repeat drawable and tint: OFF gets the plain icon in the toolbar icon colour,
	 * ONE_TRACK the repeat-one icon in the accent colour, and ALL_TRACKS the plain icon ending in
	 * the accent colour. Any other mode returns early after tinting. Nothing happens without the
	 * indicator view.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView == null)
			return;
		int color;
		switch (mode) {
		case OFF:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = toolbarIconColor;
			break;
		case ONE_TRACK:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = accentColor;
			break;
		case ALL_TRACKS:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			color = accentColor;
			break;
		default:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Sets the shuffle mode in the active Playlist and updates the display to reflect the change.
	 * 
	 * @param mode The new shuffle mode.
	 * @param message An optional message to be displayed or null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The activity's playlist is reshuffled every time SHUFFLE is chosen.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's playlist is reshuffled only when its order differs from ours, or we
			// have none. When both fields refer to one object the order matches and the list isn't
			// shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}
		updateShuffleIcon(mode);

		// Save it to disk
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor preferencesEditor = prefs.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(PREF_SHUFFLE, mode.name());
				preferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * SEQUENTIAL sets the shuffle drawable and the toolbar icon tint; SHUFFLE keeps whatever
	 * drawable is shown and only switches to the accent tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView == null)
			return;
		int color;
		switch (mode) {
		case SEQUENTIAL:
			shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = toolbarIconColor;
			break;
		case SHUFFLE:
			color = accentColor;
			break;
		default:
			shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when playing is reported and the
	 * service plays this playlist, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPlay = true;
		if (isPlaying && isPlayingPlaylist())
			showPlay = false;
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPlay)
				playButton.setVisibility(View.VISIBLE);
			else
				playButton.setVisibility(View.GONE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPlay)
				pauseButton.setVisibility(View.GONE);
			else
				pauseButton.setVisibility(View.VISIBLE);
		}
	}

	private void stopTimeBlink() {
		// Needs both the timer and the view; the view is forced visible because the blink may have
		// stopped on an invisible tick.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMillis as its age limit.
	 * onCreate passes 0 while track info is on screen, and onCreate and onRestart otherwise pass
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.action.LOAD", null, this, Audio373151_PlaylistManager.class);
   		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373151_playlist.json");
   		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
   		startService(intent);
   	}

	/**
	 * Builds an empty playlist with this screen's id, current modes and owner class, hands it to
	 * the manager through its static, and asks the manager to fill it from the four track resource
	 * arrays and save it. The answer comes back as PLAYLIST_EXPANDED or ERROR, and the spinner
	 * started here is hidden by either.
	 */
	private void expandPlaylist() {
   		Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio373151_PlaylistManager.class);
   		// The modes come from getShuffleMode and getRepeatMode, so the expanded list starts with
   		// the stored preferences.
   		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
   		expander.id = "Audio373151/playlist_8";
   		expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
   		expander.shuffleMode = getShuffleMode();
   		expander.repeatMode = getRepeatMode();
   		expander.ownerClassName = getClass().getName();
   		final Playlist newPlaylist = expander.build();
   		
   		// Hand the playlist to the manager through a static, so it isn't marshalled
   		Audio373151_PlaylistManager.setCurrentPlaylist(newPlaylist);
   		// The resource arrays the manager expands the playlist from
   		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373151_track_files);
   		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373151_track_titles);
   		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373151_track_descriptions);
   		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373151_track_types);
   		// Tell the service which filename it should save the expanded playlist to
   		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373151_playlist.json");
   		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
   		startService(intent);
   		
   		// Show a spinner to indicate activity is happening in the background
   		showRefreshProgress();
   	}

	@Override
	public final void onCreateItemContextMenu (ContextMenu contextMenu, final int index) {
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			// The header falls back to a generic title, and the track-info entry is left out, when
			// the row has no item.
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
		} else
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// Only allow ringtone sets on the phone...
		if (ringtoneEnabled && hasTelephony())
			contextMenu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		// ...although a notification is OK
		if (notificationEnabled)
			contextMenu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			contextMenu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			contextMenu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
   	}

	@Override
	public final void onItemClick(int index) {
		// Play the list clicks, ignoring any that are out-of-bounds
		if (index < 0)
			return;
		
		playTrackAt(index);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public boolean onContextItemSelected (MenuItem mi) {
		// The item id is the track index set by onCreateItemContextMenu; an id of -1 goes to the
		// superclass.
		int index = mi.getItemId();
		if (index == -1)
			return super.onContextItemSelected(mi);
		
		// Set when the selection should be reported to analytics
		boolean trackEvent = false;
		Intent service = null;
		
		switch (mi.getGroupId()) {
		// Opens progress dialog 3; its onPrepareDialog reads pendingItem and starts the lookup, so
		// pendingItem must be set before showDialog.
		case MENU_GROUP_TRACK_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					pendingItem = item;
					showDialog(3);
				}
			}
			break;
		case MENU_GROUP_RINGTONE:
			// Writing system settings is checked first, then storage permission; request codes 1,
			// 2 and 3 stand for ringtone, notification sound and alarm sound throughout the
			// permission flow.
			if (ringtoneEnabled) {
				if (canWriteSettings())
					setAsSoundWithPermission(1, index);
				else
					requestWriteSettingsAndSet(1, index);
			}
			break;
		case MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationEnabled) {
				if (canWriteSettings())
					setAsSoundWithPermission(2, index);
				else
					requestWriteSettingsAndSet(2, index);
			}
			break;
		case MENU_GROUP_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings())
					setAsSoundWithPermission(3, index);
				else
					requestWriteSettingsAndSet(3, index);
			}
			break;
		case MENU_GROUP_SHARE:
			if (shareEnabled) {
				Intent chooserIntent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						// The share text is the item description; when it is empty the app name is
						// wrapped in the listening_to string instead.
						String eventName = describeItem(item);
						if (eventName.length() == 0) {
							String title = AppInfo.getAppName(this, iconResId);
							eventName = getString(R.string.listening_to, title);
						}
						chooserIntent = new Intent(Intent.ACTION_SEND);
						chooserIntent.setType("text/plain");
						chooserIntent.putExtra(Intent.EXTRA_TEXT, eventName);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (chooserIntent != null)
					startActivity(chooserIntent);
			}
			break;
		// Download and play: a PLAY intent for this track and playlist is wrapped in a
		// PendingIntent for the cache service to fire when the download completes. It carries a
		// nested PendingIntent that reloads the saved playlist, so playback can start even if this
		// activity is gone.
		case MENU_ITEM_DOWNLOAD:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item == null || !item.isDownloadable() || item.type.isLiveStream())
					break;
				
				// We'll start playing when the download is complete, so create a custom Intent
				// we can hand back to ourselves
				
				// Generate a request code to uniquify the PendingIntent
				int requestCode = IdGenerator.next();
				// Create an Intent to start the playback service on completion
				final Playlist currentPlaylist = playlist;
				String title = item.title;
				Intent playbackIntent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.PLAY", null, this, AudioService.class);
				playbackIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", index);
				playbackIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null) {
					String playlistKey = currentPlaylist.id;
					playbackIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_ID", playlistKey);
				}
				playbackIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio373151_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					playbackIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TITLE", title);
				
				Intent loadIntent = Audio373151_PlaylistManager.createLoadIntent(this, MANAGER_FILENAME);
				// Wrap the load intent in a pending intent and store it on the playback Intent
				PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
				playbackIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
				
				PendingIntent pendingPlaybackIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
				if (pendingPlaybackIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					break;
				}
				// Download the item
				if (cacheService != null)
					cacheService.startDownload(item.uri, false, true, pendingPlaybackIntent);
				else {
					Intent cacheIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", item.uri);
					cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", true);
					cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT", pendingPlaybackIntent);
					startService(cacheIntent);
				}
				
				trackEvent = true;
			}
			break;
		case MENU_ITEM_DOWNLOAD_ONLY:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item == null || !item.isDownloadable() || item.type.isLiveStream())
					break;
				
				// Download only: with no bound cache service, the intent is started after the
				// switch through the shared service variable.
				if (cacheService != null)
					cacheService.downloadItem(item.uri);
				else {
					Intent cacheIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", item.uri);
					cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", false);
					service = cacheIntent;
				}
			}
			break;
		case MENU_ITEM_CANCEL:
			// Cancelling needs a bound cache service; there is no intent fallback here.
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		case MENU_ITEM_PLAY:
		// Play and jump-to share one action: make the row current and play it.
		case MENU_ITEM_JUMP_TO:
			playTrackAt(index);
			trackEvent = true;
			break;
		case MENU_ITEM_PAUSE:
			// Pause and stop act only on the current track of the playlist the service is playing;
			// other rows do nothing.
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			}
			break;
		case MENU_ITEM_STOP:
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			}
			break;
		case MENU_ITEM_CLEAR:
			if (audioService != null && playlist != null) {
				boolean cleared = false;
				// The current track of the playing playlist is rewound to 0 as well as having its
				// cache priority reset; any other row only has its priority reset, and only with a
				// bound cache service.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					// Reset the track's offset time back to the start
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setItemPriority(playlist.getUri(index), 0);
					cleared = true;
				} else if (cacheService != null) {
					cacheService.setItemPriority(playlist.getUri(index), 0);
					cleared = true;
				}
				if (cleared) {
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
				}
			}
			break;
		case MENU_ITEM_DELETE:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					// Deletion goes to the bound cache service, or as a DELETE intent started
					// after the switch.
					if (cacheService != null)
						cacheService.deleteItem(item.uri);
					else {
						Intent cacheIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", item.uri);
						service = cacheIntent;
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(mi);
		}
		
		// Intents from the branches that do not start their own service are started here in one
		// place.
		if (service != null)
			startService(service);
		if (trackEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		
		// Every handled group reports the selection as consumed, even when its action did nothing.
		return true;
	}

	/**
	 * Checks in order: mounted storage, a playlist, a valid index and item, not a live stream, and
	 * telephony for ringtones. Only then is SetRingtoneService started with the item, the playlist
	 * folder and the RingtoneManager type. Each failure shows its own toast.
	 */
	private void setAsRingtone(int trackIndex, int typeIndex) {
		if (!isExternalStorageMounted()) {
			String toastMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(typeIndex));
			Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex))
				item = playlist.getItem(trackIndex);
			if (item != null) {
				if (item.type.isLiveStream()) {
					String typeName = getSoundTypeName(typeIndex);
					String toastMessage = getString(R.string.unable_to_set_live_stream, typeName);
					Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && typeIndex == RingtoneManager.TYPE_RINGTONE) {
					// If there's no telephony and we're trying to set a ringtone, bail now
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent setIntent = new Intent(Audio373151.this, SetRingtoneService.class);
					setIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_ITEM", item);
					setIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_TYPE", typeIndex);
					startService(setIntent);
				}
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int typeIndex) {
		int resId = 0; 
		switch (typeIndex) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(typeIndex));
		}
		
		return getString(resId);
	}

	/**
	 * Checks <code>android.permission.WRITE_EXTERNAL_STORAGE</code> permission and either starts setting item as
	 * ringtone or requests permission if external storage isn't writable.
	 * 
	 * @param requestCode
	 * @param itemIndex
	 * @see #onRequestPermissionsResult(int, String[], int[])
	 * @see #setAsRingtone(int, int)
	 */
	private void setAsSoundWithPermission(final int requestCode, final int itemIndex) {
		// The request code and row are stored before any dialog or permission request, because the
		// results arrive later in callbacks that only get the request code.
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = itemIndex;
		
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the confirm dialog comes first; OK
			// then requests the permission, while Cancel, back or an outside tap clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick (DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the stored request code at click time, so
							// onRequestPermissionsResult receives 1, 2 or 3 and can map it to a
							// sound type.
							ActivityCompat.requestPermissions(Audio373151.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingPermissionRequest = -1;
							pendingPermissionIndex = -1;
							break;
						}
						}
					}
	            }, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel (DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
	            });
			} else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		} else {
			// The permission is already granted, so the code maps straight to a sound type; any
			// other code only clears the pending state.
			switch (requestCode) {
			case 1:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Shows a dialog requesting the setting-modification permission, and on confirmation starts the activity to have the
	 * user grant the permission.
	 * 
	 * @param requestCode
	 * @param itemIndex
	 * @see #onActivityResult(int, int, Intent)
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int itemIndex) {
		// Explains the need, then opens the system screen where the user grants permission to
		// modify settings for this package; the result returns to onActivityResult under request
		// code 50.
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = itemIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick (DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent permissionsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: uri makes the settings screen open on this app's entry.
					permissionsIntent.setData(Uri.parse("package:com.bravenix.campursari.mp3.populer"));
					startActivityForResult(permissionsIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default: {
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
					break;
				}
				}
			}
	    }, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel (DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
	    });
	}
	
	private boolean canWriteSettings() {
		// Before Android 6.0 (M) writing settings needs no runtime grant, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// The settings screen returns no grant result, so resultCode isn't read and the permission
		// is checked again directly. On success the stored request resumes through the
		// storage-permission step.
		switch (requestCode) {
		case 50:
			// Did we receive permission to write system settings?
			if (canWriteSettings()) {
				// If so then attempt to set the sound, using regular permissions
				if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
					setAsSoundWithPermission(pendingPermissionRequest, pendingPermissionIndex);
			} else {
				// If not, clear the pending requests
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The ad banner is loaded into the content ad layout again whenever a delayed ad load is
		// signalled.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 call setAsRingtone with the row stored before the request, and only when
		// the first grant result is PERMISSION_GRANTED. Other codes go to the superclass, and the
		// pending state is cleared in every case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			// Call through to overridden method
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		// Clear state now that we're done
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}
	
	/**
	 * Refreshes the content of the {@link RecyclerView} after changes have been made to the playlist.  If no adapter has been
	 * created yet, a {@link PlaylistAdapter} is created for the playlist; otherwise the adapter's playlist is replaced.
	 */
	private void refreshAdapter() {
		// After installing the playlist, an autoplay index or needsReload starts playback only if
		// the service is stopped, or is paused on another playlist; && binds tighter than ||.
		// Example: stopped plays; paused on this playlist does not; playing does not. Both
		// requests are cleared afterwards, and with neither set the method returns early.
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373151));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// The scroll position is restored every time the adapter's playlist is set or replaced, so
		// a reload keeps the list where it was.
		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			if (this.autoPlayTrack >= 0) {
				if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (this.needsReload) {
				if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
					playTrackAt(0);
			} else
				return;
			needsReload = false;
		}
	}
	
	private void savePlaylist() {
		// The playlist goes to the manager through its static before the SAVE intent is started,
		// so the manager finds it when it handles the intent.
		Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.action.SAVE", null, this, Audio373151_PlaylistManager.class);
		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373151_playlist.json");
		Audio373151_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Tells the service to start playing the media associated with the track at the given index.  If no adapter item
	 * exists at the index or the service isn't available, this only updates the playlist's current index.
	 * 
	 * @param trackIndex the index of the track to play
	 */
	private void playTrackAt(int trackIndex) {
		// The playlist's current index moves even when nothing plays, for example when the adapter
		// has no item there or the service isn't bound yet.
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			AudioItem item = (AudioItem)adapter.getItem(trackIndex);
			if (item != null && audioService != null) {
				// The service is given the playlist first, so TRACK_INDEX in the play intent
				// indexes into this list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio373151.this, audioService.getClass());
				playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Nulling the title view makes refreshControls reset the title from the service on
				// its next run.
				trackTitleView = null;
				if (!serviceBound) {
					// We still haven't bound to the service, so start a binding
					bindPending = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					// If we already have a binding to the service, update the controls now.  Otherwise, let the connection
					// call back update the controls when it's eventually established.
					refreshControls();
				}
			}
		}
	}
	
	private void refreshControls() {
		// Looked up again on every call, because onStop clears the field and the content view may
		// have been recreated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Without a bound service playing this playlist, the bar is disabled and reset to 0:00
			// with the no_track title.
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					// The bar's max is the track duration, so positions from the service and from
					// user drags are both in the same units.
					seekBar.setMax(duration);
					// The title is replaced only when it was never set, shows no_track or its view
					// was dropped, so error or status text set by broadcasts is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");
					// If we're already playing then keep updating the elapsed time
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else
					seekBar.setProgress(0);
				
				// A new listener is set on every refresh; it replaces the previous one rather than
				// adding to it.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch (SeekBar seekBar) {
					}
		
					@Override
					public void onStopTrackingTouch (SeekBar seekBar) {
					}
		
					@Override
					public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek; progress set from code reports fromUser false and
						// is ignored. The service seeks only while it plays this playlist, but the
						// label follows the drag either way.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}
				});
				
				// Button state follows the service's playing flag, with the same playlist gate
				// inside updatePlayPauseButtons.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Each setter finds its view on first use and silently does nothing when the layout lacks it.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is recorded before the view lookup, so it holds the intended title even
		// without a view.
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity () {
		return false;
	}

	@Override
	protected void onUserLeaveHint () {}

	/**
	 * Creates the handler and the periodic UI tasks.
	 */
	public Audio373151 () {
		// The Handler binds to the Looper of the thread creating the activity, so posted
		// track-info work runs on the UI thread.
		super();
		
		handler = new Handler();
		
		// These are the methods that get called to update our media player UI. 
		// The service class performs the playback itself.
		progressUpdater = progressUpdater();
		timeBlinker = new BlinkTimer(timeBlinkTick());
	}

	@Override
	protected void setContentView () {
		// Every instance uses the shared audio_main layout; the player controls are inflated into
		// it in onCreate.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All three receivers are registered with this local manager, so they only see broadcasts
		// sent inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio373151_activity_title);
		
		int layoutId = R.layout.music_controls;
		// The stub gets the music_controls layout, and NO_ID keeps the inflated root's own id
		// instead of giving it the stub's.
		ViewStub playerControlsContainer = (ViewStub)findViewById(R.id.music_controls);
		if (playerControlsContainer != null) {
			playerControlsContainer.setLayoutResource(layoutId);
			playerControlsContainer.setInflatedId(View.NO_ID);
			View playerControlsView = playerControlsContainer.inflate();
			if (playerControlsView == null)
				playerControlsContainer.setVisibility(View.GONE);
		}
		
		// Play, pause, previous, next, shuffle and repeat all go to onClick, which switches on the
		// view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null)
			shuffleModeButton.setOnClickListener(this);
		ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatModeButton != null)
			repeatModeButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the list skip relayout when only item content changes.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (iconResId == -1)
			iconResId = AppInfo.getAppNameResId(this);
		
		boolean wasShowingTrackInfo = false;
		// Are we re-creating the activity from a prior lifecycle?
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a track-info lookup was in progress when the activity was
			// destroyed.
			wasShowingTrackInfo = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent getIntent = getIntent();
		// The autoplay request is read only on a fresh launch, so a rotation does not start
		// playback again.
		if (getIntent != null && savedInstanceState == null) {
			autoPlayTrack = getIntent.getIntExtra("AutoPlayTrack", -1);
			getIntent.getBooleanExtra("fromNotification", false);
		}
		needsReload = false;
		
		// If the manager is not already loading, an expandable playlist is loaded from its saved
		// file and a fixed one is built from the resource arrays right here. If the manager is
		// loading, its broadcast delivers the playlist later, and the flags are only computed on a
		// fresh launch because a recreation restores them from the Bundle.
		if (!Audio373151_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio373151_track_types, R.array.Audio373151_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist from disk
				long maximumPlaylistAge;
				if (showingTrackInfo || wasShowingTrackInfo)
					// Track info is being shown, so load the saved playlist regardless of its age
					maximumPlaylistAge = 0L;
				else
					// Accept a saved playlist up to a day old
					maximumPlaylistAge = 24L * 60L * 60L * 1000L;
				// Request a reload from the playlist manager
				loadPlaylistIfStale(maximumPlaylistAge);
			} else {
				// Build the playlist directly from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio373151/playlist_8";
				// fromResources returns the expander, which is reassigned before the remaining
				// fields are set.
				expander = expander.fromResources(this, R.array.Audio373151_track_files, R.array.Audio373151_track_titles, R.array.Audio373151_track_descriptions, R.array.Audio373151_track_types);
				expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio373151_track_types, R.array.Audio373151_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio373151_PlaylistManager.isExpanding(this)) {
				// A running expansion shows the spinner again after recreation, or sets it pending
				// until the menu exists.
				showRefreshProgress();
			}
		}
		
		// Set the hardware buttons to control the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		WindowManager windowMgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The rotation is recorded only when a default display is available; -1 stays otherwise.
		Display display = windowMgr.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 asks applyTheme to take the accent from the toolbar overlay theme.
		applyTheme(-1);
	}
	
	/**
	 * With -1 the accent comes from the toolbar overlay theme's primary colour, if the theme
	 * attribute is set; any other value is used as the accent directly. The toolbar icon colour
	 * starts as the accent and is replaced by the overlay theme's secondary colour when the theme
	 * exists. Player buttons and time and title texts take the accent, and the shuffle and repeat
	 * indicators take the icon colour.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int overlayThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (overlayThemeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, overlayThemeId));
				accentColor = color;
			}
		} else
			accentColor = color;
		toolbarIconColor = accentColor;
		int overlayThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (overlayThemeId != 0)
			toolbarIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, overlayThemeId), accentColor);
		
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(accentColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(accentColor);
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(accentColor);
	}

	@Override
	protected void onToolbarSwatchReady(int inArgbColor, int inAccentColor) {
		// -1 means no swatch colour, so the controls keep their background; the accent is applied
		// either way.
		if (inArgbColor != -1) {
			toolbarColor = inArgbColor;
			LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
			if (playerControls != null)
				playerControls.setBackgroundColor(toolbarColor);
		}
		
		applyTheme(inAccentColor);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Scroll position and player state are saved on every pause, so they are on disk before
		// the activity can be killed.
		saveScrollPosition();
		retainedForConfigChange = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity is about to be recreated for a configuration change; onPause
		// resets it.
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected Dialog onCreateDialog (int id) {
		// Dialog 2 is the track-info dialog and dialog 3 the lookup progress dialog; other ids go
		// to the superclass.
		Dialog dialog = null;
		
		switch (id) {
		case 2: {
			// Show a blank placeholder; it's filled in by onPrepareDialog, which happens each time the dialog is 
			// shown (unlike onCreateDialog which only happens once)
			LayoutInflater inflater = LayoutInflater.from(this);
			// The content view is kept in a field, because onPrepareDialog fills it in each time
			// the dialog is shown.
			trackInfoView =  inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick (DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel (DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

			break;
		}
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel (DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup, clears pendingItem so a
					// recreation does not restart it, and removes dialog 3 so it is built anew
					// next time.
					if (infoTask != null) {
						// Cancel the running task
				    	infoTask.cancel(true);
				    	infoTask = null;
				    	pendingItem = null;
				    	Audio373151.this.removeDialog(3);
					}
				}
		    });
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog (int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 2:
			// This is the track info dialog; bail now if it's not showing
			if (!showingTrackInfo || trackInfoView == null)
				return;
			
			// Title
			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				String title = trackInfoTitle;
				// A null or empty title shows the track_has_no_title text instead.
				if (title == null || title.length() <= 0)
					title = getString(R.string.track_has_no_title);
				titleTextView.setText(title);
			}
			
			// Artist
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View separatorView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each section's heading, separator and text appear together only when its value is
			// non-empty, and are all hidden otherwise; album, year, stream info and description
			// follow the same rule.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (separatorView != null)
					separatorView.setVisibility(View.VISIBLE);
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (separatorView != null)
					separatorView.setVisibility(View.GONE);
				if (artistTextView != null)
					artistTextView.setVisibility(View.GONE);
			}
			
			// Album
			heading = trackInfoView.findViewById(R.id.album_heading);
			separatorView = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (separatorView != null)
					separatorView.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (separatorView != null)
					separatorView.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}
			
			// Year
			heading = trackInfoView.findViewById(R.id.year_heading);
			separatorView = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (separatorView != null)
					separatorView.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (separatorView != null)
					separatorView.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}
			
			// Shoutcast info
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (separatorView != null)
					separatorView.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (separatorView != null)
					separatorView.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}
			
			// Description
			heading = trackInfoView.findViewById(R.id.description_heading);
			separatorView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (separatorView != null)
					separatorView.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after layout, when the description's height
					// is known; it restores the offset saved in onSaveInstanceState.
					final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scroller != null)
						scroller.post(new Runnable() {
							@Override
							public final void run() {
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
				}
			} else {
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (separatorView != null)
					separatorView.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
			break;
		case 3: {
			// Dialog 3 starts one of three lookups for pendingItem: stream info for live streams,
			// file metadata for assets, or an HTML fetch for anything else. The result reaches the
			// activity through callbacks created with it.
			final AudioItem item = pendingItem;
			if (item == null) {
				// With no item to fetch the dialog is removed and the lookup reported as failed;
				// removal is posted so it runs after the show in progress.
				if (handler != null)
					handler.post(new Audio373151TrackInfoErrorToast(this));
				return;
			}
			if (item.type.isLiveStream()) {
				String link = item.uri;
				
				// A link equal to lastBadHtml is not fetched again; empty stream info is shown at
				// once.
				if (isNewBadHtml(link)) {
					pendingItem = item;
					
					StreamInfoTask.LoadCallback callback = new Audio373151StreamInfoCallback(this, item);
					StreamInfoTask streamTask = new StreamInfoTask(callback);
					infoTask = streamTask;
					streamTask.execute(new String[] { link });
				} else
					showTrackInfo(item, ShoutcastInfo.empty());
				return;
			}
			
			pendingItem = item;
			
			TrackInfoCallback callback = new Audio373151TrackInfoCallback(this, item);
			
			if (item.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(callback);
				infoTask = assetTask;
				try {
					String filePath;
					String link = item.uri;
					// Asset paths are relative to the playlist folder when it has one, e.g.
					// folder "a" and link "b.mp3" give "a/b.mp3".
					String folder = playlist != null ? playlist.folder : null;
					if (folder != null && !"".equals(folder))
						filePath = folder + "/" + link;
					else
						filePath = link;
					// openFd throws if the asset is missing or stored compressed; the catch then
					// falls back to the item's own info.
					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
				} catch (IOException exception) {
					exception.printStackTrace();
					// The task and item are cleared before the fallback is posted, so nothing
					// treats the lookup as still running.
					infoTask = null;
					pendingItem = null;
					
					// Fall back to the basic item info
					if (handler != null)
						handler.post(new Audio373151TrackInfoFallback(this, item));
				}
			} else {
				HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
				infoTask = fetchTask;
				fetchTask.execute(new String[] { item.uri });
			}
			break;
		}
		}
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When enabled, share is always shown as an action with its icon; otherwise it is removed
		// from the menu.
		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Add a Refresh action to the action bar
		if (needRefreshAction) {
			// The refresh item is kept only when the playlist can be re-expanded; a spinner
			// requested earlier starts now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Start the progress as soon as the item is ready to render
			if (progressPending)
				showRefreshProgress();
		} else {
			refreshMenuItem = null;
			// Remove the Action bar Refresh button
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// The submenus' checked entries are re-marked from the current modes each time the menu
		// opens, so they match changes made from the toolbar buttons.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles menu events.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_all:
			// The repeat entries act only when a playlist exists, unlike the toolbar repeat
			// button, which works without one.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, so the list returns to the same row when the
			// expanded playlist is installed.
			saveScrollPosition();
			// Populate the list with a fresh get
			expandPlaylist();
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			
			handled = true;
			break;
		case R.id.share: {
			String message = "";
			// Example: the service plays "Song" from a remote uri u, so the message is the
			// listening_to text for "Song" followed by a space and u. With no track, the
			// playlist's current item is described instead, and with nothing at all the app name
			// is used.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					message = getString(R.string.listening_to, title);
				AudioItem playingItem = audioService.getCurrentItem();
				if (playingItem != null && playingItem.isRemote()) {
					if (message.length() > 0)
						message = message + " ";
					message = message + playingItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Describe the current item in the playlist
				message = describeItem(playlist.getCurrentItem());
			}

			if (message.length() == 0) {
				String title = AppInfo.getAppName(this, iconResId);
				message = getString(R.string.listening_to, title);
			}
			
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(intent);
			
			handled = true;
			break;
		}
		}
		
		// Items not handled here, or whose branch did not set handled, are passed to the
		// superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds share text from an item. Example: title "T", album "A", no artist, year "Y" gives "T
	 * (A, Y)", then a space and the uri if the item is remote. With no title the uri alone is
	 * used, and a null item gives an empty string. The result is always passed through the
	 * listening_to string.
	 */
	private String describeItem (AudioItem item) {
		String eventName = "";
		
		if (item != null) {
			String title = item.title;
			boolean haveTitle = title != null && title.length() > 0;
			if (haveTitle) {
				// Only read album, artist and year if we have a valid title
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				if (hasAlbum || hasArtist || hasYear) {
					eventName = title + " (";
					if (hasAlbum) {
						eventName += album;
						if (hasArtist)
							eventName += ", " + artist;
						if (hasYear)
							eventName += ", " + year;
					} else if (hasArtist) {
						eventName += artist;
						if (hasYear)
							eventName += ", " + year;
					} else if (hasYear)
						eventName += year;
					eventName += ")";
				} else
					eventName = title;
				// Append the item link if it can be shared
				if (item.isRemote())
					eventName += (eventName.length() > 0 ? " " : "") + item.uri;
			} else {
				// No name, so let's hope we have a link to go on
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					eventName = item.uri;
			}
		}
		
		return getString(R.string.listening_to, eventName);
	}

	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The item is stored only while a lookup is running; onCreate reads its presence as a sign
		// that one was in progress.
		if (pendingItem != null) {
			// Keep the item whose info is being fetched
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		// Save track info flags
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog's view only while it is showing; otherwise the
		// last stored value is kept and saved with the other fields.
		if (showingTrackInfo && trackInfoView != null) {
			// Keep the scroll position of the track info
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// The refresh flags and the expandable flag travel with the Bundle so a recreation does
		// not recompute them while the manager is busy.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState (Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onRestart () {
		super.onRestart();
		
		// Now that we're back, reload the playlist
		if (playlistExpandable) {
			AdManager.refresh();
			
			PlaylistStatus status = Audio373151_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED) {
				long maximumPlaylistAge = 24L * 60L * 60L * 1000L;
				loadPlaylistIfStale(maximumPlaylistAge);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Re-read each start so a changed player preference applies on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service, starting it if it's not running
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startIntent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The service's filter lists the five actions AudioServiceReceiver handles; the playlist
		// filter lists the five manager actions.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED");
			filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED");
			filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED");
			filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bravenix.campursari.mp3.populer.Audio373151.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// Whenever the content view is (re-)created we need to update the player controls
		refreshControls();
	}

	@Override
	public void onStop () {
		super.onStop();
		
		if (playlistExpandable) {
			// The playlist is saved on stop unless the manager is already saving it.
			if (!Audio373151_PlaylistManager.isSaving(this))
				savePlaylist();
		}
		
		// Cancel the sync task if it's running
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding also covers a pending bind, since bindService was already called for it.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are dropped so the next start looks them up against the current layout.
		trackTitleView = null;
		seekBar = null;
		
		// The spinner is hidden and its pending flag cleared when the screen leaves view.
		hideRefreshProgress();
	}

	@Override
	public void onDestroy() {
		// The lookup task is cancelled and the item cleared so no callback fills a dialog after
		// destruction; the service reference is dropped last.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		timeBlinker.stop();
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		
		switch (v.getId()) {
		case R.id.play:
			// Play hands the service this playlist and asks it to play the current index, or 0
			// without a playlist; a running service receives the new start request like any other.
			if (audioService != null) {
				// Fire up the service; if it was started, nothing will happen
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;
		case R.id.prev:
			// With the service playing this playlist, previous and next go to the service;
			// otherwise only the playlist's current index moves and the list is redrawn, with
			// nothing played.
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				// Skip to the previous track in the playlist
				playlist.previous();
				// Update the list display
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
		case R.id.next:
			if (isPlayingPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				// Skip to the next track in the playlist
				playlist.next(Playlist.AdvanceReason.MANUAL);
				// Update the list display
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
		case R.id.indicator_shuffle:
			// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.indicator_repeat:
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each time.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Fills the track info fields from the item and, if available, the stream's Shoutcast info.
	 */
	private void fillTrackInfo (AudioItem item, ShoutcastInfo info) {
		String shoutcastInfo;
		// Compared by identity with ShoutcastInfo.empty(), so an empty info object from elsewhere
		// still takes the detailed branch.
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// Append the stream's song title, if it has one
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			
			// A non-zero status reads as online; the listener counts and bitrate follow, one per
			// line.
			shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
					getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		
		// Set the rest of the fields
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are blanked here, so their sections are hidden when the dialog is
		// prepared.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo (final AudioItem item, final ShoutcastInfo info) {
		// Clear the async data
		infoTask = null;
		pendingItem = null;
		
		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public final void run () {
					// The progress dialog is removed first, then the fields are filled, the scroll
					// reset and dialog 2 shown; onPrepareDialog reads these fields, so they must
					// be set before showDialog.
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
						
					// Show the dialog
					showingTrackInfo = true;
					showDialog(2);
					
					isNewBadHtml(item.uri);
				}
			});
	}

	/**
	 * Ends a track-info lookup: no task is running any more.
	 */
	void clearTrackInfoTask () {
		infoTask = null;
	}

	/**
	 * No item waits for its track info any more, so a rotation doesn't look it up again.
	 */
	void clearPendingItem () {
		pendingItem = null;
	}

	/**
	 * The newly filled track-info dialog opens at its top.
	 */
	void resetTrackInfoScroll () {
		trackInfoScrollY = 0;
	}

	/**
	 * OK and Cancel share one click listener that tells them apart by the which argument; the
	 * cancel listener covers back and outside taps.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
    		.setPositiveButton(android.R.string.ok, onClickListener)
    		.setNegativeButton(android.R.string.cancel, onClickListener)
    		.setOnCancelListener(onCancelListener)
    		.create()
    		.show();
	}
	
	private boolean isNewBadHtml(String htmlString) {
		// True for a non-null link that differs from lastBadHtml; a null link counts as not new.
		return htmlString != null && !htmlString.equals(lastBadHtml);
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the last one instead of opening
	 * another.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
}
