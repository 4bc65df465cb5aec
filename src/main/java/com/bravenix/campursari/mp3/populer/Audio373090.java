/*
 * Runs a screen that lists audio tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls. Playback runs in AudioService, which the activity binds to in
 * onStart and unbinds from in onStop. The playlist is either built at once from resource arrays or
 * loaded and expanded by the Audio373090_PlaylistManager service, which hands it back through a
 * static holder and a local broadcast. PlaylistManagerReceiver, AudioServiceReceiver and the
 * service connection all write to the shared playlist and audioService fields, and keep the seek
 * bar, title and row highlights in step. Long-pressing a row opens a context menu that can set the
 * track as a ringtone, notification sound or alarm sound after write-settings and storage
 * permission checks, share it, manage its download, or show track details through managed dialogs.
 */
package com.bravenix.campursari.mp3.populer;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * Serves as the click listener for the player buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu and onContextItemSelected.
 */
@SuppressWarnings("unused")
public class Audio373090 extends AndromoActivity
 implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
 PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 means not yet resolved; onCreate replaces it with the AppInfo.getAppNameResId result,
	 * which the share paths later pass to AppInfo.getAppName for the fallback text.
	 */
	int themeColor = -1;

	private int toolbarColor;
	/**
	 * Both tints are overwritten by applyToolbarColors before the controls are drawn, from the
	 * toolbar theme or from the palette swatch, and then used for the button and indicator tints.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Static, so every instance shares one checker; isParentReachable delegates to it.
	 */
	private static AndromoActivity.ParentReachabilityChecker parentResolver = new AndromoActivity.ParentReachabilityChecker();
	/**
	 * Created once by showToast and reused, so quick shuffle or repeat toggles replace the text of
	 * a single toast instead of stacking several.
	 */
	private Toast toast = null;
	private static boolean firstRun = true;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting on the ringtone, notification, alarm
	 * and share choices.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the toolbar share action is forced to always show, and when false the share item
	 * is removed from the options menu.
	 */
	private boolean shareInMenu = true;

	/**
	 * Holds the requested sound type (1 ringtone, 2 notification, 3 alarm) and row while the
	 * write-settings screen or the storage permission prompt is open. -1 means nothing is pending,
	 * and both are reset after every result. The type also serves as the permission request code,
	 * so onRequestPermissionsResult can match it in cases 1 to 3.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The last text given to setTrackTitle. It is saved in the instance state and compared with
	 * the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * bindRequested is set as soon as bindService is called and serviceBound only when the
	 * connection arrives. onStop unbinds when either is set, so a bind still in flight is released
	 * too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// The binder is cast to ServiceBinder and its serviceRef yields the AudioService instance.
		// The rest of the callback reconciles the two playlists and carries out any autoplay
		// request that was waiting for the service.
		@SuppressWarnings("ConstantConditions")
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;

			audioService = (AudioService) serviceBinder.serviceRef.get();

			serviceBound = true;

			// Runs before the playlist reconciliation, so the seek bar, times and title show the
			// service state as soon as the binding arrives.
			updatePlaybackUi();

			// A service that is already paused on this playlist makes the current-time label
			// blink, as the Paused broadcast would.
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist serviceList = audioService.getPlaylist();

				// A service with no playlist adopts the activity's. A service holding the same
				// list makes the activity adopt the service's instance, so both share one object
				// with one current index and shuffle order, and the adapter is re-pointed at it. A
				// service holding a different list is left untouched.
				if (serviceList == null || serviceList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}
				else if (playlist.isSameAs(serviceList))
				{
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.setPlaylist(serviceList);
					}
				}

				// An AutoPlayTrack index from the launch intent wins over playFirstTrack. Both are
				// consumed here, so a later reconnection does not start the track again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack)
				{
					playTrackAt(0);
					playFirstTrack = false;
				}
			}

			// The icons are refreshed here because getShuffleMode and getRepeatMode can fall back
			// to the service once it is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Kept separate from the playback connection; when the cache service binds, its reference and
	 * flag are filled in.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder) binder;

			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();

			cacheServiceBound = true;

			// The service is first switched to audio_cache.dat and only then asked to merge and
			// delete Audio373090_cache.dat, in that order.
			audioCacheService.switchCacheFile("audio_cache.dat");
			audioCacheService.startMergeAndDelete("Audio373090_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// A lost cache service connection also drops the ad holder.
			adHolder = null;
		}
	};

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * Toggled by the blink timer on every tick to alternate the current-time label.
	 */
	private boolean timeVisible = false;

	private AdHolder adHolder;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean activityRetained;

	/**
	 * refreshMenuItem is null whenever the refresh action is removed. refreshSpinning remembers a
	 * spinner request made before the menu exists. needRefreshAction decides whether the refresh
	 * item is kept. playlistExpandable is decided in onCreate and restored from the saved state.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	private Playlist playlist;
	/**
	 * Pending autoplay requests, consumed once by whichever of onServiceConnected or
	 * refreshPlaylistView first has both a playlist and a service.
	 */
	private boolean playFirstTrack;
	private int autoPlayTrack = -1;

	private SeekBar seekBar;
	/**
	 * Created during field initialisation on the activity's thread, so its posts run on the UI
	 * thread. Track-info results are routed through it.
	 */
	private final Handler handler = new Handler();

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * First tick: timeVisible is false, so the label is hidden and the flag flips to true; the
	 * next tick shows it again, and so on until stopBlinking restores visibility.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Posted on the seek bar and re-posts itself every 1000 ms only while the service reports
	 * playing, so pausing or stopping ends the loop. onStop nulls seekBar, which makes a pending
	 * run return at once.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null) { return; }

			int timeMilliSecs = audioService.getCurrentPosition();

			// A position of -1 means the service has no position yet; the time label then reads
			// 0:00.
			if (timeMilliSecs != -1)
			{
				seekBar.setProgress(timeMilliSecs);
				setCurrentTimeText(TimeFormatter.format(timeMilliSecs));
			}
			else
			{
				seekBar.setProgress(timeMilliSecs);
				setCurrentTimeText("0:00");
			}

			// Repeat every second
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(Audio373090.this.progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Inflates the controls, wires the buttons, restores the dialog and menu state, and then picks
	 * the playlist source: a saved or expanded playlist from the manager service, or one built
	 * from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio373090_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null)
		{
			// Setting the inflated id to NO_ID makes the inflated root keep the id declared in the
			// music_controls layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();

			if (stubView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The fields may already hold views, so each one is looked up only while it is still null.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = findViewById(R.id.prev);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// setHasFixedSize is called without a null check, so the audio_main layout must contain
		// the recycler view.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppInfo.getAppNameResId(this);
		}

		boolean isShowingTrackInfo = false;

		if (savedInstanceState != null)
		{
			// A pending track-info lookup counts as showing the dialog, which later forces a
			// playlist reload with a maximum age of 0.
			isShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_IS_SHOWING);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

			if (pendingTrackInfoItem != null)
			{
				isShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

			// A restored status text is put back on the title right away, before any service
			// connection.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent activityIntent = getIntent();

		// The launch extras are read only on a fresh start, so a rotation does not trigger the
		// autoplay request again.
		if (activityIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;

		// If the manager is idle, an expandable playlist is loaded from its saved JSON, and any
		// other playlist is built here from resources. If the manager is already busy, as after a
		// rotation, its result arrives later by broadcast, so only the refresh flags are
		// recomputed on a fresh start and the spinner is resumed if expanding.
		if (!Audio373090_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio373090_track_types, R.array.Audio373090_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 1000 * 60 * 60 * 24 = 86,400,000 ms (one day), which fits in an int before being
				// widened to long; 0 makes any saved copy too old.
				long maxAge = isShowingTrackInfo ? 0 : (1000 * 60 * 60 * 24);

				loadPlaylist(maxAge);
			}
			else
			{
				// Builds the playlist synchronously from the four resource arrays, with a fixed id
				// and with the shuffle and repeat modes taken from the preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio373090/playlist_2";

				Playlist.PlaylistExpander loaded = expander.fromResources(this,
				                                R.array.Audio373090_track_files, R.array.Audio373090_track_titles,
				                                R.array.Audio373090_track_descriptions, R.array.Audio373090_track_types);

				loaded.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();

				playlist = loaded.build();

				// Gives the adapter the new playlist and runs any pending autoplay if the service
				// is already bound.
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio373090_track_types, R.array.Audio373090_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio373090_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors that no palette swatch exists yet, so the colours come from
		// the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Stores the first fully visible row and the playlist position so restoreScrollPosition
		// can return to them.
		saveScrollPosition();
		activityRetained = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is being retained across a configuration change; onPause clears
		// the mark.
		activityRetained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed. Status EXPANDED re-expands from resources,
		// SAVED reloads the JSON if it is at most a day old, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio373090_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 1000 * 60 * 60 * 24;	// one day

				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStart()
	{
		// Binds to the service and registers the three local receivers. Each receiver field is
		// null while unregistered, and onStop nulls it again, so every start registers exactly
		// once.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// Binding with the START action intent; BIND_AUTO_CREATE creates the service if it is
			// not running.
			Intent intent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED");
			filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED");
			filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED");
			filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.bravenix.campursari.mp3.populer.Audio373090.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bravenix.campursari.mp3.populer.Audio373090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bravenix.campursari.mp3.populer.Audio373090.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bravenix.campursari.mp3.populer.Audio373090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bravenix.campursari.mp3.populer.Audio373090.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// If the binding has not arrived yet, audioService is null and the no-track state is shown
		// until onServiceConnected refreshes the controls.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving, so two saves of
		// the same file do not overlap.
		if (playlistExpandable && !Audio373090_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbinds even when only the request was made, then clears both flags so the next onStart
		// binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached title view makes updatePlaybackUi rewrite the title from the service
		// on the next start; dropping seekBar stops progressUpdater.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

    @Override
    public void onDestroy()
    {
        // Cancels any running track-info lookup and drops the pending item, so no callback shows a
        // dialog on a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the banner into the same content ad layout used in onCreate.
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Return from the system write-settings screen. If access is now granted and a request is
		// pending, it continues into the storage permission check; otherwise the pending request
		// is dropped.
		if (requestCode == REQ_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingTrackIndex != -1)
				{
					checkPermissionThenSet(pendingPermissionType, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type that checkPermissionThenSet passed to
		// requestPermissions. On a grant, the row remembered in pendingTrackIndex is applied as
		// that sound type.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// The pending request is cleared after every result, granted or not, including codes
		// handled by the superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any shuffle mode other than SEQUENTIAL checks the on item.
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = subMenu.findItem(id);

				if (shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;

				switch (repeatMode)
				{
					// An unexpected repeat mode shares the OFF branch, so the off item is checked.
					default:
					case OFF:
					{
						id = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem repeatModeItem = subMenu.findItem(id);

				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Without a refresh action the item is removed and refreshMenuItem is nulled, so the
		// spinner methods leave the menu alone. Otherwise a spinner request made before the menu
		// existed is carried out now.
		if (!needRefreshAction)
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning)
			{
				startRefreshSpinner();
			}
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The keys written here mirror those onCreate reads back. Only a lookup still in progress
		// stores its item.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(TRACK_INFO_IS_SHOWING, showingTrackInfo);

		// The dialog's scroll offset is captured only while it is showing and its view exists;
		// otherwise the key is not written and onCreate reads 0.
		if (showingTrackInfo)
		{
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
		}

		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventHandled;

		switch (item.getItemId())
		{
			// Saves the scroll position before expanding, so the list can return there once the
			// new playlist arrives.
			case R.id.refresh:
			{
				saveScrollPosition();
				expandPlaylist();

				getAnalyticsEvent();
				getActivityTitleForAnalytics();

				eventHandled = true;
				break;
			}

			case R.id.stop:
			{
				// Stop goes through startService with the service's own stop action, so it takes
				// effect even if the binding is gone by the time it is handled.
				if (audioService != null)
				{
					String action = audioService.getStopAction();
					Class serviceClass = audioService.getClass();
					Intent intent = new Intent(action, null, this, serviceClass);
					startService(intent);
				}

				eventHandled = true;
				break;
			}

			case R.id.share:
			{
				// Example: now-playing text "Song A" for a remote item gives listening_to
				// formatted with "Song A", then a space and the item's uri. A no_track text is
				// skipped, and a screen without a service track falls back to the playlist's
				// current item.
				String text = "";

				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();

					if (nowPlayingText != null && nowPlayingText.length() > 0  && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0) { text += " "; }
						text += audioItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						text = buildNowPlayingText(audioItem);
					}
				}
				// If nothing could be built, the text falls back to listening_to with the app
				// name.
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				eventHandled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				eventHandled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// The shuffle cases report false, so the superclass still receives the selection
				// after the mode changes.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				eventHandled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				eventHandled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// The repeat choices count as handled only when a playlist exists, but the mode is
				// changed only in that case too.
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);

					eventHandled = true;
				}
				else
				{
					eventHandled = false;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);

					eventHandled = true;
				}
				else
				{
					eventHandled = false;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					eventHandled = true;
				}
				else
				{
					eventHandled = false;
				}

				break;
			}

			default:
			{
				eventHandled = false;
				break;
			}
		}

		// A handled item returns true; anything else goes to the superclass.
		return eventHandled ? eventHandled : super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onClick(View view)
	{
		if (view == null) { return; }

		int id = view.getId();

		if (id == R.id.play)
		{
			// The service is given this playlist, then the play action carries the current index,
			// or 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				String action = audioService.getPlayAction();
				Class serviceClass = audioService.getClass();
				Intent intent = new Intent(action, null, this, serviceClass);
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", currentIndex);

				intent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);

				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				String action = audioService.getPauseAction();
				Class serviceClass = audioService.getClass();
				Intent intent = new Intent(action, null, this, serviceClass);
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				String action = audioService.getStopAction();
				Class serviceClass = audioService.getClass();
				Intent intent = new Intent(action, null, this, serviceClass);
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, previous and next are sent to it. Otherwise
			// only the local index moves and the rows are redrawn, so the selection changes
			// without starting playback.
			if (isPlayingThisPlaylist())
			{
				String action = audioService.getPreviousAction();
				Class serviceClass = audioService.getClass();
				Intent intent = new Intent(action, null, this, serviceClass);
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				String action = audioService.getNextAction();
				Class serviceClass = audioService.getClass();
				Intent intent = new Intent(action, null, this, serviceClass);
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffleMode;
			String toastText;

			// Shuffle toggles between its two modes and shows which one is now active.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				toastText = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastText = getString(R.string.audio_shuffle_is_off);
			}

			setShuffleMode(shuffleMode, toastText);
		}

		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();

			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch(repeatMode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}

				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}

				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}

				default: { break; }
			}
		}
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index < 0) { return; }

		playTrackAt(index);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4
		// share, 6 track info) and the item id encodes the row, which onContextItemSelected
		// decodes.
		if (playlist == null || !playlist.isValidIndex(position)) { return; }

		AudioItem item = playlist.getItem(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is added only on devices that report a phone type.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem)
	{
		// The row position travels as the menu item id and the action as the group id; see
		// onCreateItemContextMenu. An item id of -1 is left to the superclass.
		int position = menuItem.getItemId();

		if (position == -1) { return super.onContextItemSelected(menuItem); }

		switch (menuItem.getGroupId())
		{
			// Ringtone
			case 1:
			{
				// On Android M and later, write-settings access must be granted first, so the
				// confirm dialog routes through the system settings screen. Otherwise it goes
				// straight to the storage permission check.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionThenSet(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}

				break;
			}

			// Notification sound
			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionThenSet(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}

				break;
			}

			// Alarm sound
			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						checkPermissionThenSet(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}

				break;
			}

			// Share
			case 4:
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;

					// Sharing from a row uses that row's item, not the track currently playing.
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);

						if (item != null)
						{
							String text = buildNowPlayingText(item);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}

				break;
			}

			// Track info
			case 6:
			{
				// Remembering the item before showDialog matters: onPrepareDialog reads
				// pendingTrackInfoItem to start the lookup.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GET_INFO);
					}
				}

				break;
			}

			// Download, then play
			case 11:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);

					// Only remote, non-live items can be downloaded. A new PendingIntent carrying
					// the PLAY intent, with a request code from IdGenerator.next(), lets the
					// download start playback of this row when it finishes.
					if (item != null && item.isRemote() && !item.type.isLiveStream())
					{
						int requestCode = IdGenerator.next();
						final Playlist desiredList = playlist;
						final String desiredTitle = item.title;

						Intent realIntent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.PLAY", null, this, AudioService.class);
						realIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", position);
						realIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);

						if (desiredList != null)
						{
							realIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_ID", desiredList.id);
						}

						realIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio373090_PlaylistManager.getActionPrefix());

						if (desiredTitle != null && !desiredTitle.isEmpty())
						{
							realIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TITLE", desiredTitle);
						}

						// The PLAY intent also carries a second PendingIntent that loads the saved
						// playlist JSON.
						Intent loadIntent = Audio373090_PlaylistManager.createLoadIntent(this, "Audio373090_playlist.json");
						realIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, realIntent, 0);

						if (pendingIntent != null)
						{
							// With a bound cache service the download starts directly; otherwise
							// the cache service is started with the DOWNLOAD action and the
							// autoplay extras.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(item.uri, false, true, pendingIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			// Download
			case 12:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);

					if (item != null && item.isRemote() && !item.type.isLiveStream())
					{
						// The same split applies to download only, with AUTOPLAY set to false when
						// the service has to be started.
						if (audioCacheService == null)
						{
							Intent cacheIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else
						{
							audioCacheService.downloadItem(item.uri);
						}
					}
				}

				break;
			}

			// Cancel download
			case 13:
			{
				// Cancelling needs a bound cache service; without one the choice does nothing.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(position);

					if (item != null)
					{
						String uri = item.uri;
						audioCacheService.cancelDownload(uri);
					}
				}

				break;
			}

			// Play now
			case 14:
			case 15:
			{
				// Groups 14 and 15 both play the row and record the analytics calls.
				playTrackAt(position);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause
			case 16:
			{
				// Pause and stop act only on the row that is the service's current track in this
				// same playlist; other rows are ignored.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			// Stop
			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}

			// Restart
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					// For the current row, restart seeks to 0 and resets the cache priority. For
					// another row only the priority is reset, which needs the cache service. Rows
					// are redrawn only if something changed.
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemPriority(playlist.getUri(position), 0);
						}

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemPriority(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			// Delete from cache
			case 19:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);

					if (item != null)
					{
						// Without a bound cache service, deletion is requested by starting the
						// service with the DELETE action.
						if (audioCacheService == null)
						{
							Intent cacheIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", item.uri);
							startService(cacheIntent);
						}
						else
						{
							audioCacheService.deleteItem(item.uri);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		return true;
	}

	private String getRingtoneTypeName(int type)
	{
		int resId = R.string.ringtone;

		switch (type)
		{
			// Only the three RingtoneManager types are accepted; any other value throws
			// IllegalArgumentException.
			case RingtoneManager.TYPE_RINGTONE:        { resId = R.string.ringtone;            break; }
			case RingtoneManager.TYPE_NOTIFICATION:    { resId = R.string.notification_sound;  break; }
			case RingtoneManager.TYPE_ALARM:           { resId = R.string.alarm_sound;         break; }
			default:                                   throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		String retval = getString(resId);

		return retval;
	}

	private boolean canWriteSettings()
	{
		boolean retval;

		// Below Android M write-settings access is granted at install time, so this reports true.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			retval = Settings.System.canWrite(this);
		}
		else
		{
			retval = true;
		}

		return retval;
	}


	@TargetApi(Build.VERSION_CODES.M)
	private void requestWriteSettingsPermission(final int type, final int position)
	{
		String message = getString(R.string.write_settings_permission_request);

		// The pending request is recorded before the dialog opens, so onActivityResult can resume
		// it when the settings screen returns.
		pendingPermissionType = type;
		pendingTrackIndex = position;

		DialogInterface.OnClickListener yesNo = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// showConfirmDialog uses this listener for both buttons, so `which` tells OK (open
				// settings) from Cancel (drop the request).
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system write-settings page for this package, and the result
						// returns under REQ_WRITE_SETTINGS.
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri packageUri = Uri.parse("package:com.bravenix.campursari.mp3.populer");
						permissionIntent.setData(packageUri);
						startActivityForResult(permissionIntent, REQ_WRITE_SETTINGS);

						break;
					}

					default:
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(message, yesNo, cancel);
	}

	private void checkPermissionThenSet(int permissionType, int position)
	{
		// Stored first so that onRequestPermissionsResult, or the rationale dialog, knows the type
		// and row.
		pendingPermissionType = permissionType;
		pendingTrackIndex = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Show an explanation first if needed
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener yesNo = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The sound type is used as the request code, so
								// onRequestPermissionsResult maps it back to a ringtone type.
								ActivityCompat.requestPermissions(Audio373090.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}

							default:
							{
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(message, yesNo, cancel);
			}
			else
			{
				// No explanation needed, so immediately request permission
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
			}
		}
		else // We have permission, so set it directly
		{
			// Types outside 1 to 3 match no case and set nothing, but the pending state is still
			// cleared.
			switch (permissionType)
			{
				case 1: { setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE); break; }
				case 2: { setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION); break; }
				case 3: { setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM); break; }
			}

			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private static boolean hasExternalStorage()
	{
		// Only a read-write mount counts; a read-only or missing external store reports false.
		boolean retval = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());

		return retval;
	}

	private boolean hasTelephony()
	{
		boolean retval = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// A missing TelephonyManager leaves the result true; only a phone type of NONE makes it
		// false.
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			retval = false;
		}

		return retval;
	}

	@SuppressWarnings("ConstantConditions")
	private void setRingtoneFromItem(int position, int ringtoneType)
	{
		if (hasExternalStorage())
		{
			if (playlist != null)
			{
				// An index outside the playlist is treated like a missing item, and a toast is
				// shown.
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// A ringtone needs telephony; notification and alarm sounds can still be
						// set on such a device.
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// SetRingtoneService receives the item, the playlist folder and the
							// type, and reports back through the broadcasts SetRingtoneReceiver
							// listens for.
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(ringtoneIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// The saved preference wins. Because loadSavedShuffleMode defaults to SEQUENTIAL, the
		// playlist, service and hard fallbacks are reached only when no preferences object is
		// returned.
		Playlist.ShuffleMode retval = loadSavedShuffleMode();

		if (retval == null)
		{
			if (playlist != null)
			{
				retval = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					retval = audioService.getShuffleMode();
				}
				else
				{
					retval = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return retval;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Same precedence as getShuffleMode, with OFF as the stored default.
		Playlist.RepeatMode retval = loadSavedRepeatMode();

		if (retval == null)
		{
			if (playlist != null)
			{
				retval = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					retval = audioService.getRepeatMode();
				}
				else
				{
					retval = Playlist.RepeatMode.OFF;
				}
			}
		}

		return retval;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			// Turning shuffle on reshuffles the local playlist at once.
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;

		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when its order differs from the local one, or
			// when there is no local playlist.
			boolean different = playlist != null ? !serviceList.hasSameOrder(playlist) : true;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && different)
			{
				serviceList.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				// commit writes the preference synchronously, so a following getShuffleMode
				// already sees the new value.
				editor.putString(SP_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}


	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// The service is updated first, then the local playlist, the icon and the stored
		// preference.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString(SP_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// The toast is created once with empty text and reused for every later message.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);

		if (iconView != null)
		{
			switch(repeatMode)
			{
				// OFF uses the secondary tint. ONE_TRACK switches to the repeat-one drawable, and
				// both active modes use the primary tint.
				case OFF:
				{
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleButton == null) { return; }

		switch(shuffleMode)
		{
			case SEQUENTIAL:
			{
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case SHUFFLE:
			{
				// SHUFFLE changes only the tint and keeps the drawable already shown.
				shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			default:
			{
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private String buildNowPlayingText(AudioItem audioItem)
	{
		String retval = "";

		if (audioItem != null)
		{
			String title = audioItem.title;

			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title "Song" with no album, artist "Band" and year "1999" gives "Song
				// (Band, 1999)". With an album too it gives "Song (Album, Band, 1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";

					if (hasAlbum)
					{
						title += album;

						if (hasArtist)
						{
							title += ", " + artist;
						}

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;

						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				retval = title;
				// A remote item has its uri appended after a space. An item without a title uses
				// its uri alone.
				boolean hasUri = audioItem.isRemote();

				if (hasUri)
				{
					if (retval.length() > 0) { retval += " "; }

					retval += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0)
				{
					retval = audioItem.uri;
				}
			}
		}

		// The result is always wrapped in listening_to, even when it is empty.
		retval = getString(R.string.listening_to, retval);

		return retval;
	}

	@SuppressWarnings("ConstantConditions")
	private void restoreScrollPosition()
	{
		// Activity-private preferences, separate from the shared file returned by getPrefs; a
		// missing index scrolls to row 0.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();

			// NO_POSITION (-1) is returned when no row is fully visible, for example in an empty
			// list, and is stored as 0.
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", position);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373090.PlaylistManager.action.SAVE", null, this, Audio373090_PlaylistManager.class);
		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373090_playlist.json");

		// The playlist travels through the manager's static holder rather than the intent, and is
		// set before the service is started.
		Audio373090_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void loadPlaylist(long maxAgeInMilliSecs)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a saved
		// file older than maxAgeInMilliSecs is presumably the not-loaded case.
		Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373090.PlaylistManager.action.LOAD", null, this, Audio373090_PlaylistManager.class);
		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373090_playlist.json");
		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);

		startService(intent);
	}

	private void startRefreshSpinner()
	{
		// Without the menu item the request stays in refreshSpinning for onCreateOptionsMenu. With
		// it, the action view expands at once and the flag is cleared.
		refreshSpinning = true;

		if (refreshMenuItem != null)
		{
			refreshSpinning = false;

			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// The flag is cleared even when no menu item exists, so a later onCreateOptionsMenu does
		// not start the spinner again.
		refreshSpinning = false;
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null) { return; }

		// The adapter is created once; later playlists are swapped into it so the RecyclerView
		// keeps its adapter.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373090));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Autoplay waits until both the playlist and the service exist; otherwise the pending
		// values stay for onServiceConnected.
		if (playlist == null || audioService == null) { return; }

		boolean isSame;

		if (autoPlayTrack >= 0)
		{
			isSame = playlist.isSameAs(audioService.getPlaylist());

			// The requested track plays only if the service is stopped, or paused on a different
			// playlist. A service busy with this list keeps playing, but the request is still
			// consumed.
			if (audioService.isStopped() || ((audioService.isPaused() && !isSame)))
			{
				playTrackAt(autoPlayTrack);
			}

			autoPlayTrack = -1;
		}
		else
		{
			if (!playFirstTrack) { return; }

			isSame = playlist.isSameAs(audioService.getPlaylist());

			if (audioService.isStopped() || ((audioService.isPaused() && !isSame)))
			{
				playTrackAt(0);
			}
		}

		playFirstTrack = false;
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file holding the shuffle and repeat modes, separate from the
		// activity-private file that stores the scroll position.
		SharedPreferences retval = getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", Context.MODE_PRIVATE);

		return retval;
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode retval = null;
		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			String value = preferences.getString(SP_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a
			// RepeatMode constant name.
			retval = Playlist.RepeatMode.valueOf(value);
		}

		return retval;
	}


	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode retval = null;
		SharedPreferences preferences = getPrefs();

		if (preferences != null)
		{
			String value = preferences.getString(SP_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			// Enum.valueOf likewise throws if the stored string is not a ShuffleMode constant
			// name.
			retval = Playlist.ShuffleMode.valueOf(value);
		}

		return retval;
	}

	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			// The local index moves even when nothing is sent to the service.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		// The item comes from the adapter; without an adapter or a service, no play request is
		// sent.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			// Rebuild the media player queue, and start loading the current track

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);

			String action = audioService.getPlayAction();
			Class serviceClass = audioService.getClass();
			Intent intent = new Intent(action, null, this, serviceClass);
			intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updatePlaybackUi rewrite the title for the new
			// track.
			trackTitleView = null;

			// If the service is not bound yet, the same PLAY intent is used to bind, and
			// onServiceConnected refreshes the controls later.
			if (!serviceBound)
			{
				bindRequested = true;

				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both exist and the service's playlist is the same list as this
		// activity's.
		boolean retval = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());

		return retval;
	}

	// Keeps the service's current track selected in the reloaded playlist, then hands the playlist to the service
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service list does not match the activity's playlist, it must at least be the
		// same list as newPlaylist, or the service keeps its own list. The service's current index
		// is trusted if it still points at the service's current item; otherwise that item is
		// looked up in newPlaylist, first as an item and then by uri.
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.logState();

				if (!serviceList.matches((Object) playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
					{
						return;
					}

					int index = serviceList.getCurrentIndex();

					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The player state is copied into the new list, and then the service is handed it
				// with its start position reset.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean cacheFileExists(String path)
	{
		// False for an empty path or an unbound cache service; the file path comes from the cache
		// service's getItemPath.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
	}

	private void updatePlaybackUi()
	{
		// The seek bar is looked up again on every call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) { return; }

		// Without a service on this playlist, the controls are reset to a no-track state and the
		// rows are redrawn to clear any highlight.
		if (audioService == null || !isPlayingThisPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack())
		{
			// The seek bar range is the track duration in milliseconds, so progress values are
			// positions in ms.
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when no title view is cached, no status is set, or the
			// status is no_track, so an error or status message set by a broadcast stays.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				String trackTitle = audioService.getNowPlayingText();
				setTrackTitle(trackTitle);
			}

			String currentTime;
			int timeMilliSecs;

			timeMilliSecs = audioService.getCurrentPosition();

			if (timeMilliSecs != -1)
			{
				seekBar.setProgress(timeMilliSecs);
				currentTime = TimeFormatter.format(timeMilliSecs);
			}
			else
			{
				seekBar.setProgress(0);
				currentTime = "0:00";
			}

			setCurrentTimeText(currentTime);

			String totalTime;
			timeMilliSecs = audioService.getDuration();
			totalTime = timeMilliSecs != -1 ? TimeFormatter.format(timeMilliSecs) : "0:00";

			setTotalTimeText(totalTime);

			if (audioService.isPlaying())
			{
				// Repeat every second
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		// Only user drags seek the service, and only on this playlist; the time label follows the
		// drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (!fromUser) { return; }
				if (audioService == null) { return; }

				if (isPlayingThisPlaylist())
				{
					audioService.seekTo(progress);
				}

				setCurrentTimeText(TimeFormatter.format(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
		});

		updatePlayPauseVisibility(audioService.isPlaying());
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
	{
		// -1 means the swatch has no vibrant colour, so the button bar keeps its background.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;

			LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);

			if (buttonBar != null)
			{
				buttonBar.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(mutedColor);
	}

	@SuppressWarnings("ConstantConditions")
	private void applyToolbarColors(int mutedColor)
	{
		// With no muted colour (-1), the primary colour comes from the toolbar theme. If the
		// attribute is missing (id 0), the previous primary colour stays.
		if (mutedColor == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

			if (themeId != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else
		{
			primaryColor = mutedColor;
		}

		// The secondary tint defaults to the primary and is derived from it through the toolbar
		// theme when one exists.
		secondaryColor = primaryColor;

		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
		}

		ImageView imageView = null;
		imageView = (ImageView) findViewById(R.id.play);

		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);

		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = null;
		textView = (TextView) findViewById(R.id.track_title);

		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);

		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);

		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);

		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);

		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void updatePlayPauseVisibility(boolean isPlaying)
	{
		// The pause button shows only while the service is playing this playlist; in every other
		// case the play button shows.
		boolean isForThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isForThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isForThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void setCurrentTimeText(String text)
	{
		// The view is looked up once and then cached in the field.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			// The label may have been hidden by the last blink, so it is forced visible after the
			// timer stops.
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when no title view exists, so onSaveInstanceState still
		// saves it.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}


	private static String getAnalyticsEvent()
	{
		// Always returns "audio_event".
		String retval = "Audio".toLowerCase() + "_event";

		return retval;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		String retval = getString(R.string.Audio373090_activity_title);

		return retval;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stores an expander-built playlist in the manager's holder, then starts the manager with the
	 * four resource arrays and the JSON file name, asking it to save after expanding. The spinner
	 * runs until a PLAYLIST_EXPANDED or ERROR broadcast arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373090.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio373090_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio373090/playlist_2";
		expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio373090_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373090_track_files);
		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373090_track_titles);
		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373090_track_descriptions);
		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373090_track_types);
		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373090_playlist.json");
		intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Background pass that reconciles the cache service's per-track entries with the files on disk
	 * and the service's playback state; owner must be set before execute. Returns a Boolean that
	 * tells onPostExecute whether the rows need redrawing.
	 */
	final class CacheUpdateTask extends AsyncTask
	{
		Audio373090 owner;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			// Nothing is reconciled without both a playlist and a cache service, and the result is
			// then false.
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				boolean hasWifi = NetworkState.isStorageAvailable();
				boolean hasMobile = NetworkState.isDownloadAllowed();

				// If the audio service is active, sync the cache states with its current track

				if (owner.audioService != null)
				{
					// When the service holds another list, the current item is AudioItem.empty(),
					// so no row counts as the playing track.
					boolean hasMatchingList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem = hasMatchingList ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = owner.playlist.getItem(index);

						if (item != null)
						{
							String uri = item.uri;
							boolean isPlayingThisTrack = item.isSameAs(currentItem);

							if (owner.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);

								// A cached entry keeps its flag only if hasWifi is true and its
								// file exists. A DOWNLOADED entry without the flag gets it under
								// the same test, or falls back to NONE.
								if (cacheItem.cached)
								{
									if (!(hasWifi && owner.cacheFileExists(cacheItem.fileName)))
									{
										owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (hasWifi && owner.cacheFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								// A QUEUED remote, non-live item is downloaded when hasMobile
								// allows it. A PLAYING or STREAMING entry that is not the
								// service's track is marked STOPPED.
								if (hasMobile && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isRemote() && !item.type.isLiveStream())
									{
										owner.audioCacheService.downloadItem(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!hasMatchingList || !isPlayingThisTrack))
								{
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current track takes STREAMING or PLAYING while it
							// plays, or PAUSED when paused; any other state leaves the entry
							// alone.
							if (hasMatchingList && isPlayingThisTrack)
							{
								CacheItem.CacheState state;

								if (owner.audioService.isPlaying())
								{
									state = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!owner.audioService.isPaused())
									{
										continue;
									}

									state = CacheItem.CacheState.PAUSED;
								}

								owner.audioCacheService.setItemStatus(uri, state);
								changed = true;
							}
						}
					}
				}

				// Not playing, so get the file status directly from the cache

				else
				{
					// With no service, only the cached flag and the file presence are reconciled,
					// and each entry that is touched counts as a change.
					int count = owner.playlist.size();

					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = owner.playlist.getItem(index);

						if (item != null)
						{
							String uri = item.uri;

							if (owner.audioCacheService.containsItem(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getItem(uri);

								if (cacheItem.cached)
								{
									if (hasWifi && owner.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}

									owner.audioCacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (hasWifi && owner.cacheFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (owner.playlist != null)
				{
					AudioCacheService audioCacheService = owner.audioCacheService;
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Object val)
		{
			Boolean changed = (Boolean) val;

			// Rows are redrawn only if the pass was not cancelled and reported a change.
			if (!isCancelled() && changed)
			{
				// Update the adapter if something has changed

				if (owner.recyclerView != null)
				{
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@SuppressWarnings({"ConstantConditions", "deprecation"})
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean syncService;

			// syncService is computed before the playlist field is replaced, so it compares
			// against the previous playlist. The loaded playlist gets the current preference
			// modes, is synced with the service, shown and saved back.
			if ("com.bravenix.campursari.mp3.populer.Audio373090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio373090_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					savePlaylist();

					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					// After a load, a service that is paused on this playlist makes the time label
					// blink again.
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}

			else if ("com.bravenix.campursari.mp3.populer.Audio373090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy, so the playlist is rebuilt from resources, which ends in
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			}

			else if ("com.bravenix.campursari.mp3.populer.Audio373090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded case, except that the manager was already asked to save
				// after expanding, and the spinner stops whether or not a playlist was produced.
				syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist reloadedPlaylist = Audio373090_PlaylistManager.getCurrentPlaylist();

				if (reloadedPlaylist != null)
				{
					playlist = reloadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (syncService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshSpinner();
			}

			else if (!"com.bravenix.campursari.mp3.populer.Audio373090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.bravenix.campursari.mp3.populer.Audio373090.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// SAVED broadcasts are ignored. For ERROR, only ERROR_EXPANDING stops the spinner,
				// and a status string that is not a PlaylistStatus name throws from valueOf.
				String value = intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS");

				if (value != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(value);

					switch (status)
					{
						case ERROR_EXPANDING:  { stopRefreshSpinner(); break; }
						default:	   break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Registered in onStart for RINGTONE_SET and ERROR; receiving either leaves the screen
			// unchanged.
			String action = intent.getAction();

			if ("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and must tell them apart by `which`; Back or a touch
		// outside calls the cancel listener instead.
		android.support.v7.app.AlertDialog.Builder yesNo = new android.support.v7.app.AlertDialog.Builder(this)
				            .setMessage(message)
				            .setPositiveButton(android.R.string.ok, listener)
				            .setNegativeButton(android.R.string.cancel, listener)
				            .setOnCancelListener(cancelListener);

		android.support.v7.app.AlertDialog alert = yesNo.create();
		alert.show();
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		@SuppressWarnings("ConstantConditions")
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts are acted on only while the service holds this playlist, so another audio
			// screen's playback does not change these controls.
			String action = intent.getAction();

			// Ignore messages from audio that are not for the audio activity

			if (!isPlayingThisPlaylist()) { return; }

			if ("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.STATE");

				int playerType = intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException if the STATE extra is missing, and
				// IllegalArgumentException for an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);

				switch(state)
				{
					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseVisibility(false);
						stopBlinking();

						// On stop, a real track title is blanked, while a no_track title is left
						// in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						// The pause button shows as soon as preparation starts, before audio is
						// heard.
						updatePlayPauseVisibility(true);
						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Playing:
					{
						// A full refresh sets the duration and restarts the once-per-second
						// progress updates.
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					}

					case Paused:
					{
						updatePlayPauseVisibility(false);
						startBlinking();
						break;
					}

					default: { break; }
				}

				// Every state change redraws the rows so the playing row's indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}

			else if ("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.NOW_PLAYING_TEXT");
				boolean stopped = audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped;

				// An empty text shows no_track. A new text arriving while the service is stopped
				// blanks the title, unless no_track is showing.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}

				setTrackTitle(text);
			}

			else if ("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.bravenix.campursari.mp3.populer.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.ERROR_MESSAGE");

				if (error != null)
				{
					// The service's error message takes over the title line until the next title
					// change.
					setTrackTitle(error);
				}
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		// Called from lookup-task callbacks, so the task references are cleared at once and the
		// dialog work is posted to the UI thread through handler.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_INFO);

					// The comparison with ShoutcastInfo.empty() is by reference, as is the empty
					// value passed by the non-stream and failure paths.
					if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String EOL = System.getProperty("line.separator");

						// With a song title from the stream, the dialog title becomes the item
						// title, two line separators and then the song title.
						trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? audioItem.title + EOL + EOL + shoutcastInfo.getSongTitle() : audioItem.title;

						// Status is online for any non-zero status, followed by one line each for
						// current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + EOL;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + EOL;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + EOL;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}

					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// showDialog makes onPrepareDialog fill the fields that were just set.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	private boolean isNewHtml(String html)
	{
		// True for a non-null uri that differs from the last uri whose status page failed.
		boolean retval = html != null && !html.equals(lastBadHtml);

		return retval;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		// Managed dialogs are created once per id; later showings only call onPrepareDialog.
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog yesNo = new android.support.v7.app.AlertDialog.Builder(this)
								  .setTitle(R.string.track_info_dialog_title)
								  .setView(trackInfoView)
								  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								  {
									  @Override
									  public void onClick(DialogInterface dialog, int which)
									  {
										  showingTrackInfo = false;
									  }
								  }).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();

				dialog = yesNo;
				break;
			}

			case DIALOG_GET_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog aborts the running lookup and discards the
				// dialog, so the next request creates a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(DIALOG_GET_INFO);
						}
					}
				});

				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@SuppressWarnings({"deprecation", "ConstantConditions"})
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Each section (heading, divider and text) is shown only when its value is
				// non-empty, and hidden entirely otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView valueTextView = null;

					valueTextView = trackInfoView.findViewById(R.id.title_text);

					if (valueTextView != null)
					{
						// An empty title is replaced by the track_has_no_title string.
						String info = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
						valueTextView.setText(info);
					}

					View headingView, lineView;

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					valueTextView = trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (valueTextView != null) { valueTextView.setText(trackInfoArtist); valueTextView.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (valueTextView != null) { valueTextView.setVisibility(View.GONE); }
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					valueTextView = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (valueTextView != null) { valueTextView.setText(trackInfoAlbum); valueTextView.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (valueTextView != null) { valueTextView.setVisibility(View.GONE); }
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					valueTextView = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (valueTextView != null) { valueTextView.setText(trackInfoYear); valueTextView.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (valueTextView != null) { valueTextView.setVisibility(View.GONE); }
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					valueTextView = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (valueTextView != null) { valueTextView.setText(trackInfoShoutcast); valueTextView.setVisibility(View.VISIBLE); }
					}
					else
					{
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (valueTextView != null) { valueTextView.setVisibility(View.GONE); }
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					valueTextView = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
						if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
						if (valueTextView != null)
						{
							valueTextView.setText(trackInfoDescription);
							valueTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is restored in a post so it runs after the
								// description text has been laid out.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null) { headingView.setVisibility(View.GONE); }
						if (lineView != null) { lineView.setVisibility(View.GONE); }
						if (valueTextView != null) { valueTextView.setVisibility(View.GONE); }
					}
				}

				break;
			}

			case DIALOG_GET_INFO:
			{
				final AudioItem currentItem = pendingTrackInfoItem;

				// With no pending item there is nothing to look up; the progress dialog is removed
				// on the next loop pass, not while it is being prepared.
				if (currentItem == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GET_INFO);
							}
						});
					}

					return;
				}

				// Live streams get a status-page lookup unless their uri failed before, in which
				// case the dialog opens at once without stream details.
				if (currentItem.type.isLiveStream())
				{
					if (isNewHtml(currentItem.uri))
					{
						pendingTrackInfoItem = currentItem;

						StreamInfoTask.LoadCallback listener = new StreamInfoTask.LoadCallback()
						{
							@Override
							public void onLoaded(ShoutcastInfo info)
							{
								showTrackInfo(currentItem, info);
							}

							@Override
							public void onError(String uri, int code)
							{
								// A page that is not a status page, or a failed request, is not fetched again.
								if (code == StreamInfoTask.ERROR_BAD_PAGE || code == StreamInfoTask.ERROR_REQUEST_FAILED)
								{
									// Remembered so isNewHtml skips this uri the next time details
									// are requested.
									lastBadHtml = uri;
								}
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(currentItem.uri);
					}
					else
					{
						showTrackInfo(currentItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					// Non-stream items go to AssetInfoTask for bundled assets or to HtmlFetchTask
					// otherwise, and both end in showTrackInfo.
					pendingTrackInfoItem = currentItem;

					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							showTrackInfo(currentItem, ShoutcastInfo.empty());
						}
					};

					if (currentItem.isAsset())
					{
						AssetInfoTask trackInfoTask1 = new AssetInfoTask(listener);
						trackInfoTask = trackInfoTask1;

						try
						{
							String name = currentItem.uri;
							String folder = playlist != null ? playlist.folder : null;

							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3"; an empty or null folder uses the uri as it is.
							if (folder != null && !"".equals(folder))
							{
								name = folder + "/" + name;
							}

							AssetFileDescriptor fd = getAssets().openFd(name);

							trackInfoTask1.execute(fd);
						}

						catch (IOException ex)
						{
							// If the asset cannot be opened, the lookup state is cleared and the
							// dialog opens with the item's own title and description.
							ex.printStackTrace();

							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(currentItem, ShoutcastInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						HtmlFetchTask trackInfoTask1 = new HtmlFetchTask(listener);
						trackInfoTask = trackInfoTask1;
						trackInfoTask1.execute(currentItem.uri);
					}
				}

				break;
			}
		}
	}

	/**
	 * -1 until onCreate reads the rotation of the default display.
	 */
	private int displayRotation = -1;
	/**
	 * Volatile, so a write from the StreamInfoTask error callback is seen by later isNewHtml
	 * calls; it is also saved in the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * The lookup task currently running, if any; cleared when its result reaches showTrackInfo or
	 * when the progress dialog is cancelled.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * The dialog fields below are saved in onSaveInstanceState and restored in onCreate, so an
	 * open track-info dialog survives recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackInfoItem;

	/**
	 * Request code for the write-settings screen, distinct from the permission request codes 1 to
	 * 3.
	 */
	private static final int REQ_WRITE_SETTINGS = 50;
	/**
	 * Bundle keys; each one is written in onSaveInstanceState and read in onCreate.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String TRACK_INFO_IS_SHOWING = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Ids for the managed track-info and progress dialogs, used by showDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_INFO = 3;

	/**
	 * Keys inside the getPrefs file that hold the ShuffleMode and RepeatMode constant names.
	 */
	private static final String SP_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String SP_REPEAT_MODE = "REPEAT_MODE";
}
