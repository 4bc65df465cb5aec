/*
 * Drives a screen that lists audio tracks and controls their playback through a bound
 * AudioService, with play, pause, previous, next, shuffle and repeat controls, a seek bar and a
 * time label. The playlist is either built at once from resource arrays or loaded, expanded and
 * saved by the Audio373102_PlaylistManager service, whose local broadcasts swap a new Playlist
 * into both the list adapter and the player. Player state arrives as local broadcasts that onStart
 * registers and onStop removes, so each start rebinds and redraws the controls. Context-menu
 * actions set a track as a system sound after permission checks, share it, or fetch its details
 * into managed dialogs.
 */
package com.bravenix.campursari.mp3.populer;

import android.Manifest.permission;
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
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Lifecycle order matters here: onCreate builds or requests the playlist, onStart binds the
 * service and registers the receivers, onServiceConnected reconciles the activity's list with the
 * service's, and onStop saves, unbinds and unregisters. Many fields hold state that must survive
 * recreation, so the keys written in onSaveInstanceState and read in onCreate must stay identical.
 */
public class Audio373102 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{

    /**
     * onStop cancels this task and drops the reference; the task's loop checks isCancelled between
     * items, so a cancel ends it early.
     */
    private TrackCacheTask trackCacheTask;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected leaves it set. Nearly every player action is skipped while it is null.
     */
    private AudioService audioService;
    /**
     * Filled only by cacheServiceConnection. While it is null, download and delete actions are
     * sent to AudioCacheService through startService instead of direct calls.
     */
    private AudioCacheService audioCacheService = null;
    /**
     * Set when the cache connection arrives and cleared, together with pendingTask, when it drops.
     */
    private boolean cacheBound;
    private AdHolder pendingTask;
    private static boolean sFirstRun = true;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the key "material".
     */
    private static ParentReachabilityChecker parentChecker = new ParentReachabilityChecker();
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved across recreation, applied again in
     * onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppInfo.getAppNameResId, and the
     * share actions pass it to AppInfo.getAppName for their fallback text.
     */
    int accentColor = -1;

    /**
     * Track-info dialog content, filled by applyTrackInfo or the fetch callbacks and read by
     * onPrepareDialog, where a null or empty value hides that section. All six are written to
     * saved state, so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A waiting set-as-sound request: the request code (1 ringtone, 2 notification, 3 alarm) and
     * the list position picked in the context menu, which is what pendingSoundType holds. Both are
     * -1 when nothing waits, and each path that finishes or abandons a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Asks setupRecyclerAdapter and onServiceConnected to start track 0 once the list and the
     * player are both ready; onCreate clears it.
     */
    private boolean refreshPlaylistPending;
    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a quick second message replaces the first instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Item whose details are being fetched; non-null means a fetch is in progress.
     * onSaveInstanceState stores it so the fetch can run again after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last page or stream that came back unusable; isNewBadHtml compares against it,
     * and saved state carries it under the "LastBad7Html" key. volatile makes each write from a
     * callback visible to other threads at once.
     */
    volatile String lastBadHtml;

    /**
     * Background of the controls bar, taken from the toolbar swatch once onToolbarSwatchReady
     * reports one.
     */
    private int toolbarColor;
    /**
     * Tint of the main controls; secondaryColor dims the shuffle and repeat indicators in their
     * off state. applyThemeColors replaces both starting values.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound turns true when the connection arrives; bindRequested turns true as soon as
     * bindService is called, so onStart does not bind twice while a bind is in flight and onStop
     * unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * playlistExpandable decides whether the list comes from the playlist manager;
     * needRefreshAction keeps the refresh item in the menu; progressWhenReady asks
     * onCreateOptionsMenu to start the refresh animation once the menu exists. All three survive
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Last text put in the title, kept even without a title view; it is saved across recreation
     * and compared with the "no track" string to decide whether the service's text may overwrite
     * it.
     */
    private String statusText;

    /**
     * Decide which context-menu entries are added and which selections are acted on;
     * shareOptionEnabled instead controls the share action in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * List position to start once both the playlist and the service exist, read from the
     * "AutoPlayTrack" extra on a fresh launch only. -1 means none, and it is reset to -1 after
     * use.
     */
    private int autoPlayTrack = -1;
    /**
     * True while the track-info dialog should be filled; the dialog's OK button and cancel clear
     * it, and onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Looked up lazily and cached; updatePlayPauseButtons shows one of the two and hides the
     * other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Refresh action taken from the options menu; null before onCreateOptionsMenu runs and when
     * the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Blink phase of the current-time label, flipped on each run of the blink runnable.
     */
    private boolean labelBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it change dialogs and
     * views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Re-fetched by refreshPlaybackUi and cleared in onStop; progressUpdater and the position
     * broadcast skip their work while it is null.
     */
    private SeekBar seekBar;

