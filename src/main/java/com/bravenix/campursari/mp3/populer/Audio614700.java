/*
 * Runs one audio playlist screen. It shows the tracks in a list, drives a bound audio playback
 * service through start-service intents, and mirrors that service's state back through local
 * broadcasts. The playlist is built straight from resource arrays, or, when those arrays mark it
 * as expandable, comes from a playlist manager service that loads, expands and saves it in the
 * background and answers with broadcasts. onStart binds the player and registers the receivers,
 * onServiceConnected reconciles this screen's playlist with the one the service already holds, and
 * onStop saves, unbinds and unregisters. Context-menu actions cover an asynchronously fetched
 * track-info dialog, setting a track as a system sound behind two permission steps, sharing, and
 * cache downloads.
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
 * The activity is itself the click listener for the control bar and the item-click and
 * context-menu listener for the list adapter, so every list row and button calls back into this
 * one instance and its shared fields.
 */
public class Audio614700 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
    /**
     * Bundle keys used by onSaveInstanceState and onCreate so the track-info dialog, its scroll
     * offset and the refresh state survive a configuration change; each key must be written and
     * read with the same type.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Holds lastFailedUrl in the saved state, so a stream whose info fetch failed is not retried
     * after the activity is recreated.
     */
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    
    /**
     * The single file name the playlist manager service uses for load, save and expand of this
     * screen's playlist; all three intents must carry the same name or they would act on different
     * files.
     */
    private static final String PLAYLIST_FILENAME = "Audio614700_playlist.json";
    /**
     * Remembers a refresh animation that was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the menu item is available.
     */
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    
	private static final String KEY_STATUS_TEXT = "StatusText";
	
	/**
	 * Ids passed to showDialog, removeDialog and onCreateDialog; 2 is the filled-in track-info
	 * dialog and 3 is the indeterminate progress dialog shown while the info is fetched.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the pending sound assignment, and it must differ from the codes 1 to 3 used for the storage
	 * permission.
	 */
	private static final int PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS = 50;
	
	private int toolbarColor;
	
	/**
	 * Stays -1 until onCreate resolves it, and is then used to look up the app name for the
	 * fallback share text.
	 */
	int themeId = -1;

	/**
	 * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track are waiting
	 * on a permission answer; -1 in both means nothing is pending, and every decline, cancel or
	 * completed request resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	
	private String statusText;
	
	/**
	 * Read from the podcast preferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	
	/**
	 * Reused so a new shuffle or repeat message replaces the text of the one on screen instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	
	/**
	 * Tint for enabled controls and for shuffle or repeat when switched on; applyThemeColor
	 * overwrites it from the toolbar text color or the toolbar theme.
	 */
	private int activeColor = -536870913;

	/**
	 * Tint for shuffle and repeat when switched off; applyThemeColor derives it from the theme's
	 * secondary color, or copies activeColor when the theme attribute is missing.
	 */
	private int inactiveColor = -536870913;
	
	/**
	 * serviceConnected is true only between the connection callbacks, while serviceBindRequested
	 * is set as soon as bindService is called; onStart checks both so a bind still in flight is
	 * not repeated, and onStop clears both after unbinding.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBindRequested = false;
	
	/**
	 * Local broadcasts stay inside this process, and all three receivers below are registered on
	 * this manager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Feature switches that decide which entries onCreateItemContextMenu adds and which actions
	 * onContextItemSelected carries out; shareActionEnabled controls only the toolbar share
	 * action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Tracks the cache service connection and is cleared in its disconnect callback.
	 */
	private boolean cacheBound;
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
	 * while a configuration change is in progress.
	 */
	private boolean retainingConfig;
	
	/**
	 * True when the track resource arrays describe a playlist that the manager service must
	 * expand; it decides whether onCreate loads a file, whether onStop saves one and whether
	 * onRestart refreshes.
	 */
	private boolean playlistExpandable;
	private AdHolder pendingMetadataRequest;
	
	/**
	 * The refresh action item, kept only when refreshNeeded is true so its action view can be
	 * expanded and collapsed as a progress indicator.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean refreshNeeded;
	
	/**
	 * Flipped on every blink tick, so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created on the main thread with the field initializers, so runnables posted to it run on the
	 * UI thread, which dialog work requires.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	
	private AudioService audioService;
	private AudioCacheService cacheService;
	
	private ImageButton pauseButton;
	
	private AudioServiceReceiver audioReceiver;
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * This screen's own playlist; when the service already holds an equal playlist, the field is
	 * switched to the service's instance so both share current index and state.
	 */
	private Playlist playlist;
	
	/**
	 * Inflated in onCreateDialog for the track-info dialog; onSaveInstanceState reads its scroll
	 * view's offset and onPrepareDialog fills its text fields.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset and text sections of the track-info dialog; showTrackInfoDialog fills them,
	 * onPrepareDialog shows them, and they are saved in the bundle so the dialog reopens unchanged
	 * after rotation.
	 */
	int trackInfoScrollY;
	
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoDescription;
	
	/**
	 * True while the filled-in track-info dialog is on screen; cleared by its OK button or by
	 * cancelling.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The track whose info is being fetched; non-null means a fetch is in progress, and it is
	 * parcelled into the saved state so the progress dialog can restart the fetch after
	 * recreation.
	 */
	AudioItem trackInfoItem;
	
	/**
	 * The running fetch, kept so cancelling the progress dialog or destroying the activity can
	 * cancel it.
	 */
	TrackInfoTask trackInfoTask;
	
    protected RecyclerView recyclerView;
	
    protected LinearLayoutManager layoutManager;	
	
	/**
	 * Stream URL whose info fetch last failed; volatile so a write made on another thread is seen
	 * by the UI thread when isDifferentFromLastFailure compares against it.
	 */
	volatile String lastFailedUrl;
	
	/**
	 * View references looked up lazily on first use; onStop and playTrack null some of them, so
	 * each setter finds its view again with findViewById when needed.
	 */
	private ImageButton playButton;
	
	private TextView trackTitleView;
	
	private TextView currentTimeView;
	
	private TextView totalTimeView;
	
	private SeekBar seekBar;
	
	/**
	 * Cancelled and dropped in onStop so its background pass does not outlive the screen.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
	 * cleared once onServiceConnected or refreshPlaylistView has acted on it.
	 */
	private int autoPlayIndex = -1;
	
	/**
	 * Requests playback of the first track once the service and playlist are both ready; onCreate
	 * starts it false and the auto-play paths clear it after use.
	 */
	private boolean autoPlayPending;
	
    private static boolean sFirstRun = true;
    
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentReachabilityChecker parentReachability = new AndromoActivity.ParentReachabilityChecker();
	
	/**
	 * Each tick toggles the current-time label, giving a blinking time while paused; it does
	 * nothing before the label has been looked up.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		public final void run() {
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility(blinkVisible ? TextView.VISIBLE
						: TextView.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
		
	});
	
	/**
	 * Copies the service position into the seek bar and time label, then reposts itself every 1000
	 * ms only while the service reports playing, so the loop ends on its own after pause or stop.
	 * A position of -1 shows as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		public final void run() {
			if ( audioService != null && seekBar != null ) {
				int position = audioService.getCurrentPosition();
				if ( position != -1 ) {
					seekBar.setProgress(position);
					String timeLabel = TimeFormatter.format(position);
					setCurrentTime(timeLabel);					
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if ( audioService.isPlaying() ) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	
	};
	
	/**
	 * Binder callback for the audio service. It stores the service, refreshes the controls and
	 * then settles which playlist the service holds before any auto-play, because playTrack hands
	 * the current playlist to the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The service is taken from the binder's reference and may be null, which is why every
			// later step checks audioService first.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceConnected = true;
			updatePlayerUi();
			if ( audioService != null && isCurrentPlaylistActive() 
					&& audioService.getState() == AudioService.PlaybackState.Paused ) {
				if ( blinkTimer != null ) {
					blinkTimer.start();
				}
			}
			// If the service already has a non-empty playlist equal to ours, this screen adopts
			// the service's instance so list rows show its live index; if the service has none,
			// ours is handed over; a different non-empty playlist in the service is left playing
			// untouched.
			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
					if ( playlist.isSameAs(servicePlaylist) ) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) 
								recyclerView.getAdapter();
						if ( playlistAdapter != null ) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				// An explicit index from the launching intent wins over the pending request for
				// the first track; both are cleared so a later reconnect does not start playback
				// again.
				if ( autoPlayIndex >= 0 ) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if ( autoPlayPending ) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The icons are redrawn after binding because resolveShuffleMode and resolveRepeatMode
			// can fall back to the service's modes when no preference is stored.
			updateShuffleIcon(resolveShuffleMode());
			updateRepeatIcon(resolveRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public final void onServiceDisconnected(ComponentName className) {
			serviceConnected = false;
		}

	};
	
	/**
	 * On connect, switches the cache service to the shared cache file and starts merging this
	 * screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchCacheFile("audio_cache.dat");
			cacheService.startMergeAndDelete("Audio614700_cache.dat");
		}

		// Dropping the pending metadata request ensures nothing later waits on a cache service
		// that is gone.
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingMetadataRequest = null;
		}

	};
	
    /**
     * Reacts to playback broadcasts from the audio service, but returns at once unless this
     * screen's playlist is the one the service is playing, so playback started from another screen
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ( !isCurrentPlaylistActive() ) {
				return;
			}
			if ( "com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED".equals(intentAction) ) {
				String stateExtra = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.STATE");
				intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of a PlaybackState constant, since Enum.valueOf
				// accepts nothing else.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateExtra);
				String textToShow;
				switch ( newState ) {
					// Preparing shows the pause button and resets position to 0:00 while the new
					// track loads.
					case Preparing:
						if ( audioService != null ) {
							textToShow = audioService.getNowPlayingText();
							setTrackTitle(textToShow);
						}
						updatePlayPauseVisibility(true);
						stopTimeBlink();
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// The seek bar field is nulled in onStop, so it is looked up again here
						// before being reset.
						if ( seekBar == null ) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseVisibility(false);
						stopTimeBlink();
						// The title is blanked unless it already shows the no-track text, leaving
						// that message in place.
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseVisibility(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseVisibility(false);
						if ( blinkTimer != null ) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Rows redraw after every state change so the playing, paused or stopped marker in
				// the list follows the service.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if ( listAdapter != null ) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ( "com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED".equals(intentAction) ) {
				if ( seekBar != null ) {
					int seekPosition = intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String timeLabel = TimeFormatter.format(seekPosition);
					setCurrentTime(timeLabel);
				}
			} else if ( "com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction) ) {
				String textToShow = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.NOW_PLAYING_TEXT");
				if ( textToShow == null || textToShow.length() == 0 ) {
					textToShow = getString(R.string.no_track);
				} else if ( audioService != null ) {
					AudioService.PlaybackState newState = audioService.getState();
					if ( newState != null && newState == AudioService.PlaybackState.Stopped ) {
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							textToShow = "";
						}
					}
				}
				setTrackTitle(textToShow);
			} else if ( !"com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED".equals(intentAction)
					&& "com.bravenix.campursari.mp3.populer.broadcast.ERROR".equals(intentAction) ) {
				String textToShow = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.ERROR_MESSAGE");
				if ( textToShow != null ) {
					setTrackTitle(textToShow);
				}
			}
		}
    	
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ( !"com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET".equals(intentAction) ) {
				"com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR".equals(intentAction);
			}
		}

	}
    
    /**
     * Receives results from the playlist manager service: a loaded or expanded playlist replaces
     * this screen's playlist, a missing file triggers expansion from resources, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	
		public void onReceive(Context context, Intent intent) {
    		String intentAction = intent.getAction();
    		if ( "com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction) ) {
    			// The service gets the new playlist only if it has none yet or is playing one
    			// equal to ours; with no bound service this stays false.
    			boolean playlistInUse = false;
    			if ( audioService != null ) {
    				Playlist servicePlaylist = audioService.getPlaylist();
    				if ( servicePlaylist == null || servicePlaylist.isSameAs(playlist) ) {
    					playlistInUse = true;
    				}
    			}
    			// Modes are resolved before the playlist field is replaced, so stored preferences,
    			// not the modes in the loaded file, decide shuffle and repeat.
    			Playlist.RepeatMode repeatMode = resolveRepeatMode();
    			Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
    			Playlist loadedPlaylist = Audio614700_PlaylistManager.getCurrentPlaylist();
    			if ( loadedPlaylist != null ) {
    				playlist = loadedPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
        			alignPlaylistWithService(playlist);
        			refreshPlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    // Writes the playlist back at once with the modes just applied, so the file on
                    // disk matches what is shown.
                    savePlaylistFile();
                    if ( playlistInUse ) {
    	    			audioService.setPlaylist(playlist);
    	    			audioService.startPosition = 0;
                    }
        			updatePlayerUi();
        			if ( audioService != null && isCurrentPlaylistActive() 
        					&& audioService.getState() == AudioService.PlaybackState.Paused ) {
        				if ( blinkTimer != null ) {
        					blinkTimer.start();
        				}
        			}
    			}    			
    		} else if ( "com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction) ) {
    			// No usable saved file, for example one older than the age limit passed to
    			// loadPlaylistFile, so the playlist is rebuilt from the resource arrays.
    			expandPlaylistFromResources();
    		} else if ( "com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction) ) {
    			boolean playlistInUse = false;
    			if ( audioService != null ) {
    				Playlist servicePlaylist = audioService.getPlaylist();
    				if ( servicePlaylist == null || servicePlaylist.isSameAs(playlist) ) {
    					playlistInUse = true;
    				}
    			}
    			Playlist.RepeatMode repeatMode = resolveRepeatMode();
    			Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
    			Playlist loadedPlaylist = Audio614700_PlaylistManager.getCurrentPlaylist();
    			if ( loadedPlaylist != null ) {
    				playlist = loadedPlaylist;
    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
        			alignPlaylistWithService(playlist);
        			refreshPlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
        			if ( playlistInUse ) {
    	    			audioService.setPlaylist(playlist);
    	    			audioService.startPosition = 0;
        			}
    			}
    			stopRefreshAnimation();
    		} else if ( !"com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
    				&& "com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.ERROR".equals(intentAction) ) {
    			String statusExtra = intent.getStringExtra(
    					"com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS");
    			if ( statusExtra != null ) {
    				// The status extra must name a PlaylistStatus constant for valueOf to accept
    				// it.
    				PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
    				switch ( status ) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
    				}
    			}
    		}
    	}
    	
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
		}
    	
    }
	
	private static String getAnalyticsEventName() {
		// Returns audio_event.
		return "Audio".toLowerCase() + "_event";
	}
	
	@Override
	public final void onItemClick(int index) {
		// A negative index, such as a row with no adapter position, is ignored.
		if ( index < 0 ) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Each entry's group id names the action and its item id carries the track index;
		// onContextItemSelected decodes both, so the two must stay in step. Group 6 is track info,
		// 1 ringtone, 2 notification, 3 alarm, 4 share.
		if ( playlist != null && playlist.isValidIndex(index) ) {
			AudioItem audioItem = playlist.getItem(index);
			if ( audioItem != null ) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices that report a phone type.
			if ( ringtoneEnabled && hasPhoneService() ) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationEnabled ) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( alarmEnabled ) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( shareEnabled ) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio614700_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	public String[] getParentClassNamesArray() {
        // Candidate parent screens are read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isParentReachable() {
    	// The static checker is queried with this activity and the material theme name.
    	return parentReachability.isReachable(this, "material");
    }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		// Inflates the main audio layout; the control bar is inflated later from its ViewStub in
		// onCreate.
		setContentView(R.layout.audio_main);
	
	}
	
	@Override
	protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	
	}
	
	@Override
	protected void onUserLeaveHint () {
	
	}
	
	@Override 
	protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
		// -1 means no toolbar color was found, so the bottom bar keeps its layout background; the
		// text color is applied either way.
		if ( toolbarColor != -1 ) {
			this.toolbarColor = toolbarColor;
			LinearLayout bottomToolbar = (LinearLayout) findViewById(R.id.music_controls);
			if ( bottomToolbar != null ) {
				bottomToolbar.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(titleTextColor);
	}
	
	/**
	 * Works out active and inactive tints and applies them to the control bar. A text color of -1
	 * means take the toolbar theme's primary color; the inactive tint is the theme's secondary
	 * color derived from the active one. Shuffle and repeat start inactive here, and their update
	 * methods retint them for the current mode.
	 */
	private void applyThemeColor(int textColor) {
		if ( textColor == -1 ) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this,	
					R.attr.toolbar_theme);
			if ( toolbarThemeId != 0 ) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				activeColor = textColor; 
			}
		} else {
			activeColor = textColor;
		}
		// Without a toolbar theme attribute, the inactive tint simply equals the active one.
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this,	
				R.attr.toolbar_theme);
		if ( toolbarThemeId != 0 ) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), 
					activeColor);
		}
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if ( playIcon != null ) {
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}			
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if ( pauseIcon != null ) {
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}			
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if ( titleText != null ) {
			titleText.setTextColor(activeColor);
		}			
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if ( currentTimeText != null ) {
			currentTimeText.setTextColor(activeColor);
		}			
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if ( prevIcon != null ) {
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}			
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if ( nextIcon != null ) {
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}			
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);			
		if ( shuffleIcon != null ) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}			
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatIcon != null ) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}			
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if ( totalTimeText != null ) {
			totalTimeText.setTextColor(activeColor);
		}			
	}
	
	/**
	 * Sets up the screen in a fixed order: inflate the control bar, wire the buttons and list,
	 * restore saved dialog and refresh state, read the auto-play request, then obtain the
	 * playlist. The playlist is built synchronously from resources, or requested from the manager
	 * service whose answer comes by broadcast after onStart registers the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	broadcastManager = LocalBroadcastManager.getInstance(
    			this);
		setToolbarTitle(R.string.Audio614700_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if ( musicControls != null ) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared on the inflated layout's root instead of replacing it,
			// so later lookups of the bar by that id still work.
			musicControls.setInflatedId(View.NO_ID);
			if ( musicControls.inflate() == null ) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton ibPrev = (ImageButton) findViewById(R.id.prev);
		if ( ibPrev != null ) {
			ibPrev.setOnClickListener(this);
		}
		ImageButton ibNext = (ImageButton) findViewById(R.id.next);
		if ( ibNext != null ) {
			ibNext.setOnClickListener(this);
		}
		ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( ibShuffle != null ) {
			ibShuffle.setOnClickListener(this);
		}
		ImageButton ibRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if ( ibRepeat != null ) {
			ibRepeat.setOnClickListener(this);
		}
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if ( themeId == -1 ) {
    		themeId = AppInfo.getAppNameResId(this);
        }
        // True when the track-info dialog was showing or a fetch was in progress before
        // recreation; it selects the maximum file age passed to loadPlaylistFile below.
        boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
			// A restored item means a fetch was interrupted; when the progress dialog is shown
			// again, onPrepareDialog starts a new fetch for it.
			trackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if ( trackInfoItem != null ) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if ( statusText != null ) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean(KEY_START_PROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(KEY_REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		} else {
			trackInfoPending = false;
		}
		Intent startIntent = getIntent();
		// The auto-play extra is read only on a fresh launch, so rotating the screen does not
		// start the track again.
		if ( startIntent != null && savedInstanceState == null ) {
			autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;	
		// When the manager is idle, this screen starts the work itself; otherwise a load or
		// expansion is already running and its broadcast will deliver the playlist.
		if ( !Audio614700_PlaylistManager.isLoading(this) ) {
			playlistExpandable = 
					Playlist.isExpandable(this, 
									R.array.Audio614700_track_types,
									R.array.Audio614700_track_files);
			// With dialog state being restored, the maximum age is 0 instead of one day.
			if ( playlistExpandable ) {
				refreshNeeded = true;
				// a fresh start accepts a cached playlist up to one day old
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);							
			} else {
				// Non-expandable playlists are built synchronously; the id matches the one
				// expandPlaylistFromResources uses, and the stored modes are applied before build.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio614700/playlist_14";
				expander = expander.fromResources(this, 
						R.array.Audio614700_track_files, 
						R.array.Audio614700_track_titles,
						R.array.Audio614700_track_descriptions,
						R.array.Audio614700_track_types);
				expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = resolveRepeatMode();
				expander.ownerClassName = getClass().getName(); 
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, expandability is recomputed only on a fresh start, since
			// a recreated screen already restored it from the bundle.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, 
								R.array.Audio614700_track_types,
								R.array.Audio614700_track_files);
				refreshNeeded = playlistExpandable;
			}
			if ( Audio614700_PlaylistManager.isExpanding(this) ) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if ( defaultDisplay != null ) {
			lastRotation = defaultDisplay.getRotation();
		}
		// Tints the controls from the theme right away; onToolbarSwatchReady may retint them
		// later.
		applyThemeColor(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With the share action enabled it is pinned to the toolbar with its own icon; otherwise
		// it is removed from the menu.
		if ( shareActionEnabled ) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if ( shareMenuItem != null ) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if ( shareMenuItem != null ) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a refresh started before the menu
		// was built is shown now.
		if ( refreshNeeded ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( startProgressWhenReady ) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater to the base class's three-argument overload after the items have
		// been adjusted.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the submenu entry matching the current modes: any shuffle mode other than SEQUENTIAL
	 * checks the on entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleModeItem != null ) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if ( shuffleModeMenu != null ) {
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				int menuItemId;
				if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
					menuItemId = R.id.shuffle_mode_off;
				} else {
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem menuItem = shuffleModeMenu.findItem(menuItemId);
				if ( menuItem != null ) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if ( repeatModeItem != null ) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if ( repeatModeMenu != null ) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch ( repeatMode ) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = repeatModeMenu.findItem(menuItemId);
				if ( menuItem != null ) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch ( item.getItemId() ) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, 
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding, so refreshPlaylistView can scroll
				// back to it when the new playlist arrives.
				saveListPosition();
				expandPlaylistFromResources();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// Repeat choices are applied only when a playlist exists; otherwise handled stays
				// false and the base class gets the item.
				if ( playlist != null ) {
					Playlist.RepeatMode playlistType = Playlist.RepeatMode.ALL_TRACKS;
					applyRepeatMode(playlistType, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					Playlist.RepeatMode playlistType = Playlist.RepeatMode.OFF;
					applyRepeatMode(playlistType, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					Playlist.RepeatMode playlistType = Playlist.RepeatMode.ONE_TRACK;
					applyRepeatMode(playlistType, null);
					handled = true;
				}
				break;
			// Builds the share text from the service's now-playing title when it has a track,
			// adding the item URI for remote items; otherwise from the playlist's current item;
			// and with neither, from the app name.
			case R.id.share:
				String shareMessage = "";
				if ( audioService != null && audioService.hasTrack() ) {
					String trackTitle = audioService.getNowPlayingText();
					if ( trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)) ) {
						shareMessage = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null && audioItem.isRemote() ) {
						if ( shareMessage.length() > 0 ) {
							shareMessage += " ";
						}
						shareMessage += audioItem.uri;
					}					
				} else if ( playlist != null ) {
					int trackIndex = playlist.getCurrentIndex();
					if ( trackIndex != -1 ) {
						AudioItem audioItem = playlist.getCurrentItem();
						shareMessage += formatNowPlaying(audioItem);
					}
				}
				if ( shareMessage.length() == 0 ) {
					shareMessage = getString(R.string.listening_to, 
							AppInfo.getAppName(this, themeId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(shareIntent);
				handled = true;
				break;
			// The shuffle choices leave handled false, so after the mode is applied the item is
			// also passed to the base class and its result is returned.
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				applyShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				applyShuffleMode(shuffleMode, null);
				break;
			case R.id.stop:
				if ( audioService != null ) {
					// Stop is sent as a start-service intent with the service's stop action, so it
					// reaches the service whether or not this screen stays bound.
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if ( !handled ) {
			return super.onOptionsItemSelected(item);
		}
		return handled;
	}

    /**
     * Builds the share sentence for one item. With no title it uses the URI alone; otherwise the
     * title is followed by whichever of album, artist and year are present, in brackets, and
     * remote items get their URI appended. Example: title Song, album A, no artist, year 2001,
     * local item gives Song (A, 2001), which is then put into the listening_to string.
     */
    private String formatNowPlaying(AudioItem audioItem) {
    	String trackTitle = "";
		if ( audioItem != null ) {
			String audioItemTitle = audioItem.title;
			if ( audioItemTitle == null || audioItemTitle.length() == 0 ) {
				audioItemTitle = audioItem.uri;
				if ( audioItemTitle != null && audioItemTitle.length() > 0 ) {
					trackTitle = audioItem.uri;
				}
			} else {
				trackTitle = audioItemTitle;
				boolean haveAlbum = false;
				String audioItemAlbum = audioItem.album;
				if ( audioItemAlbum != null && audioItemAlbum.length() > 0 ) {
					haveAlbum = true;
				}
				boolean haveArtist = false;
				String audioItemArtist = audioItem.artist;
				if ( audioItemArtist != null && audioItemArtist.length() > 0 ) {
					haveArtist = true;
				}
				boolean haveYear = false;
				String audioItemYear = audioItem.year;
				if ( audioItemYear != null && audioItemYear.length() > 0 ) {
					haveYear = true;
				}
				if ( haveAlbum || haveArtist || haveYear ) {
					trackTitle += " (";
					if ( haveAlbum ) {
						trackTitle += audioItemAlbum;
						if ( haveArtist ) {
							trackTitle += ", " + audioItemArtist;
						}
						if ( haveYear ) {
							trackTitle += ", " + audioItemYear;
						}
					} else if ( haveArtist ) {
						trackTitle += audioItemArtist;
						if ( haveYear ) {
							trackTitle += ", " + audioItemYear;
						}
					} else if ( haveYear ) {
						trackTitle += audioItemYear;
					}
					trackTitle += ")";
				}
				if ( audioItem.isRemote() ) {
					if ( trackTitle.length() > 0 ) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			}			
		}
		return getString(R.string.listening_to, trackTitle);
	}

    /**
     * Refreshes the player type, binds the audio service unless connected or already binding, and
     * registers the three local receivers only if they are not registered yet, since onStop
     * unregisters them and nulls the fields.
     */
    @Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
    	if ( !serviceConnected && !serviceBindRequested ) {
    		serviceBindRequested = true;
			Intent startIntent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.START",
					null, this, AudioService.class);
			// The bind intent carries the START action and player type 0, the same player type the
			// play buttons send.
			startIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);    		
    		bindService(startIntent, playerConnection, 
    				Context.BIND_AUTO_CREATE);
    	}
        if ( audioReceiver == null ) {
	    	IntentFilter ifAudioChanged = new IntentFilter(
	    			"com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED");
	    	ifAudioChanged.addAction("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	ifAudioChanged.addAction("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED");
	    	ifAudioChanged.addAction("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED");
	    	ifAudioChanged.addAction("com.bravenix.campursari.mp3.populer.broadcast.ERROR");
	    	ifAudioChanged.addCategory(Intent.CATEGORY_DEFAULT);
	    	audioReceiver = new AudioServiceReceiver();
	    	if ( audioReceiver != null ) {
	    		broadcastManager.registerReceiver(audioReceiver, 
	    				ifAudioChanged);
	    	}
        }
        if ( ringtoneReceiver == null ) {
        	IntentFilter ifRingtoneUpdated = new IntentFilter(
        			"com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET");
        	ifRingtoneUpdated.addAction("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR");
        	ifRingtoneUpdated.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver();
        	if ( ringtoneReceiver != null ) {
        		broadcastManager.registerReceiver(ringtoneReceiver, 
        				ifRingtoneUpdated);    		
        	}
        }
        if ( playlistReceiver == null ) {
        	IntentFilter ifPlaylistLoaded = new IntentFilter(
        			"com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	ifPlaylistLoaded.addAction("com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	ifPlaylistLoaded.addAction("com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	ifPlaylistLoaded.addAction("com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	ifPlaylistLoaded.addAction("com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.broadcast.ERROR");
        	ifPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
        	if ( playlistReceiver != null ) {
        		broadcastManager.registerReceiver(playlistReceiver, 
        				ifPlaylistLoaded);
        	}
        }
        updatePlayerUi();
	}
	
	/**
	 * Called when stream info is ready; the dialog work is posted to the main-thread handler, and
	 * the task and item are cleared first so a later cancel of the progress dialog no longer
	 * targets this finished fetch.
	 */
	void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {

				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					
					String shoutcastDescription;
					if ( shoutcastInfo == null 
							|| shoutcastInfo == ShoutcastInfo.empty() ) {
						trackInfoTitle = audioItem.title;
						shoutcastDescription = "";
					} else {
						String separator = System.getProperty("line.separator");
						// With a song title from the stream, the dialog title is the item title, a
						// blank line, then the song title.
						if ( shoutcastInfo.getSongTitle().length() > 0 ) {
							trackInfoTitle = audioItem.title + separator + separator
									+ shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						
						// A non-zero status counts as online; the remaining lines are listeners,
						// peak, maximum and bitrate, one per line.
						shoutcastDescription = getString(shoutcastInfo.status != 0 
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + separator
							+ getString(R.string.metadata_current_listeners, 
									shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
							+ separator + getString(R.string.metadata_peak_listeners,
									shoutcastInfo.peakListeners) + separator
							+ getString(R.string.metadata_max_listeners, 
									shoutcastInfo.maxListeners) + separator
							+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					trackInfoShoutcast = shoutcastDescription;
					// Streams carry no artist, album or year here, so those sections are emptied
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					int dialogId = TRACK_INFO_DIALOG_ID;
					showDialog(dialogId);
					isDifferentFromLastFailure(audioItem.uri);
				}
				
			});
		}
	}
	
	/**
	 * Ends the fetch: the task and its item are done with, so cancelling no longer reaches them.
	 */
	void resetTrackInfoState() {
		trackInfoTask = null;
		trackInfoItem = null;
	}
	
	/**
	 * The filled-in track info opens at the top of the dialog.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}
	
	/**
	 * Drops a track-info dialog left from an earlier item, so showDialog builds it afresh.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(TRACK_INFO_DIALOG_ID);
	}
	
	/**
	 * SEQUENTIAL restores the plain shuffle icon in the inactive tint; SHUFFLE keeps the icon and
	 * uses the active tint; any other mode is drawn like SEQUENTIAL.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if ( shuffleButton != null ) {
			int color;
			switch ( shuffleMode ) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Applies a shuffle mode to this screen's playlist and to the service's, persists it, and
	 * optionally shows a toast.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if ( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service playlist is reshuffled only if its order differs from ours; when both
			// fields point to the same instance it was already shuffled above, so this check
			// prevents shuffling it twice.
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE 
					&& (playlist == null || !servicePlaylist.hasSameOrder(playlist)) ) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences appPreferences = getAppPreferences();
		if ( appPreferences != null ) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if ( editor != null ) {
				// commit writes the preference synchronously, so resolveShuffleMode sees the new
				// value at once.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}
	
	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active tint; an unknown mode is drawn like OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if ( repeatIcon != null ) {
			int color;
			switch ( repeatMode ) {
				case OFF:
					repeatIcon.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Sets the repeat mode on the service and the playlist, redraws the icon and persists the mode
	 * under REPEAT_MODE.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if ( audioService != null ) {
			audioService.setRepeatMode(repeatMode);
		}
		if ( playlist != null ) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences appPreferences = getAppPreferences();
		if ( appPreferences != null ) {
			SharedPreferences.Editor editor = appPreferences.edit();
			if ( editor != null ) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}
	
	/**
	 * Makes sure storage write permission is held before setting a track as a system sound. The
	 * request code doubles as the permission request code, so onRequestPermissionsResult can map
	 * 1, 2 and 3 back to ringtone, notification and alarm. The pending fields are kept for that
	 * later callback and cleared on every path that ends the flow here.
	 */
	private void ensureWriteAndSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
    	String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if ( ContextCompat.checkSelfPermission(this, 
        		permission) != PackageManager.PERMISSION_GRANTED ) {
        	// When the system says a rationale is due, a confirmation dialog comes first and the
        	// permission request is made only from its OK button.
        	if ( ActivityCompat.shouldShowRequestPermissionRationale(
        			this, permission) ) {
    	        showConfirmDialog(getString(R.string.file_save_permission_request),
    	        		new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, 
									int which) {
								switch ( which ) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
								        ActivityCompat.requestPermissions(Audio614700.this, 
								        		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								        		pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
    	        			
    	        		}, new DialogInterface.OnCancelListener() {

							public void onCancel(
									DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
    	        		});
        	} else {    				
        		ActivityCompat.requestPermissions(this,
        				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        				requestCode);
        	}
        } else {
        	// Permission already held, so the sound is set immediately; any other code does
        	// nothing.
        	switch ( requestCode ) {
        		case 1:
        			setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        			break;
        		case 2:
        			setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        			break;
        		case 3:
        			setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        			break;
        		default:
        			break;
        	}        	
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }		
	}
	
	/**
	 * Asks the manager service to load the playlist file if it is no older than maxAgeMillis; the
	 * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intentLoad = new Intent("com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.action.LOAD", 
				null, this, Audio614700_PlaylistManager.class);
		intentLoad.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", 
				PLAYLIST_FILENAME);
		intentLoad.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillis);
		startService(intentLoad);
	}
	
	private void savePlaylistFile() {
		Intent intentSave = new Intent("com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.action.SAVE", 
				null, this, Audio614700_PlaylistManager.class);
		intentSave.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", 
				PLAYLIST_FILENAME);
		// The playlist is handed over through the manager's static setter before the save is
		// started, because the intent itself carries only the file name.
		Audio614700_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intentSave);
	}
	
	private static boolean isExternalStorageMounted() {
		String extStorageState = Environment.getExternalStorageState();
    	// Only the fully mounted state counts; mounted read-only does not.
    	return Environment.MEDIA_MOUNTED.equals(extStorageState);
	}

	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, and the which argument tells them apart.
        new AlertDialog.Builder(this)
        		.setMessage(message)
        		.setPositiveButton(android.R.string.ok, 
        				clickListener)
        		.setNegativeButton(android.R.string.cancel, 
        				clickListener)
        		.setOnCancelListener(cancelListener)
        		.create()
        		.show();
	}
	
	private void updatePlayPauseVisibility(boolean playing) {
		// Pause shows only when the service is playing this screen's playlist; playback of another
		// playlist leaves the play button visible.
		boolean showPause = playing && isCurrentPlaylistActive();
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( showPause ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( showPause ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void showToast(String message) {
		if ( message != null && message.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( toast != null ) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	private void stopTimeBlink() {
		// Always ends with the time label visible, whatever phase the blink was in.
		if ( blinkTimer != null && currentTimeView != null ) {
			blinkTimer.stop();
			currentTimeView.setVisibility(TextView.VISIBLE);
		}
	}
	
	/**
	 * Sends one playlist track to the ringtone service as the given sound type after checking, in
	 * order, for mounted storage, a playlist, a valid item, a non-live item and, for ringtones
	 * only, a phone-capable device. Each failed check shows a toast instead. type must be one of
	 * the three RingtoneManager types, because getSoundTypeLabel rejects any other value.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		if ( isExternalStorageMounted() ) {
			AudioItem audioItem = null;
			if ( playlist != null ) {
				if ( playlist.isValidIndex(trackIndex) ) {
					audioItem = playlist.getItem(trackIndex);
				}
				if ( audioItem != null ) {
					if ( audioItem.type.isLiveStream() ) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeLabel(type)), 
										Toast.LENGTH_LONG).show();
					} else if ( hasPhoneService()
							|| type != RingtoneManager.TYPE_RINGTONE ) {
						Intent setRingtoneIntent = new Intent(this, 
								SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_ITEM", 
								audioItem);
						setRingtoneIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_FOLDER", 
								playlist.folder);
						setRingtoneIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_TYPE", 
								type);
						startService(setRingtoneIntent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();						
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();					
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeLabel(type)), 
							Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTime(String timeLabel) {
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(timeLabel);
		}
	}
	
	/**
	 * Plays the track at index through the service: this screen's playlist is handed over with
	 * start position 0 and no resume, then a play intent carries the index. Nothing is sent if the
	 * adapter has no item at that index or the service is not bound.
	 */
	private void playTrack(int index) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( (playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null 
				&& audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, 
					audioService.getClass());
			playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// If the connection had dropped, binding again with the same intent lets
			// onServiceConnected refresh the UI instead.
			if ( !serviceConnected ) {
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}
	
	private void setCurrentTime(String timeLabel) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(timeLabel);
		}
	}
	
	private void setTrackTitle(String title) {
		// The text is kept in statusText even when the view is missing, so it is saved in the
		// bundle and restored on recreation.
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays. The expander set
	 * as current carries only the id and the stored modes, while the array resource ids travel in
	 * the intent. The manager saves the result to the playlist file and answers with
	 * PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
	 */
	private void expandPlaylistFromResources() {
		Intent intentExpand = new Intent("com.bravenix.campursari.mp3.populer.Audio614700.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio614700_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio614700/playlist_14";
		expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = resolveRepeatMode();
		expander.ownerClassName = getClass().getName(); 
		Audio614700_PlaylistManager.setCurrentPlaylist(expander.build());
		intentExpand.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio614700_track_files);
		intentExpand.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio614700_track_titles);
		intentExpand.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio614700_track_descriptions);
		intentExpand.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio614700_track_types);
		intentExpand.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", 
				PLAYLIST_FILENAME);
		intentExpand.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
				true);
		startService(intentExpand);
		startRefreshAnimation();
	}
	
	/**
	 * Binds the current playlist to the list, creating the adapter once and swapping its playlist
	 * afterwards, restores the saved scroll position, and then handles any pending auto-play once
	 * the service is bound.
	 */
	private void refreshPlaylistView() {
		if ( recyclerView == null ) {
			return;
		}
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, 
					this, this, playlist, 
					R.layout.audio_list_row_audio614700));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) 
					recyclerView.getAdapter();
			if ( playlistAdapter != null ) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
    	restoreListPosition();
    	if ( playlist != null ) {
			if ( audioService != null ) {
				if ( autoPlayIndex >= 0 ) {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Auto-play starts only if the service is stopped, or paused on a different
					// playlist; a service paused on this playlist is left alone. Either way the
					// request is cleared.
					if ( audioService.isStopped() 
							|| audioService.isPaused() && !isSamePlaylist ) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
				} else if ( !autoPlayPending ) {
					// With no auto-play pending there is nothing more to do.
					return;
				} else {
					boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if ( audioService.isStopped() 
							|| audioService.isPaused() && !isSamePlaylist ) {
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Before newPlaylist replaces the current one, copies over the track the service is on. If the
	 * service holds something other than the old playlist but equal to the new one, its index is
	 * reused when it still points at the service's current item; otherwise the item is searched
	 * for in newPlaylist, first as an object and then by URI. A service playing an unrelated
	 * playlist keeps it and this returns early.
	 */
	private void alignPlaylistWithService(Playlist newPlaylist) {
		if ( audioService != null && newPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.logState();
				if ( !servicePlaylist.matches((Object) playlist) ) {
					if ( !servicePlaylist.isSameAs(newPlaylist) ) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ( trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), 
							audioService.getCurrentItem()) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if ( trackIndex == -1 ) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if ( newPlaylist.isValidIndex(trackIndex) ) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied so list rows show the service's state for the new
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private SharedPreferences getAppPreferences() {
		// A preference file shared by name, so stored shuffle and repeat modes apply across
		// screens that use it.
		return getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", 
				Context.MODE_PRIVATE);
	}
	
	private Playlist.RepeatMode getStoredRepeatMode() {
		SharedPreferences appPreferences = getAppPreferences();
		if ( appPreferences != null ) {
			// Missing values default to OFF; a stored value must be a RepeatMode constant name.
			return Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", 
					Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	/**
	 * Stored preference first, then the playlist, then the service, and OFF last; the later
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode repeatMode = getStoredRepeatMode();
		if ( repeatMode == null ) {
			if ( playlist != null ) {
				repeatMode = playlist.repeatMode;
			} else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getStoredShuffleMode() {
		SharedPreferences appPreferences = getAppPreferences();
		if ( appPreferences != null ) {
			return Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}
	
	/**
	 * Same fallback order as resolveRepeatMode, ending with SEQUENTIAL.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
		if ( shuffleMode == null ) {
			if ( playlist != null ) {
				shuffleMode = playlist.shuffleMode;
			} else if ( audioService != null ) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}	
	
	private void restoreListPosition() {
        // Per-activity preferences, separate from the shared mode preferences.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if ( settings != null ) {
	        int firstVisiblePosition = settings.getInt("listIndex", 0);
        	if ( layoutManager != null ) {
        		layoutManager.scrollToPosition(firstVisiblePosition);
        	}
        }
	}
	
	private void saveListPosition() {
    	if ( layoutManager != null ) {
    		// When no row is fully visible the result is -1, which is stored as 0 so
    		// restoreListPosition scrolls to the top.
    		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisiblePosition == -1 ) {
            	firstVisiblePosition = 0;
            }
	        SharedPreferences settings = getPreferences(MODE_PRIVATE);
	        if ( settings != null ) {
	            SharedPreferences.Editor editor = settings.edit();
	            if ( editor != null ) {
	                editor.putInt("listIndex", firstVisiblePosition);
	            	if ( playlist != null ) {
	                    // Besides the scroll position, the playlist's player state and current
	                    // index are written to the same preferences.
	                    editor.putString("playerState", 
	                    		playlist.playerState.name());
		                editor.putInt("currentTrack", 
		                        playlist.getCurrentIndex());
	            	}
	                editor.commit();            	
	            }
	        }
    	}
	}	
	
	private boolean isCurrentPlaylistActive() {
		// True only when the service is bound and plays a playlist equal to this screen's; the
		// receivers, seek bar and prev/next buttons all depend on this test.
		boolean currentPlaylistActive = 
				audioService != null
				&& playlist != null 
				&& playlist.isSameAs(audioService.getPlaylist()); 
		return currentPlaylistActive;
	}	

	private boolean canWriteSettings() {
		// From Android 6.0 the user must grant write-settings access explicitly; earlier versions
		// grant it at install time.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite(this);
		}
		return true;
	}
	
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) 
				getSystemService(TELEPHONY_SERVICE);
		// A missing telephony service is treated as having phone support; only PHONE_TYPE_NONE
		// counts as no phone.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Explains why the system settings screen is needed and, on OK, opens it for this package;
	 * onActivityResult resumes the assignment with the stored request code and track once access
	 * is granted.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
	        		new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, 
							int which) {
						switch ( which ) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
					    		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					    		intent.setData(Uri.parse("package:com.bravenix.campursari.mp3.populer"));
					    		startActivityForResult(intent, PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
	        			
	        	}, new DialogInterface.OnCancelListener() {
	
					public void onCancel(
							DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
	        	});
	}
	
	/**
	 * Expands the refresh item's action view as a busy indicator; if the menu is not built yet,
	 * the request is remembered in startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopRefreshAnimation() {
		if ( refreshMenuItem != null ) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Rebuilds the control bar from the service. When this screen's playlist is active it sets the
	 * seek range to the duration, fills the title only if none or the no-track label is shown,
	 * shows position and total time, starts the progress loop and installs the seek listener.
	 * Otherwise it disables the seek bar and resets every field to its idle state.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ( seekBar != null ) {
			if ( audioService != null && isCurrentPlaylistActive() ) {
				seekBar.setEnabled(true);
				if ( audioService.hasTrack() ) {
					seekBar.setMax(audioService.getDuration());
					if ( trackTitleView == null || statusText == null 
							|| statusText.equals(getString(R.string.no_track)) ) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String timeLabel;
					if ( position != -1 ) {
						seekBar.setProgress(position);
						timeLabel = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						timeLabel = "0:00";
					}
					setCurrentTime(timeLabel);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if ( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only if this screen's playlist is the
						// active one; the time label follows the drag either way.
						if ( fromUser && audioService != null ) {
							if ( isCurrentPlaylistActive() ) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public final void onStartTrackingTouch(SeekBar bar) {
					}

					public final void onStopTrackingTouch(SeekBar bar) {
					}
					
				});
				// Returning here skips the idle reset below.
				updatePlayPauseVisibility(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTimeBlink();
			RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
			if ( listAdapter != null ) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		int id = 0;
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
	        case PERMISSION_REQUEST_CODE_SYSTEM_SETTINGS:
	        	// Back from the system settings screen: with access granted, the storage
	        	// permission step runs next for the pending track; without it, the pending request
	        	// is dropped.
	        	if ( canWriteSettings() ) {
	        		if ( pendingRequestCode != -1 
	        				&& pendingTrackIndex != -1 ) {
	        			ensureWriteAndSet(pendingRequestCode, pendingTrackIndex);
	        		}
	        	} else {
	                pendingRequestCode = -1;
	                pendingTrackIndex = -1;
	        	}
	        	break;
	        default:
	            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Handles the control bar buttons. Play, pause and stop go to the service as start-service
	 * intents. Previous and next go to the service when this screen's playlist is active, and
	 * otherwise only move the local current index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if ( view == null ) {
			return;
		}
		int id = view.getId();
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				// Play hands this screen's playlist to the service and starts at its current
				// index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, 
						audioService.getClass());
				playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				startService(new Intent(audioService.getPauseAction(), null, this, 
						audioService.getClass()));
			}
		} else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				startService(new Intent(audioService.getStopAction(), null, this, 
						audioService.getClass()));
			}
		} else if ( id == R.id.prev ) {
			if ( isCurrentPlaylistActive() ) {
				startService(new Intent(audioService.getPreviousAction(), null, this, 
						audioService.getClass()));
				return;
			}
			if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if ( listAdapter != null ) {
					listAdapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if ( id == R.id.next ) {
			if ( isCurrentPlaylistActive() ) {
				startService(new Intent(audioService.getNextAction(), null, this, 
						audioService.getClass()));
				return;
			}
			if ( playlist != null ) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if ( listAdapter != null ) {
					listAdapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if ( id == R.id.indicator_shuffle ) {
			if ( resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if ( id == R.id.indicator_repeat ) {
			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			switch ( repeatMode ) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Decodes a context-menu choice: the item id is the track index and the group id the action.
	 * Group 6 starts an info fetch, 1 to 3 set a system sound, 4 shares, and 11 to 19 handle cache
	 * downloads and playback of that track. An item id of -1, or an unknown group, goes to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if ( trackIndex == -1 ) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if ( groupId == 6 ) {
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if ( audioItem != null ) {
					// Showing the progress dialog triggers onPrepareDialog, which starts the fetch
					// for trackInfoItem.
					trackInfoItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG_ID);
				}
			}
			return true;
		}
		switch ( groupId ) {
			case 1:
				if ( ringtoneEnabled ) {
					// The system settings permission is checked first; ensureWriteAndSet then
					// checks storage permission before the sound is set.
					if ( canWriteSettings() ) {
						ensureWriteAndSet(1, trackIndex);
					} else {
						requestWriteSettingsAndSet(1, trackIndex);
					}
				}
				break;
			case 2:
				if ( notificationEnabled ) {
					if ( canWriteSettings() ) {
						ensureWriteAndSet(2, trackIndex);
					} else {
						requestWriteSettingsAndSet(2, trackIndex);
					}
				}
				break;
			case 3:
				if ( alarmEnabled ) {
					if ( canWriteSettings() ) {
						ensureWriteAndSet(3, trackIndex);
					} else {
						requestWriteSettingsAndSet(3, trackIndex);
					}
				}
				break;
			case 4:
				if ( shareEnabled ) {
					Intent shareIntent = null;
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if ( audioItem != null ) {
							String shareMessage = formatNowPlaying(audioItem);
							if ( shareMessage.length() == 0 ) {
								shareMessage = getString(R.string.listening_to, 
										AppInfo.getAppName(this, themeId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
					if ( shareIntent != null ) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// download to the cache, then start playback when done
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null && audioItem.isDownloadable() 
							&& !audioItem.type.isLiveStream() ) {
						// Distinct request codes keep the PendingIntents from matching each other,
						// because extras are not part of PendingIntent equality and a shared code
						// would overwrite one with the other.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
						if ( currentPlaylist != null ) {
							playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_ID", 
									currentPlaylist.id);
						}
						playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_MANAGER_PREFIX",
								Audio614700_PlaylistManager.getPreferencesName());
						if ( title != null && !title.isEmpty() ) {
							playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TITLE", title);
						}
						Intent loadIntent = Audio614700_PlaylistManager.createLoadIntent(this, 
								PLAYLIST_FILENAME);
						// A nested PendingIntent lets the player reload this playlist file when it
						// starts the downloaded track.
						playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, 
								playIntent, 0);
						if ( autoplayIntent != null ) {
							// With a bound cache service the download is started directly;
							// otherwise the same request goes to the cache service as an intent.
							if ( cacheService != null ) {
								cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", 
										audioItem.uri);
								downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT", 
										autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null && audioItem.isDownloadable() 
							&& !audioItem.type.isLiveStream() ) {
						if ( cacheService == null ) {
							Intent downloadIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", 
									audioItem.uri);
							downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.downloadItem(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				if ( playlist != null && cacheService != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null ) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause, stop and restart act only when this track is the current one of the
				// playlist the service is playing.
				if ( audioService != null && playlist != null 
						&& playlist.isSameAs(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(trackIndex) ) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, 
							audioService.getClass()));
				}
				break;
			case 17:
				if ( audioService != null && playlist != null 
						&& playlist.isSameAs(audioService.getPlaylist()) 
						&& playlist.isCurrentIndex(trackIndex) ) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, 
							audioService.getClass()));
				}
				break;
			case 18:
				if ( audioService != null && playlist != null ) {
					boolean changed = false;
					if ( playlist.isSameAs(audioService.getPlaylist()) 
							&& playlist.isCurrentIndex(trackIndex) ) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if ( cacheService != null ) {
							cacheService.setItemPriority(playlist.getUri(trackIndex), 0);
						}
						changed = true;
					} else if ( cacheService != null ) {
						cacheService.setItemPriority(playlist.getUri(trackIndex), 0);
						changed = true;
					}
					if ( changed ) {
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if ( listAdapter != null ) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ( audioItem != null ) {
						if ( cacheService == null ) {
							Intent deleteIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", 
									audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Completes the storage permission request from ensureWriteAndSet, using the remembered track
	 * index; a denial just drops the request, and the pending fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch ( requestCode ) {
			case 1:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, coming back to the screen re-expands when the last result was
		// an expansion, or reloads a saved file up to one day old.
		if ( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Audio614700_PlaylistManager.getStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylistFromResources();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylistFile(86400000L);
			}
		}
	}
		
	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the scroll position for the next refreshPlaylistView.
		saveListPosition();
		retainingConfig = false;
	}	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
	}
	
	private boolean isDifferentFromLastFailure(String url) {
		// True for any URL other than the last failed one; a null URL is false.
		return url != null && !url.equals(lastFailedUrl);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ( trackInfoItem != null ) {
			outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(KEY_LAST_BAD_7HTML, lastFailedUrl);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise it is
		// not written to the bundle.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, 
						trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS, startProgressWhenReady);
		outState.putBoolean(KEY_REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved unless the manager is already saving, so two save requests do not
		// overlap.
		if ( playlistExpandable 
				&& !Audio614700_PlaylistManager.isSaving(this) ) {
			savePlaylistFile();
		}
		if ( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds if bound or binding. The bind flags are reset so the next onStart binds again.
		if ( serviceConnected || serviceBindRequested ) {
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}
        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver(audioReceiver);
	    	audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
		// These view fields are nulled so their setters look the views up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;
    	stopRefreshAnimation();
	}
	
	@Override
	public void onDestroy() {
		// Cancels any info fetch so its callback does not reach a destroyed activity, stops the
		// blink, and drops the service reference.
		if ( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}	

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog retval;
		switch ( id ) {
			// The info view is inflated once here and kept in trackInfoView; its contents are
			// filled each time in onPrepareDialog.
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				retval = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	
							public final void onClick(
									DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
	
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
						
					})
					.create()
					;
				break;
			case GETTING_TRACK_INFO_DIALOG_ID:
				ProgressDialog dlgProgress = new ProgressDialog(this);
				retval = dlgProgress;
				dlgProgress.setMessage(getString(R.string.getting_track_info));
				dlgProgress.setIndeterminate(true);
				dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the fetch and removes the dialog so
						// it is rebuilt next time; if no task is running nothing happens.
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
				});
				break;
			default:
				retval = super.onCreateDialog(id);
				break;
		}
		return retval;
	}
	
	/**
	 * Fills the track-info dialog each time it is shown, or starts the info fetch when the
	 * progress dialog is shown. Each text section is shown only when its value is non-empty, and
	 * its heading and divider are hidden with it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if ( id == TRACK_INFO_DIALOG_ID ) {
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if ( titleText != null ) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistHeading != null ) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if ( artistLine != null ) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if ( artistText != null ) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( artistHeading != null ) {
						artistHeading.setVisibility(View.GONE);
					}
					if ( artistLine != null ) {
						artistLine.setVisibility(View.GONE);
					}
					if ( artistText != null ) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( albumHeading != null ) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if ( albumLine != null ) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if ( albumText != null ) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( albumHeading != null ) {
						albumHeading.setVisibility(View.GONE);
					}
					if ( albumLine != null ) {
						albumLine.setVisibility(View.GONE);
					}
					if ( albumText != null ) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( yearHeading != null ) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if ( yearLine != null ) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if ( yearText != null ) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( yearHeading != null ) {
						yearHeading.setVisibility(View.GONE);
					}
					if ( yearLine != null ) {
						yearLine.setVisibility(View.GONE);
					}
					if ( yearText != null ) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if ( shoutcastText != null ) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if ( shoutcastText != null ) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if ( descriptionText != null ) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog is laid out; a scroll
						// before layout would have no effect.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							scrollView.post(new Runnable() {

								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
								
							});
						}
						return;
					}
				} else {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility(View.GONE);
					}
					if ( descriptionText != null ) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if ( id == GETTING_TRACK_INFO_DIALOG_ID ) {
			final AudioItem audioItem = trackInfoItem;
			if ( audioItem != null ) {
				// Live streams use the stream info task unless this URL failed last time, in which
				// case the dialog opens at once with empty stream info.
				if ( audioItem.type.isLiveStream() ) {
					if ( isDifferentFromLastFailure(audioItem.uri) ) {
						trackInfoItem = audioItem;
						StreamInfoTask shoutcastTask = new StreamInfoTask(
								new Audio614700TrackLoadListener(this, audioItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
					return;
				}
				trackInfoItem = audioItem;
				TrackInfoCallback metadataListener = new Audio614700TrackInfoLoadedCallback(this, audioItem);
				// Bundled assets are read through a file descriptor; if the asset cannot be
				// opened, a fallback runnable is posted to the handler.
				if ( audioItem.isAsset() ) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					trackInfoTask = assetTask;
					try {
						String source = audioItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
						// folder leaves a.mp3.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + source : source;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if ( handler != null ) {
							handler.post(new ShowTrackInfoFallbackTask(this, audioItem));
						}
						return;
					}
				}
				// Any other item is fetched from its URI by the HTML fetch task.
				HtmlFetchTask streamTask = new HtmlFetchTask(metadataListener);
				trackInfoTask = streamTask;
				streamTask.execute(new String[] { audioItem.uri });
				return;
			}
			// With no item to fetch, an error runnable is posted to the handler.
			if ( handler != null ) {
				handler.post(new ShowTrackInfoErrorTask(this));
			}
		}
	}
	
	/**
	 * Background pass that brings cache entries in line with the files on storage and the player's
	 * state. Entries marked cached whose file is gone are unflagged, downloaded entries are
	 * flagged or reset to NONE depending on whether their file exists, and the current track is
	 * marked playing, streaming or paused. It returns whether anything changed so the list can
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Audio614700 owner;
		
		protected final Object doInBackground(Object[] args) {
			boolean needNotifyChanged = false;
			Playlist playlist = owner.playlist;
			if ( playlist != null && owner.cacheService != null ) {
				// Storage availability gates every file check; whether downloads are allowed gates
				// only the start of queued downloads.
				boolean cacheFileExists = NetworkState.isStorageAvailable();
				boolean isWifiNetwork = NetworkState.isDownloadAllowed();
				if ( owner.audioService != null ) {
					boolean isCurrentList = playlist.isSameAs(owner.audioService.getPlaylist());
					// When this playlist is not the one the service plays, the empty item stands
					// in as the current item, so no entry matches it.
					AudioItem audioItem = isCurrentList ? owner.audioService.getCurrentItem() 
							: AudioItem.empty();
					int itemCount = playlist.size();
					for ( int i = 0; i < itemCount; ++i ) {
						if ( isCancelled() ) {
							break;
						}
						AudioItem playlistItem = playlist.getItem(i);
						if ( playlistItem != null ) {
							String itemSource = playlistItem.uri;
							boolean isCurrentItem = playlistItem.isSameAs(audioItem);
							if ( owner.cacheService.containsItem(itemSource) ) {
								CacheItem cacheItem = owner.cacheService.getItem(itemSource);
								if ( cacheItem.cached ) {
									boolean isFileMissing = !(cacheFileExists 
											&& owner.cacheService != null 
											&& cacheItem.fileName != null 
											&& cacheItem.fileName.length() > 0
											&& new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists());
									if ( isFileMissing ) {
										owner.cacheService.setItemFlag(itemSource, false);
										needNotifyChanged = true;
									}
								} else if ( cacheItem.state 
										== CacheItem.CacheState.DOWNLOADED ) {
									boolean exists = cacheFileExists 
											&& owner.cacheService != null 
											&& cacheItem.fileName != null 
											&& cacheItem.fileName.length() > 0
											&& new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
									if ( exists ) {
										owner.cacheService.setItemFlag(itemSource, true);
									} else {
										owner.cacheService.setItemStatus(itemSource, CacheItem.CacheState.NONE);
									}
									needNotifyChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only if downloads are allowed
								// and the item is downloadable and not a live stream.
								if ( isWifiNetwork 
										&& cacheState == CacheItem.CacheState.QUEUED ) {
									if ( playlistItem.isDownloadable() ) {
										if ( !playlistItem.type.isLiveStream() ) {
											owner.cacheService.downloadItem(playlistItem.uri);
										}
									}
								} else if ( cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING ) {
									if ( !(isCurrentList && isCurrentItem) ) {
										owner.cacheService.setItemStatus(itemSource, CacheItem.CacheState.STOPPED);
										needNotifyChanged = true;
									}
								}
							}
							if ( isCurrentList && isCurrentItem ) {
								if ( owner.audioService.isPlaying() ) {
									if ( owner.audioService.isStreaming() ) {
										owner.cacheService.setItemStatus(itemSource, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setItemStatus(itemSource, CacheItem.CacheState.PLAYING);
									}
									needNotifyChanged = true;
								} else if ( owner.audioService.isPaused() ) {
									owner.cacheService.setItemStatus(itemSource, CacheItem.CacheState.PAUSED);
									needNotifyChanged = true;
								}
							}
						}
					}
				} else {
					int itemCount = playlist.size();
					for ( int i = 0; i < itemCount; ++i ) {
						if ( isCancelled() ) {
							break;
						}
						AudioItem playlistItem = playlist.getItem(i);
						if ( playlistItem != null ) {
							String itemSource = playlistItem.uri;
							if ( owner.cacheService.containsItem(itemSource) ) {
								CacheItem cacheItem = owner.cacheService.getItem(itemSource);
								if ( cacheItem.cached ) {
									boolean isFileMissing = !(cacheFileExists 
											&& owner.cacheService != null 
											&& cacheItem.fileName != null 
											&& cacheItem.fileName.length() > 0
											&& new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists());
									if ( isFileMissing ) {
										owner.cacheService.setItemFlag(itemSource, false);
										needNotifyChanged = true;
									}
								} else if ( cacheItem.state 
										== CacheItem.CacheState.DOWNLOADED ) {
									boolean exists = cacheFileExists 
											&& owner.cacheService != null 
											&& cacheItem.fileName != null 
											&& cacheItem.fileName.length() > 0
											&& new File(owner.cacheService.getItemPath(cacheItem.fileName)).exists();
									if ( exists ) {
										owner.cacheService.setItemFlag(itemSource, true);
									} else {
										owner.cacheService.setItemStatus(itemSource, CacheItem.CacheState.NONE);
									}
									needNotifyChanged = true;
								}
							}
						}
					}
				}
			} else if ( owner.playlist != null ) {
				AudioCacheService cacheService = owner.cacheService;
			}
			return needNotifyChanged;
		}
		
		protected final void onCancelled() {
		}

		/**
		 * The Boolean from doInBackground redraws the list only when something changed and the
		 * task was not cancelled.
		 */
		protected final void onPostExecute(Object result) {
			boolean notifyChanged = (Boolean) result;
			if ( !isCancelled() && notifyChanged 
					&& owner.recyclerView != null ) {
				RecyclerView.Adapter listViewAdapter = owner.recyclerView.getAdapter();
				if ( listViewAdapter != null ) {
					listViewAdapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	
}