    /**
     * Cached title view, cleared in onStop and playTrack so the next lookup, and the title check
     * in refreshPlaybackUi, start from scratch.
     */
    private TextView trackTitleView;

////////////////////////////////////////////////////////////////////////////////////////////////////
// Override superclass methods

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio373102_activity_title);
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

    /**
     * Class names of the screens this activity may return to, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved state, then gets the playlist by one of three routes:
     * build it from resource arrays at once, ask the playlist manager to load a saved copy, or,
     * when the manager is already loading or expanding, wait for its broadcast. The receiver for
     * those broadcasts is registered in onStart, which runs after this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio373102_activity_title);

        // The controls layout is inflated into the stub; NO_ID leaves the inflated root with the
        // id from its own layout. If inflation yields no view, the stub is hidden instead.
        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            musicControlStub.setInflatedId(View.NO_ID);
            View controlsView = musicControlStub.inflate();
            if (controlsView == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // The fields are null on a new instance, so the buttons are looked up here and reused
        // later; this activity handles all their clicks in onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: later methods call recyclerView directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        // Restore state
        boolean getTrackInfo = false;
        // Keys here must match those written in onSaveInstanceState. A non-null saved pendingItem
        // means a track-info fetch was running, which also changes the cache age used below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            getTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title goes through setTrackTitle, which writes the same text back into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Extras are read only on a fresh launch, so recreation after rotation does not start
        // auto-play again.
        final Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPlaylistPending = false;
        // With the manager idle, the track types and files decide whether the list needs expanding
        // by the manager or can be built here.
        if (!Audio373102_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio373102_track_types, R.array.Audio373102_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved playlists are reused for one day
                long cacheTime = showingTrackInfo || getTrackInfo ? 0 : 86400000L;
                loadPlaylistWithMaxAge(cacheTime);
            }
            else {
                // A list that needs no expanding is built synchronously with the saved shuffle and
                // repeat modes and shown at once. It uses the same id as expandPlaylist, so both
                // routes name the same playlist.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio373102/playlist_6";
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio373102_track_files, R.array.Audio373102_track_titles,
                        R.array.Audio373102_track_descriptions, R.array.Audio373102_track_types);
                resourceExpander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupRecyclerAdapter();
            }
        }
        else {
            // The manager is busy, so the playlist will arrive by broadcast. On a fresh launch the
            // flags are recomputed; after recreation they came from saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio373102_track_types, R.array.Audio373102_track_files);
            }
            if (Audio373102_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, this only sets progressWhenReady.
                startRefreshProgress();
            }
        }

        // Allow volume keys to change media streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is captured from the live dialog only
     * while it is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * onPause sets the flag back to false on the next pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 means no swatch text color, which leaves the controls background as it is; the window
     * color still goes to applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchTextColor, int windowBackgroundColor) {
        if (toolbarSwatchTextColor != -1) {
            toolbarColor = toolbarSwatchTextColor;
            final LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(windowBackgroundColor);
    }

    /**
     * Resolves primaryColor (the given color, or the toolbar theme's primary color) and
     * secondaryColor (the theme's secondary color derived from primary, or primary itself when the
     * theme attribute is missing), then tints the controls: play, pause, previous, next, title and
     * times get primary, shuffle and repeat get secondary. With -1 and no theme attribute,
     * primaryColor keeps its last value.
     */
    private void applyThemeColors(int windowBackgroundColor) {
        if (windowBackgroundColor == -1) {
            final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                final int white = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                windowBackgroundColor = white;
                primaryColor = white;
            }
        }
        else {
            primaryColor = windowBackgroundColor;
        }
        secondaryColor = primaryColor;
        final int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            final int grayed = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
            secondaryColor = grayed;
        }

        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView nowPlayingText = (TextView)findViewById(R.id.track_title);
        if (nowPlayingText != null) {
            nowPlayingText.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        final ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Loads the banner again once the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Left empty, so leaving the screen through Home triggers nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes what onStart set up and saves an expandable list; broadcasts sent while the activity
     * is stopped are missed, and onStart redraws from the service state instead.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on each stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio373102_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancels with interruption; the task's loop also stops between items.
        if (trackCacheTask != null) {
            trackCacheTask.cancel(true);
            trackCacheTask = null;
        }

        // Detach from AudioService
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Forces fresh view lookups after the next start.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected starts the blinker again after the next bind if playback is paused.
        if (blinker != null) {
            blinker.stop();
        }

        // Collapses the refresh action and clears progressWhenReady, even while an expand is still
        // running.
        stopRefreshProgress();
    }

    /**
     * Only expandable lists are refreshed. EXPANDED starts a new expand so the list is rebuilt;
     * SAVED reloads the stored copy if it is at most 86400000 ms old; any other status changes
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // Start the playlist, so it can refresh if needed
            final PlaylistStatus playlistStatus = Audio373102_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    /**
     * Cancels a running info fetch; the fetch callbacks hold the activity only weakly. The service
     * was already unbound in onStop, so only the reference is dropped here.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves list scroll, player state and current index to this activity's own preferences on
     * every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Binds the player and registers the three receivers. Each step is guarded, so a second
     * onStart with no onStop between adds nothing. refreshPlaybackUi runs last, so the controls
     * show the idle layout while audioService is still null and the service's state otherwise.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Bind to AudioService
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and PLAYER_TYPE 0 travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent audioServiceIntent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Track media player state changes
        if (audioServiceReceiver == null) {
            // Five player broadcasts are routed to AudioServiceReceiver; LocalBroadcastManager
            // keeps them inside this app's process.
            final IntentFilter intentFilter = new IntentFilter("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.bravenix.campursari.mp3.populer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Track ringtone state changes
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Track playlist load/expand state changes
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Builds the two managed dialogs. The framework calls this once per id until removeDialog
     * discards that dialog, and calls onPrepareDialog before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        // Clearing the flag stops onPrepareDialog from filling the
                                        // dialog again after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate spinner shown while the fetch started by onPrepareDialog runs.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the spinner abandons the fetch: the task is cancelled
                                // and pendingItem cleared, so onSaveInstanceState no longer
                                // records it; removeDialog makes the next request build a fresh
                                // spinner.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO this copies the trackInfo fields into the view. For
     * DIALOG_GETTING_TRACK_INFO it starts the fetch, so showing the spinner is what launches the
     * work, also when the framework restores the spinner after recreation with pendingItem taken
     * from saved state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            // A null or empty title falls back to the "no title" string.
            final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            // Each of the artist, album, year, Shoutcast and description sections shows its
            // heading, rule and text only for a non-empty value; otherwise all three are GONE and
            // the dialog shrinks to the data it has.
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after layout, once the text has a height to
                    // scroll within.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                        );
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no item to fetch, the progress dialog is removed, with a toast, on a later
            // handler turn rather than while it is being prepared.
            if (pendingItem == null) {
                if (handler != null) {
                    handler.post(new Audio373102TrackInfoErrorToast(this));
                }
                return;
            }
            // Live streams are queried through StreamInfoTask unless the same uri already failed,
            // in which case the dialog opens at once with empty Shoutcast data.
            if (pendingItem.type.isLiveStream()) {
                if (isNewBadHtml(pendingItem.uri)) {
                    final AudioItem item = pendingItem;
                    trackInfoTask = new StreamInfoTask(new Audio373102StreamInfoCallback(Audio373102.this, item));
                    trackInfoTask.execute(new String[]{ item.uri } );
                }
                else {
                    showTrackInfoDialog(pendingItem, ShoutcastInfo.empty());
                }
            }
            else {
                final AudioItem item = pendingItem;
                // Bundled assets are opened under the playlist folder when one is set: folder
                // "songs" and uri "a.mp3" give "songs/a.mp3", while a null or empty folder leaves
                // the uri as it is.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio373102TrackInfoCallback(Audio373102.this, item));
                    trackInfoTask = assetInfoTask;
                    try {
                        String itemUri = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            itemUri = folder + "/" + itemUri;
                        }
                        final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(itemUri);
                        assetInfoTask.execute(new AssetFileDescriptor[]{ assetFileDescriptor });
                    }
                    catch (final IOException e) {
                        // If the asset cannot be opened, the fetch state is dropped and a fallback
                        // runs on a later handler turn.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio373102TrackInfoFallback(this, item));
                        }
                    }
                }
                else {
                    // Any other item is fetched as a page from its uri; TrackInfoCallback turns
                    // the result into the dialog fields.
                    trackInfoTask = new HtmlFetchTask(new TrackInfoCallback(Audio373102.this, item));
                    trackInfoTask.execute(new String[]{ item.uri });
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now exists and a request is waiting, the flow goes on to the storage check;
     * otherwise the waiting request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingSoundType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// View.OnClickListener implementation

    @Override
    public void onClick(View view) {
        // Dispatches the control buttons by view id.
        if (view == null) {
            return;
        }
        final int viewId = view.getId();
        if (viewId == R.id.play) {
            // Play hands this activity's playlist to the service and starts it from the beginning
            // of the track at the playlist's current index, or at 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                if (playlist != null) {
                    intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
                startService(intent);
                final String eventName = getEventKey();
                final String activityTitle = getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service plays this list, previous and next go to the service; otherwise
            // they only move this list's selection and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, each change saved and announced by a toast.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step saved and announced
            // by a toast.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// PlaylistAdapter.ItemClickListener implementation

    @Override
    public void onItemClick(int track) {
        // Negative positions are ignored.
        if (track < 0) {
            return;
        }
        playTrack(track);
        final String eventName = getEventKey();
        final String activityTitle = getActivityTitleForAnalytics();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// PlaylistAdapter.ContextMenuListener implementation

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only where isPhoneDevice holds.
        if (ringtoneMenuEnabled && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Methods

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Start from the beginning rather than resuming a saved position.
                audioService.setResumePlayback(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null, Audio373102.this,
                        audioService.getClass());
                intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached view makes refreshPlaybackUi treat the title as unset and
                // take the service's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. A pending auto-play, or pending start at track 0, runs only when the service
     * is stopped, or paused on a different list, so a list already playing or paused here is not
     * restarted; autoPlayTrack is consumed even if nothing plays.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373102);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (refreshPlaylistPending) {
                final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing was pending, so refreshPlaylistPending is left as it is.
                return;
            }
            refreshPlaylistPending = false;
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it to the same file
     * that load and save use. A playlist built from the id, modes and owner alone is handed over
     * first through setLoadedPlaylist; the manager answers with PLAYLIST_EXPANDED or an ERROR
     * status, and either ends the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio373102_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio373102/playlist_6";
        expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio373102_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373102_track_files);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373102_track_titles);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373102_track_descriptions);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373102_track_types);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373102_playlist.json");
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Asks the manager for the list saved in "Audio373102_playlist.json" if it is no older than
     * maxAge ms; the answer is PLAYLIST_LOADED, which installs it, or PLAYLIST_NOT_LOADED, which
     * starts an expand.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        final Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.action.LOAD", null,
                this, Audio373102_PlaylistManager.class);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373102_playlist.json");
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static holder rather than the intent, so
     * setLoadedPlaylist must come before startService.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.action.SAVE", null,
                this, Audio373102_PlaylistManager.class);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373102_playlist.json");
        Audio373102_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (0 when none is) and, with a playlist, its player state
     * name and current index in the activity's private preferences; commit writes them
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 if none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            final LinearLayoutManager layoutManager = this.layoutManager;
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True only when the service exists and plays a list isSameAs this one; most handlers use it
     * to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant; earlier releases need
     * none.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules it out.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Without a menu item yet, the request is kept in progressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean progressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else {
            progressWhenReady = true;
        }
        this.progressWhenReady = progressWhenReady;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Redraws the controls from the service. With no service, or one playing another list,
     * everything resets to idle: disabled seek bar, 0:00 times, the "no track" title, a steady
     * time label and redrawn rows. Otherwise the bar range is the track duration, a position of -1
     * counts as 0:00, a playing track schedules progressUpdater one second out, and a seek
     * listener is installed.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // text is recorded, or the title reads "no track", so other text already shown
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int currentTime = audioService.getCurrentPosition();
                    String mediaTimeText;
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        mediaTimeText = TimeFormatter.format(currentTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        mediaTimeText = "0:00";
                    }
                    setCurrentTimeText(mediaTimeText);

                    final int trackTime = audioService.getDuration();
                    mediaTimeText = (trackTime != -1) ?
                            TimeFormatter.format(trackTime) : "0:00";
                    setTotalTimeText(mediaTimeText);

                    // Scheduling on the seek bar ties the timer to that view; progressUpdater
                    // posts itself again for as long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                                          boolean fromUser) {
                                // Only user drags seek, and only while this list is playing; the
                                // time label follows the thumb either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    final String mediaTimeText = TimeFormatter.format(progress);
                                    setCurrentTimeText(mediaTimeText);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the blinker and leaves the time label visible; nothing happens until the label has
     * been looked up once.
     */
    private void startBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The pause button shows only if isPlaying is true and the service plays this list; in every
     * other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up once and caches it; silent if the layout has no such view.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Records text in statusText even when no title view exists, so saved state and the "no track"
     * checks still see it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Runs once a second on the seek bar while the service plays: copies the position into the bar
     * and the label, then posts itself again only if still playing, so pausing ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                final int seekProgress = audioService.getCurrentPosition();
                String timeText;
                if (seekProgress != -1) {
                    seekBar.setProgress(seekProgress);
                    timeText = TimeFormatter.format(seekProgress);
                }
                else {
                    seekBar.setProgress(seekProgress);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Flips the current-time label between visible and invisible on each run; since labelBlinkOn
     * starts false, the first run hides it.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelBlinkOn ? View.VISIBLE : View.INVISIBLE);
                labelBlinkOn = !labelBlinkOn;
            }
        }
    };

    /**
     * Runs the blink runnable; started when playback of this list is paused, stopped by
     * startBlinking and by onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(runnable);

    /**
     * Maps sound types, not request codes: 1 ringtone, 2 notification, 4 alarm. Anything else, 3
     * included, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int requestCode) {
        int soundTypeNameId;
        if (requestCode != 4) {
            switch (requestCode) {
                case 1: {
                    soundTypeNameId = R.string.ringtone;
                    break;
                }
                case 2: {
                    soundTypeNameId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + requestCode);
                }
            }
        }
        else {
            soundTypeNameId = R.string.alarm_sound;
        }
        return getString(soundTypeNameId);
    }

    /**
     * External storage counts only in the MEDIA_MOUNTED state, so read-only media is rejected.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request, then either asks for storage permission, through a rationale dialog
     * when the system suggests one, and continues in onRequestPermissionsResult, or, when already
     * granted, sets the sound now and clears the record. requestCode is 1, 2 or 3 and soundType a
     * list position.
     */
    private void checkStoragePermissionAndSet(final int requestCode, final int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio373102.this,
                                                new String[]{permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(Audio373102.this,
                        new String[]{permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Request codes 1-3 map to ringtone types 1, 2 and 4
            switch (requestCode) {
                case 1: {
                    setAsSound(soundType, 1);
                    break;
                }
                case 2: {
                    setAsSound(soundType, 2);
                    break;
                }
                case 3: {
                    setAsSound(soundType, 4);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Explains the need, then on OK opens the system screen that grants WRITE_SETTINGS for this
     * package under request code 50, answered in onActivityResult; Cancel, back or any other
     * button drops the waiting request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent_1 = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent_1.setData(Uri.parse("package:com.bravenix.campursari.mp3.populer"));
                                startActivityForResult(intent_1, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                }
        );
    }

    /**
     * OK and Cancel share one listener, told apart by its which argument; dismissing with back
     * goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * pos is a list position and type a sound type (1, 2 or 4). It needs mounted external storage,
     * a playlist, a valid position and an item that is not a live stream; ringtones also need a
     * phone. Each failure shows a toast; success starts SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int pos, int type) {
        if (Audio373102.isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!isPhoneDevice() && type == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            final Intent entryIntent = new Intent(this, SetRingtoneService.class);
                            entryIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_ITEM", item);
                            entryIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            entryIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(entryIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Hands newPlaylist to the bound AudioService while keeping the service's current track
     * selected in it. Nothing happens when the service is not bound or newPlaylist is null. If the
     * service holds a different playlist (not equal in content and not isSameAs), the method
     * returns without touching the service, so playback started from another list is never
     * replaced.
     */
    static void syncPlaylist(Audio373102 activity, Playlist newPlaylist) {
        if (activity.audioService != null && newPlaylist != null) {
            final Playlist audioListPlaylist = activity.audioService.getPlaylist();
            if (audioListPlaylist != null) {
                Playlist.logState();
                // When the service's list matches the activity's current one, newPlaylist is
                // handed over without adjusting its index.
                if (!audioListPlaylist.matches((Object)activity.playlist)) {
                    if (audioListPlaylist.isSameAs(newPlaylist)) {
                        // The service list's index is trusted only if it points at the item the
                        // service is playing; otherwise the playing item is looked up in
                        // newPlaylist, first as an item and then by uri. The index is set only
                        // when isValidIndex accepts the result, so a lookup that finds nothing
                        // leaves newPlaylist's index as it was.
                        int listTrack = audioListPlaylist.getCurrentIndex();
                        if (listTrack == -1
                                || !AudioItem.areSame(audioListPlaylist.getItem(listTrack), activity.audioService.getCurrentItem())) {
                            final AudioItem currentItem = activity.audioService.getCurrentItem();
                            listTrack = (currentItem != null) ? newPlaylist.indexOf(currentItem) : -1;
                            if (listTrack == -1 && currentItem != null) {
                                listTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        if (newPlaylist.isValidIndex(listTrack)) {
                            newPlaylist.setCurrentIndex(listTrack);
                        }
                    }
                    else {
                        return;
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playerState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.startPosition = 0;
        }
    }

    /**
     * Fills the dialog fields for a stream or an asset. Stream data other than
     * ShoutcastInfo.empty() becomes five lines: status, listeners, peak, maximum and bitrate. A
     * non-empty song title goes under the item title with a blank line between, so item "T" and
     * song "S" give "T", an empty line, then "S". Artist, album and year are blanked so their
     * sections hide.
     */
    static void applyTrackInfo(Audio373102 activity, AudioItem item, ShoutcastInfo info) {
        final String separator = System.getProperty("line.separator");

        String trackTitle = null;
        String shoutcastText = "";
        if (info != null && info != ShoutcastInfo.empty()) {
            final StringBuilder sb1 = new StringBuilder();
            // A non-zero status is shown as online.
            sb1.append(activity.getString(
                    info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb1.append(separator);
            sb1.append(activity.getString(
                    R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            sb1.append(separator);
            sb1.append(activity.getString(
                    R.string.metadata_peak_listeners, info.peakListeners));
            sb1.append(separator);
            sb1.append(activity.getString(
                    R.string.metadata_max_listeners, info.maxListeners));
            sb1.append(separator);
            sb1.append(activity.getString(
                    R.string.metadata_bitrate, info.bitrate));
            shoutcastText = sb1.toString();

            if (info.getSongTitle().length() > 0) {
                final StringBuilder trackSb = new StringBuilder();
                trackSb.append(item.title);
                trackSb.append(separator).append(separator);
                trackSb.append(info.getSongTitle());
                trackTitle = trackSb.toString();
            }
        }

        if (trackTitle != null && trackTitle.length() > 0) {
            activity.trackInfoTitle = trackTitle;
        }
        else {
            activity.trackInfoTitle = item.title;
        }

        activity.trackInfoShoutcast = shoutcastText;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, so saved state no longer records it, then on the handler's
     * thread swaps the spinner for the info dialog with fresh content scrolled to the top.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            applyTrackInfo(Audio373102.this, item, info);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            isNewBadHtml(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Receives the outcome of a page fetch for one item, whose title and description serve as
     * fallback content.
     */
    private static class TrackInfoCallback implements com.bravenix.campursari.mp3.populer.TrackInfoCallback {
        /**
         * Holds the activity weakly, so a running fetch does not keep a destroyed activity; if the
         * activity is gone, the result is dropped. Every outcome clears trackInfoTask.
         */
        WeakReference<Audio373102> activityRef;
        private AudioItem item;

        /**
         * Not called by HtmlFetchTask, which hands tags it cannot read to onTrackInfo as null.
         */
        public final void onError() {
            final Audio373102 activity = activityRef.get();
            if (activity != null) {
                // Falls back to the item's own title and description, with every other section
                // hidden.
                activity.trackInfoTitle = item.title;
                activity.trackInfoAlbum = "";
                activity.trackInfoArtist = "";
                activity.trackInfoYear = "";
                activity.trackInfoShoutcast = null;
                activity.trackInfoDescription = item.description;
                activity.lastBadHtml = "";
                activity.trackInfoTask = null;
                activity.pendingItem = null;

                if (activity.handler != null) {
                    activity.handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    activity.trackInfoScrollY = 0;
                                    activity.showingTrackInfo = true;
                                    activity.showDialog(DIALOG_TRACK_INFO);
                                }
                            }
                    );
                }
            }
        }

        /**
         * Parses the result and takes title, album, artist, year, Shoutcast and description from
         * the map keys below; a missing key leaves that field null, which hides its section. The
         * spinner is removed at once and the info dialog shown on a later handler turn.
         */
        @Override
        public final void onTrackInfo(TrackInfo html) {
            final Audio373102 activity = activityRef.get();
            if (activity != null) {
                Map<String, Object> propertyMap = Document.extractTrackProperties(Document.parse(html), item);
                activity.trackInfoTitle = (String)propertyMap.get("title");
                activity.trackInfoAlbum = (String)propertyMap.get("album_html");
                activity.trackInfoArtist = (String)propertyMap.get("artist_html");
                activity.trackInfoYear = (String)propertyMap.get("year_html");
                activity.trackInfoShoutcast = (String)propertyMap.get("shoutcast_html");
                activity.trackInfoDescription = (String)propertyMap.get("description_html");
                activity.lastBadHtml = "";
                activity.trackInfoTask = null;
                activity.pendingItem = null;

                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

                if (activity.handler != null) {
                    activity.handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    activity.trackInfoScrollY = 0;
                                    activity.showingTrackInfo = true;
                                    activity.showDialog(DIALOG_TRACK_INFO);
                                }
                            }
                    );
                }
            }
        }

        /**
         * Not called by HtmlFetchTask (see onError). After this method lastBadHtml always
         * equals html. The first bad response for a page keeps the previous field values, and a
         * repeat of the same response takes the branch below and fills in the fallback fields from
         * the item.
         */
        public final void onBadHtml(String html, AudioItem pendingItem) {
            final Audio373102 activity = activityRef.get();
            if (activity != null) {
                if (!activity.isNewBadHtml(html)) {
                    activity.trackInfoTitle = item.title;
                    activity.trackInfoAlbum = "";
                    activity.trackInfoArtist = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoShoutcast = null;
                    activity.trackInfoDescription = item.description;
                    activity.lastBadHtml = "";
                    activity.trackInfoTask = null;
                    activity.pendingItem = null;

                    if (activity.handler != null) {
                        activity.handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.trackInfoScrollY = 0;
                                        activity.showingTrackInfo = true;
                                        activity.showDialog(DIALOG_TRACK_INFO);
                                    }
                                }
                        );
                    }
                }
                activity.lastBadHtml = html;
                activity.trackInfoTask = null;

                // Whichever branch ran, the spinner is replaced by the info dialog holding the
                // current field values.
                if (activity.handler != null) {
                    activity.handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    activity.showDialog(DIALOG_TRACK_INFO);
                                }
                            }
                    );
                }
            }
        }

        TrackInfoCallback(Audio373102 activity, AudioItem item) {
            this.activityRef = new WeakReference<Audio373102>(activity);
            this.item = item;
        }
    }

    /**
     * Ends the fetch, as showTrackInfoDialog does, so onSaveInstanceState no longer records one;
     * the track-info helpers (Audio373102TrackInfoCallback, Audio373102TrackInfoFallback) call it.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * The new text starts at its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the dialog of a previous item, so the info dialog is built anew: onPrepareDialog
     * restores the scroll offset only when the item has a description.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Builds share text for one item. Title "T", no album, artist "A" and year "Y" give "T (A,
     * Y)"; a remote item adds a space and its uri. Without a title the text is only the uri, or
     * empty. The result is wrapped in the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                itemDescription = title;
                if (haveAlbum || haveArtist || haveYear) {
                    itemDescription += " (";
                    if (haveAlbum) {
                        itemDescription += album;
                        if (haveArtist) {
                            itemDescription += ", " + artist;
                        }
                        if (haveYear) {
                            itemDescription += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        itemDescription += artist;
                        if (haveYear) {
                            itemDescription += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        itemDescription += year;
                    }
                    itemDescription += ")";
                }
                if (item.isRemote()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.uri;
                }
            }
            else {
                final String audioUri = item.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Ignores null or empty text; the one reused Toast takes each new message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, apart from the per-activity
     * file that saveListPosition writes through getPreferences.
     */
    private SharedPreferences getActivityPreferences() {
        return this.getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because loadSavedRepeatMode returns a value whenever preferences exist, the playlist and
     * service fallbacks are reached only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and this list, updates the indicator, saves its name under
     * REPEAT_MODE and shows the message if non-empty; menu callers pass null for no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        final SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in primaryColor,
     * ALL_TRACKS the plain icon in primaryColor; an unlisted mode looks like OFF.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter replaces this one, so ALL_TRACKS ends up tinted
                    // primaryColor like ONE_TRACK and differs only by its icon.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever icon is set; SEQUENTIAL and any other mode
     * restore the shuffle icon dimmed.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, reshuffling when SHUFFLE
     * is chosen, then updates the indicator, saves the mode name under PLAYLIST_MODE and shows the
     * optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // If this is the audio playlist, and it's different than the activity's playlist,
                // we need to force a shuffle to create a new track order
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; valueOf throws for a stored name that is not a
     * RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            String modeValue = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeValue);
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws for a stored name that is not
     * a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            String modeValue = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeValue);
        }
        return shuffleMode;
    }

    /**
     * Saved mode first; the fallbacks work as in getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Options menu/Action bar

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        // The scroll is saved before the list is rebuilt so it can be restored afterwards.
        if (itemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            final String eventName = getEventKey();
            final String activityTitle = getActivityTitleForAnalytics();
            handled = true;
        }
        else if (itemId == R.id.share) {
            // With a track in the service, the text is its now-playing line, unless that reads "no
            // track", plus the uri of a remote item; otherwise it describes this list's current
            // item; if both give nothing, it names the app.
            String description = "";
            if (audioService != null && audioService.hasTrack()) {
                final String mediaTitle = audioService.getNowPlayingText();
                if (mediaTitle != null && mediaTitle.length() > 0 && !mediaTitle.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, mediaTitle);
                }
                final AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item2.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = buildTrackDescription(playlist.getCurrentItem());
            }
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", description);
            startActivity(intent);
            handled = true;
        }
        else if (itemId == R.id.stop) {
            // Stop is sent whether or not this list is the one playing.
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (itemId == R.id.goto_current_track) {
            // This entry only shows the "no current track" message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_on) {
            // handled stays false for both shuffle entries, so super.onOptionsItemSelected also
            // receives them.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            handled = false;
        }
        else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            handled = false;
        }
        else if (itemId == R.id.repeat_mode_off) {
            // Repeat entries act only with a playlist present; otherwise super receives them.
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
            else {
                handled = false;
            }
        }
        else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
            else {
                handled = false;
            }
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Context menu

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        final int position = item.getItemId();

        switch (item.getGroupId()) {
            case 1:
                // Each sound entry first asks for write-settings access where canWriteSettings
                // reports it missing; the request code 1, 2 or 3 follows the group id.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4: {
                if (shareMenuEnabled) {
                    // Builds the same description as buildTrackDescription gives, falling back to
                    // the app name when it comes out empty; errors are shown as toasts.
                    int errorMsgId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String description = buildTrackDescription(item2);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
                            errorMsgId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errorMsgId = R.string.error_no_playlist;
                    }
                    if (errorMsgId != 0) {
                        Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            case 6: {
                // Track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Showing the spinner starts the fetch through onPrepareDialog.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 11: {
                // Download the track and play it once downloaded
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator:
                        // PendingIntents that differ only in extras count as the same, so a shared
                        // code with flags 0 would hand back an existing one with its old extras.
                        final int launchRequestCode = IdGenerator.next();
                        final Playlist playlistForLaunch = playlist;
                        final String trackTitle = audioItem.title;

                        // Download-then-play chain: the play intent carries the track, playlist
                        // id, manager prefix, title and a PendingIntent that reloads the saved
                        // list, and is wrapped in a PendingIntent given to the cache service,
                        // directly when bound or through a DOWNLOAD intent with AUTOPLAY set.
                        final Intent playIntent = new Intent(
                                "com.bravenix.campursari.mp3.populer.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
                        if (playlistForLaunch != null) {
                            playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_ID",
                                    playlistForLaunch.id);
                        }
                        playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio373102_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TITLE", trackTitle);
                        }
                        final Intent loadIntent = Audio373102_PlaylistManager.createLoadIntent(this,
                                "Audio373102_playlist.json");
                        final int loadRequestCode = IdGenerator.next();
                        final PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, launchRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                final Intent intent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", true);
                                intent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            final String eventName = getEventKey();
                            final String activityTitle = getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues a download without auto-play; a bound cache service is called
                        // directly.
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.downloadItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            // Both groups start the track from its beginning.
            case 15: {
                playTrack(position);
                final String eventName = getEventKey();
                final String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // For the current row of the playing list this seeks to 0; any row gets cache
                // priority 0 while the cache service is bound. Rows are redrawn only if one of
                // these happened.
                if (audioService != null && playlist != null) {
                    boolean mediaActionPerformed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(position), 0);
                        }
                        mediaActionPerformed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemPriority(playlist.getUri(position), 0);
                        mediaActionPerformed = true;
                    }
                    if (mediaActionPerformed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the downloaded track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletes through a bound cache service directly, otherwise through a
                        // DELETE intent to AudioCacheService.
                        if (audioCacheService == null) {
                            final Intent intent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * True when the cache service is bound, path is non-empty and the file at the service's path
     * for it exists.
     */
    static boolean isCachedFile(Audio373102 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Codes 1, 2 and 3 come from checkStoragePermissionAndSet and map to sound types 1, 2 and 4,
     * acting on the position kept in pendingSoundType. The pending pair is cleared after every
     * result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// BroadcastReceivers

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's answers: a loaded or expanded list replaces the activity's
     * list and, when appropriate, the service's; a missing saved list triggers an expand; an
     * expand error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or holds
                // the one being replaced, and only then is the new copy handed to the service.
                final boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The current modes are read before the swap and applied to the new list, so a
                // stored copy does not override the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio373102_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio373102.syncPlaylist(Audio373102.this, playlist);
                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // A paused track of this list starts the blinker, as in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED without the save, as the expand request asked the
                // manager to save afterwards; the refresh animation stops whether or not a list
                // came back.
                final boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio373102_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Audio373102.syncPlaylist(Audio373102.this, playlist);
                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.bravenix.campursari.mp3.populer.Audio373102.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect here. valueOf throws for a status name
                // that PlaylistStatus does not define.
                final String statusName = intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into control updates for this list's playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this list, so playback started from
            // another list never changes these controls.
            final boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }

            if ("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.STATE");
                intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the pause button and resets position and time while the new
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing redraws everything through refreshPlaybackUi, which also starts the
                    // once-a-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    // Paused blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets to 0:00 and blanks a title that is not already "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after each state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    final String mediaTimeText = TimeFormatter.format(progress);
                    setCurrentTimeText(mediaTimeText);
                }
            }
            else if ("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows "no track"; while stopped, any other text is blanked if a real
                // title is already shown.
                String nowPlayingText = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.bravenix.campursari.mp3.populer.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                final String errorMessage = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// ServiceConnections

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // The binder is a ServiceBinder holding the service through serviceRef, which may yield
        // null; the UI is redrawn either way.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Reconciles the lists: a service with no list or an empty one takes this activity's
            // playlist; a service holding the same list gives its own instance, so activity and
            // service share one object and its current index; a different list keeps playing. A
            // pending auto-play or start then runs.
            if (playlist != null) {
                if (audioService != null) {
                    final Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                    }
                    else if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPlaylistPending = false;
                    }
                    else if (refreshPlaylistPending) {
                        playTrack(0);
                        refreshPlaylistPending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Switches the service to the shared "audio_cache.dat" file and starts merging this
        // screen's "Audio373102_cache.dat" into it.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio373102_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

////////////////////////////////////////////////////////////////////////////////////////////////////
// Inner classes

    final class TrackCacheTask extends AsyncTask {

        Audio373102 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] paramArrayOfObject) {
            boolean doUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // useCached says storage is usable; downloadTracks says the network state allows
                // downloads.
                boolean useCached = NetworkState.isStorageAvailable();
                boolean downloadTracks = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    AudioItem currentItem = null;
                    final boolean playingThisPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // For another list the rows are compared with AudioItem.empty() instead of the
                    // playing item.
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean currentItemPlaying = item.isSameAs(currentItem) ? true : false;
                            if (activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // An entry marked cached loses the flag when storage is unusable
                                // or its file is gone; a DOWNLOADED entry gains the flag when its
                                // file exists, or drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(useCached && Audio373102.isCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        doUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCached && Audio373102.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    doUpdate = true;
                                }
                                final CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued entries start downloading when allowed, except live
                                // streams and items that are not downloadable.
                                if (downloadTracks && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                }
                                else if (cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playingThisPlaylist || !currentItemPlaying)
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        doUpdate = true;
                                    }
                                }
                            }
                            // The current row takes STREAMING, PLAYING or PAUSED from the
                            // service's state.
                            if (playingThisPlaylist && currentItemPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    doUpdate = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    doUpdate = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the on-disk checks run.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(useCached && isCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        doUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCached && isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    doUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null && activity.audioCacheService == null) {

            }
            return doUpdate;
        }

        /**
         * Skipped after a cancel; otherwise rows are redrawn only when some entry changed.
         */
        @Override
        protected final void onPostExecute(Object doUpdate) {
            if (!isCancelled()) {
                if (((Boolean)doUpdate).booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

}
