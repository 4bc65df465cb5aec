/*
 * Shows one playlist of audio tracks in a list and drives a bound AudioService through intents,
 * with play, pause, stop, previous, next, seek, shuffle and repeat controls plus a per-track
 * context menu for track info, setting a sound, sharing and caching. The playlist arrives in one
 * of two ways: built at once from resource arrays, or loaded, expanded and saved through
 * Audio373097_PlaylistManager, which reports back through local broadcasts handled by
 * PlaylistManagerReceiver. The shared state is the playlist field and the audioService reference.
 * Most controls first check isCurrentPlaylistPlaying, which compares the two, so they act on
 * playback only when the service holds this same playlist. onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat choices are
 * stored in a private preferences file, and on restart they override the playlist's own modes.
 */
package com.bravenix.campursari.mp3.populer;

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

/**
 * Acts as the click listener for the player buttons, and as the row-click and context-menu
 * listener for the PlaylistAdapter that refreshList installs.
 */
public class Audio373097 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultsEnabled = true;

    /**
     * One static checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentReachabilityChecker navParentChecker =
            new AndromoActivity.ParentReachabilityChecker();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog id 2 is the track-info dialog and id 3 is the indeterminate "getting track info"
     * progress dialog. Only the layout and listeners are built here; onPrepareDialog fills in the
     * content or starts the fetch each time showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
            case 2:
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill its
                // fields and onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(com.bravenix.campursari.mp3.populer.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(com.bravenix.campursari.mp3.populer.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // Both OK and cancel clear showingTrackInfo, so a later save of the
                        // instance state does not reopen the dialog after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.bravenix.campursari.mp3.populer.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the running fetch and clears
                        // pendingTrackInfoItem, so onSaveInstanceState stops recording
                        // "GettingTrackInfo". removeDialog(3) drops the cached dialog, so the next
                        // showDialog(3) builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                // Any id other than 2 or 3 is handed to the superclass.
                dialog = super.onCreateDialog(i);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar with an icon (2 is
     * MenuItem.SHOW_AS_ACTION_ALWAYS) when shareMenuVisible is set, and is removed otherwise. The
     * refresh item survives only when the playlist can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.bravenix.campursari.mp3.populer.R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(com.bravenix.campursari.mp3.populer.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(com.bravenix.campursari.mp3.populer.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.bravenix.campursari.mp3.populer.R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is kept so that startRefreshSpin and stopRefreshSpin can expand or
            // collapse its action view later.
            refreshMenuItem = menu.findItem(com.bravenix.campursari.mp3.populer.R.id.refresh);
            // A spin requested before the menu existed was recorded in startProgressWhenReady, and
            // it is started now that the item exists.
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            // With refreshMenuItem null, a later startRefreshSpin only sets startProgressWhenReady
            // and expands nothing.
            refreshMenuItem = null;
            menu.removeItem(com.bravenix.campursari.mp3.populer.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Holds -1 until onCreate fills it from AppInfo.getAppNameResId. It is then passed to
     * AppInfo.getAppName to build the fallback share text.
     */
    int defaultTheme;
    /**
     * Request code 1, 2 or 3 (ringtone, notification or alarm) that is waiting on a permission
     * round trip. -1 means nothing is pending.
     */
    private int pendingRequestCode;
    /**
     * Track index that goes with pendingRequestCode; it is kept so the chosen row can be used
     * again when onActivityResult or onRequestPermissionsResult returns. -1 means none.
     */
    private int pendingContextItemId;
    /**
     * Starts as STREAM and is read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * A single Toast reused by showToast, so a quick run of mode changes replaces the shown text
     * instead of queuing several toasts.
     */
    private Toast toast;
    /**
     * Tint used for the play, pause, previous and next buttons and for the time and title text.
     * applyThemeColors sets it.
     */
    private int primaryColor;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. applyThemeColors derives
     * it from primaryColor.
     */
    private int secondaryColor;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved in the bundle, and it is compared against
     * the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound;
    /**
     * Set when bindService has been called and cleared in onStop; it stops onStart from binding
     * twice while a connection is still pending.
     */
    private boolean bindRequested;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries in the row context
     * menu and the matching actions in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuVisible;
    private View trackInfoView;
    /**
     * Scroll offset of the description in the track-info dialog. It is saved across recreation and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are filled by fillTrackInfo or by the callback helpers, read by
     * onPrepareDialog, and saved in the bundle so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value is saved in the bundle, and on
     * recreation it also makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task (stream, asset or HTML). It is kept so that cancelling the progress
     * dialog or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info request failed; isNewBadHtml compares against it. It is
     * volatile because the fetch callbacks may write it from another thread.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    /**
     * When set, refreshList or onServiceConnected starts track 0 once and then clears it. onCreate
     * always resets it to false.
     */
    private boolean playFirstOnLoad;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spin was requested while no refresh menu item existed yet;
     * onCreateOptionsMenu then starts the spin. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded, so the refresh menu item should be offered. It is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private AudioService audioService;
    /**
     * The playlist shown in the list. After onServiceConnected it may be the very same object the
     * service holds, so changes made here also reach the service.
     */
    private Playlist playlist;
    private AdHolder cacheObserver;
    /**
     * Whether the resource arrays describe a playlist that must be expanded through the playlist
     * manager rather than built directly.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Every cache action falls back to sending an intent to
     * AudioCacheService when this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Track-info
     * callbacks use it to touch dialogs from there.
     */
    private final Handler mainHandler;
    /**
     * Cancelled and cleared in onStop so that a reconcile pass does not outlive the started state.
     */
    private PlaylistCacheTask cacheSyncTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, by
     * refreshList or onServiceConnected, whichever finds both a playlist and the service.
     */
    private int autoPlayTrack;

    /**
     * Sets the -1 sentinels that the rest of the class tests for, and the default flag values that
     * gate the menus.
     */
    public Audio373097() {
        defaultTheme = -1;
        pendingRequestCode = -1;
        pendingContextItemId = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuVisible = true;
        blinkVisible = false;
        mainHandler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * A private preferences file (mode 0 is MODE_PRIVATE) that holds the "PLAYLIST_MODE" and
     * "REPEAT_MODE" keys. It is separate from getPreferences(0), which restoreListPosition and
     * saveListPosition use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.bravenix.campursari.mp3.populer.AudioActivity",
                0
        );
    }

    /**
     * Checks the saved preference first, then the playlist, then the service, then OFF. Because
     * getSavedRepeatMode falls back to "OFF" when the key is absent, the later fallbacks are
     * reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode. The saved value, SEQUENTIAL when nothing is stored, wins
     * whenever preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException for a name that is not a constant.
     * setShuffleMode stores shuffleMode.name(), which keeps the stored value in range.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
            );
        return mode;
    }

    /**
     * Reads "REPEAT_MODE", which setRepeatMode writes with RepeatMode.name(), and defaults to OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()
                    )
            );
        return mode;
    }

    /**
     * Scrolls to the row index stored by saveListPosition, or to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the playlist's player state and current
     * index, in the activity's own preferences. onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list. 0 is stored instead, so restoreListPosition never
            // scrolls to -1.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString(
                                "playerState",
                                playlist.playerState.name()
                        );
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * startProgressWhenReady, and onCreateOptionsMenu starts the spin later.
     */
    private void startRefreshSpin() {
        boolean flag = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    /**
     * Collapses the refresh action view if there is one, and drops any deferred spin request.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Installs the PlaylistAdapter on first use, or gives the new playlist to the existing
     * adapter, then restores the scroll position. When both a playlist and the service exist, it
     * also applies a pending auto-play.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                com.bravenix.campursari.mp3.populer.R.layout.audio_list_row_audio373097
                        )
                );
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                boolean propertiesAreSame = false;
                // Playback is started only if the service is stopped, or is paused on a different
                // playlist. For example, with autoPlayTrack 3 and the service paused on another
                // list, track 3 plays; if the service is already playing, nothing starts.
                if (autoPlayTrack >= 0) {
                    propertiesAreSame =
                            playlist.isSameAs(
                                    audioService.getPlaylist()
                            );
                    if (audioService.isStopped() || (audioService.isPaused() && !propertiesAreSame))
                        playTrack(autoPlayTrack);
                    // The request is consumed whether or not playback started, so it never fires
                    // twice.
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    propertiesAreSame =
                            playlist.isSameAs(
                                    audioService.getPlaylist()
                            );
                    if (audioService.isStopped() || (audioService.isPaused() && !propertiesAreSame))
                        playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The result code is ignored;
     * canWriteSettings is checked again, and the pending sound action resumes only if the
     * permission is now granted.
     */
    @Override
    public void onActivityResult(int i, int i1, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingContextItemId != -1)
                    setSoundWithPermission(pendingRequestCode, pendingContextItemId);
            } else {
                pendingRequestCode = -1;
                pendingContextItemId = -1;
            }
        }
        super.onActivityResult(i, i1, intent);
    }

    /**
     * From API 23 on, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite. Earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this))
                return false;
            else
                return true;
        } else {
            return true;
        }
    }

    /**
     * Dispatches on the clicked view's id through nested checks for play, pause, stop, previous,
     * next, shuffle and repeat. Any other id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id != com.bravenix.campursari.mp3.populer.R.id.play) {
                if (id != com.bravenix.campursari.mp3.populer.R.id.pause) {
                    if (id != com.bravenix.campursari.mp3.populer.R.id.stop) {

                        if (id != com.bravenix.campursari.mp3.populer.R.id.prev) {
                            if (id != com.bravenix.campursari.mp3.populer.R.id.next) {
                                if (id != com.bravenix.campursari.mp3.populer.R.id.indicator_shuffle) {
                                    if (id == com.bravenix.campursari.mp3.populer.R.id.indicator_repeat) {
                                        // Each click advances the repeat mode one step, OFF to
                                        // ONE_TRACK to ALL_TRACKS and back to OFF, and shows a
                                        // toast naming the new mode.
                                        Playlist.RepeatMode repeatMode = getRepeatMode();

                                        switch (repeatMode) {
                                            default:
                                                break;

                                            case OFF:
                                                setRepeatMode(
                                                        Playlist.RepeatMode.ONE_TRACK,
                                                        getString(com.bravenix.campursari.mp3.populer.R.string.repeating_current_song)
                                                );
                                                break;

                                            case ONE_TRACK:
                                                setRepeatMode(
                                                        Playlist.RepeatMode.ALL_TRACKS,
                                                        getString(com.bravenix.campursari.mp3.populer.R.string.repeating_all_songs)
                                                );
                                                break;

                                            case ALL_TRACKS:
                                                setRepeatMode(
                                                        Playlist.RepeatMode.OFF,
                                                        getString(com.bravenix.campursari.mp3.populer.R.string.repeat_is_off)
                                                );
                                                break;
                                        }
                                    }
                                } else {
                                    Playlist.ShuffleMode shuffleMode =
                                            getShuffleMode();
                                    // The message is chosen from the old mode: leaving SEQUENTIAL
                                    // means shuffle is now on.
                                    int msgRes = 0;
                                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                        msgRes = com.bravenix.campursari.mp3.populer.R.string.audio_shuffle_is_on;
                                    else
                                        msgRes = com.bravenix.campursari.mp3.populer.R.string.audio_shuffle_is_off;

                                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                                    else
                                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                                    setShuffleMode(shuffleMode, getString(msgRes));
                                }
                            } else {

                                // If the service holds this playlist, the service's next action is
                                // sent. Otherwise only the local current index moves, with reason
                                // MANUAL, and the rows are redrawn; no playback starts.
                                if (isCurrentPlaylistPlaying()) {
                                    Intent intent = new Intent(
                                            audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass()
                                    );
                                    startService(intent);
                                } else if (playlist != null) {
                                    // The adapter is reached through recyclerView, which onCreate
                                    // has already set.
                                    playlist.next(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter =
                                            recyclerView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(
                                            this,
                                            com.bravenix.campursari.mp3.populer.R.string.error_no_playlist,
                                            1
                                    ).show();
                                }
                            }
                        } else {

                            // Mirrors the next button: the service's previous action when it holds
                            // this playlist, otherwise a local index move with no playback.
                            if (isCurrentPlaylistPlaying()) {
                                Intent intent = new Intent(
                                        audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                );
                                startService(intent);
                            } else {
                                if (playlist != null) {
                                    playlist.previous();
                                    RecyclerView.Adapter adapter =
                                            recyclerView.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(
                                            this,
                                            com.bravenix.campursari.mp3.populer.R.string.error_no_playlist,
                                            1
                                    ).show();
                                }
                            }
                        }
                    } else {
                        // Stop is sent to the service whichever playlist it holds.
                        if (audioService != null) {
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                            startService(intent);
                        }
                    }
                } else {

                    // Pause is sent to the service whichever playlist it holds.
                    if (audioService != null) {
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                }
            } else {
                // Play hands this playlist to the service and starts at the list's current index,
                // or at 0 with no playlist. startPosition 0 starts the track from its beginning.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    // With no playlist, track index 0 is sent.
                    intent.putExtra(
                            "com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX",
                            playlist == null ? 0 : playlist.getCurrentIndex()
                    );
                    // Player type 0 is sent on both the play and bind intents.
                    intent.putExtra(
                            "com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE",
                            0
                    );
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the track index set in onCreateItemContextMenu, and the group id
        // picks the action. The group numbers must match the ones used there.
        int index = menuItem.getItemId();
        // An item id of -1 carries no track index, so such items go to the superclass unchanged.
        if (index != -1) {
            int itemGroup = menuItem.getGroupId();
            boolean startService = false;
            switch (itemGroup) {
                // Track info stores the item and shows the progress dialog. onPrepareDialog for id
                // 3 then picks the fetch task and starts it.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play applies only to downloadable items that are not live streams.
                // It wraps a service PLAY intent in a PendingIntent and gives it to the cache
                // service, which fires it when the download completes.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents that differ only in extras would otherwise match and
                            // reuse an earlier one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent intent = new Intent(
                                    "com.bravenix.campursari.mp3.populer.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class
                            );
                            intent.putExtra(
                                    "com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX",
                                    index
                            );
                            intent.putExtra(
                                    "com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE",
                                    0
                            );
                            if (currentPlaylist != null)
                                intent.putExtra(
                                        "com.bravenix.campursari.mp3.populer.extra.PLAYLIST_ID",
                                        currentPlaylist.id
                                );
                            intent.putExtra(
                                    "com.bravenix.campursari.mp3.populer.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio373097_PlaylistManager.getActionPrefix()
                            );
                            if (title != null && !title.isEmpty())
                                intent.putExtra(
                                        "com.bravenix.campursari.mp3.populer.extra.TITLE",
                                        title
                                );

                            // A second PendingIntent is nested in the play intent; it lets the
                            // service reload this screen's playlist file
                            // ("Audio373097_playlist.json") through the playlist manager.
                            Intent loadIntent =
                                    Audio373097_PlaylistManager.createLoadIntent(
                                            this,
                                            "Audio373097_playlist.json"
                                    );
                            intent.putExtra(
                                    "com.bravenix.campursari.mp3.populer.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0
                                    )
                            );

                            PendingIntent playIntent =
                                    PendingIntent.getService(
                                            this,
                                            requestCode,
                                            intent,
                                            0
                                    );

                            // When the cache service is bound, its startDownload is called
                            // directly. Otherwise a DOWNLOAD intent with AUTOPLAY true and the
                            // same PendingIntent is sent.
                            if (playIntent != null) {
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(
                                            item.uri,
                                            false,
                                            true,
                                            playIntent
                                    );
                                else {
                                    Intent cacheIntent = new Intent(
                                            "com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    cacheIntent.putExtra(
                                            "com.bravenix.campursari.mp3.populer.extra.FROM_URI",
                                            item.uri
                                    );
                                    cacheIntent.putExtra(
                                            "com.bravenix.campursari.mp3.populer.extra.AUTOPLAY",
                                            true
                                    );
                                    cacheIntent.putExtra(
                                            "com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT",
                                            playIntent
                                    );
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        com.bravenix.campursari.mp3.populer.R.string.error_unable_to_start_audio_service,
                                        1
                                ).show();
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start the chosen row through playTrack.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                            audioCacheService.cancelDownload(item.uri);
                    }
                    break;
                // Setting a ringtone first needs the write-settings grant. If it is missing,
                // requestWriteSettingsPermission stores code 1 and the row, and onActivityResult
                // resumes the action after the settings screen returns.
                case 1:
                    if (ringtoneEnabled)
                        if (canWriteSettings())
                            setSoundWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    break;
                // Same flow as the ringtone case, with request code 2.
                case 2:
                    if (notificationEnabled)
                        if (canWriteSettings())
                            setSoundWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    break;
                // Same flow as the ringtone case, with request code 3, which later maps to sound
                // type 4.
                case 3:
                    if (alarmEnabled)
                        if (canWriteSettings())
                            setSoundWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    break;
                case 4:
                    // Sends the row's "listening to" text as plain text through ACTION_SEND. A
                    // missing playlist or item shows an error toast and sends nothing.
                    if (shareEnabled) {
                        Intent intent = null;
                        int msgRes = 0;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String shareMessage =
                                        buildNowPlayingText(item);
                                // The fallback text names the app instead of the track.
                                if (shareMessage.length() == 0)
                                    shareMessage =
                                            getString(
                                                    com.bravenix.campursari.mp3.populer.R.string.listening_to,
                                                    AppInfo.getAppName(
                                                            this,
                                                            defaultTheme
                                                    )
                                            );
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareMessage);
                            } else {

                                msgRes = com.bravenix.campursari.mp3.populer.R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, msgRes, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            msgRes = com.bravenix.campursari.mp3.populer.R.string.error_no_playlist;
                            Toast.makeText(this, msgRes, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Pause applies only when the chosen row is the service's current track in this
                // playlist. Resume is switched off and startPosition reset first.
                case 16:
                    // Pause needs a bound service and a playlist; the test is the same one the
                    // stop case uses.
                    boolean service = false;
                    if (audioService != null)
                        if (playlist != null) {
                            service = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (service) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);

                                Intent intent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                );
                                startService(intent);
                            }
                        }
                    break;
                // Stop applies only when the chosen row is the service's current track in this
                // playlist. Resume is switched off and startPosition reset before the stop action
                // is sent.
                case 17:
                    service = false;
                    if (audioService != null)
                        if (playlist != null) {
                            service = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (service) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);

                                Intent intent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                );
                                startService(intent);
                            }
                        }
                    break;

                // Restart: on the service's current track it seeks to 0 and, with the cache bound,
                // resets the cache priority to 0. On another row it only resets the priority,
                // which needs the cache bound. Rows are redrawn only if something changed.
                case 18:
                    startService = false;
                    if (audioService != null && playlist != null) {
                        boolean saveResumePoint = playlist.isSameAs(
                                audioService.getPlaylist()
                        ) && playlist.isCurrentIndex(index);
                        if (saveResumePoint) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(
                                        playlist.getUri(index),
                                        0
                                );
                            }
                            startService = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(
                                    playlist.getUri(index),
                                    0
                            );
                            startService = true;
                        }
                        if (startService) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Download-only applies to downloadable items that are not live streams, with
                // AUTOPLAY false. It goes through the bound cache service when it exists,
                // otherwise through a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.bravenix.campursari.mp3.populer.extra.FROM_URI",
                                        item.uri
                                );
                                intent.putExtra(
                                        "com.bravenix.campursari.mp3.populer.extra.AUTOPLAY",
                                        false
                                );
                                startService(intent);
                            } else {
                                audioCacheService.downloadItem(item.uri);
                            }
                        }
                    }
                    break;
                // Deletes the item's cached copy, through the bound cache service when present,
                // otherwise through a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                            if (audioCacheService == null) {
                                Intent intent = new Intent(
                                        "com.bravenix.campursari.mp3.populer.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "com.bravenix.campursari.mp3.populer.extra.FROM_URI",
                                        item.uri
                                );
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(item.uri);
                            }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every known group reports the selection as handled, even when a guard skipped the
            // action.
            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Builds "title (album, artist, year)", keeping only the non-empty parts, and adds the URI for
     * remote items; with no title it uses the URI alone. For example, title "Song", album "Live",
     * artist "Band", a local file gives "Song (Live, Band)". The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String format = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;
                    title += ")";
                }
                // Remote items get their URI after a space, so the shared text links to the
                // stream.
                if (audioItem.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                format = title;
            } else {

                // With no title, the URI stands in alone; with neither, the format argument stays
                // empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    format = audioItem.uri;
            }
        }
        return getString(com.bravenix.campursari.mp3.populer.R.string.listening_to, format);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(
                com.bravenix.campursari.mp3.populer.R.string.Audio373097_activity_title
        );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                com.bravenix.campursari.mp3.populer.R.array.activity_000_classes
        );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker for the "material" variant.
        boolean parentReachable =
                navParentChecker.isReachable(this, "material");
        return parentReachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the screen in a fixed order: toolbar title, the player-control stub, button
     * listeners, the list, restored bundle state, the auto-play extra, then the playlist load.
     * Volume keys, the ad banner, display rotation and theme colors come last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(
                com.bravenix.campursari.mp3.populer.R.string.Audio373097_activity_title
        );
        // The stub is swapped for the music_controls layout. NO_ID as the inflated id keeps the
        // layout's own ids, which the findViewById calls below rely on. The stub is hidden if
        // inflating yields nothing.
        ViewStub stub =
                (ViewStub) findViewById(com.bravenix.campursari.mp3.populer.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.bravenix.campursari.mp3.populer.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need a listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(com.bravenix.campursari.mp3.populer.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(com.bravenix.campursari.mp3.populer.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(com.bravenix.campursari.mp3.populer.R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(com.bravenix.campursari.mp3.populer.R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(com.bravenix.campursari.mp3.populer.R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(com.bravenix.campursari.mp3.populer.R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // recyclerView is assumed present; later methods call getAdapter on it without a null
        // check. setHasFixedSize tells RecyclerView that content changes never resize the view
        // itself.
        recyclerView = (RecyclerView) findViewById(com.bravenix.campursari.mp3.populer.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTheme == -1)
            defaultTheme = AppInfo.getAppNameResId(this);

        boolean loadFromPlaylistManager = false;

        // A non-null bundle means recreation, so dialog, fetch, track-info, status and refresh
        // state come back from the keys onSaveInstanceState wrote.
        if (bundle != null) {
            showingTrackInfo =
                    bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    bundle.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was interrupted by recreation counts as a reason to load the playlist
            // with a maximum age of 0 below.
            if (pendingTrackInfoItem != null)
                loadFromPlaylistManager = true;
            trackInfoTitle =
                    bundle.getString("TrackInfoTitle");
            trackInfoAlbum =
                    bundle.getString("TrackInfoAlbum");
            trackInfoArtist =
                    bundle.getString("TrackInfoArtist");
            trackInfoYear =
                    bundle.getString("TrackInfoYear");
            trackInfoShoutcast =
                    bundle.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    bundle.getString("TrackInfoDescription");
            trackInfoScrollY =
                    bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restores the title text shown before recreation.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady =
                    bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    bundle.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so rotating the screen does not start
        // the same track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnLoad = false;
        // A new load is requested only when the manager is not already loading or expanding;
        // otherwise the broadcasts from the running job fill the list.
        if (!Audio373097_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            com.bravenix.campursari.mp3.populer.R.array.Audio373097_track_types,
                            com.bravenix.campursari.mp3.populer.R.array.Audio373097_track_files
                    );

            if (playlistExpandable) {
                needRefreshAction = true;
                // The load gets a maximum age of 0x5265c00L milliseconds (86,400,000), or 0 while
                // the track-info dialog is showing or an info fetch is pending.
                long maxAge = 0;
                if (!showingTrackInfo && !loadFromPlaylistManager)
                    maxAge = 0x5265c00L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built synchronously from the resource
                // arrays. It uses the same fixed id as expandPlaylist, so isSameAs comparisons
                // with the service hold for both paths.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(
                                this
                        );
                expander.id = "Audio373097/playlist_4";
                expander =
                        expander.fromResources(

                                this,
                                com.bravenix.campursari.mp3.populer.R.array.Audio373097_track_files,
                                com.bravenix.campursari.mp3.populer.R.array.Audio373097_track_titles,
                                com.bravenix.campursari.mp3.populer.R.array.Audio373097_track_descriptions,
                                com.bravenix.campursari.mp3.populer.R.array.Audio373097_track_types
                        );
                // Modes come from getShuffleMode and getRepeatMode, so saved user choices override
                // any defaults in the resources.
                expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
                expander.shuffleMode =
                        getShuffleMode();
                expander.repeatMode =
                        getRepeatMode();
                expander.ownerClassName =
                        getClass().getName();
                playlist = expander.build();
                // Nothing will broadcast for this path, so the list is filled right away.
                refreshList();
            }
        } else {

            // The manager is busy. Expandability is recomputed only on a fresh start, since the
            // bundle already restored it otherwise. The refresh spin shows while an expand runs.
            if (bundle == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                com.bravenix.campursari.mp3.populer.R.array.Audio373097_track_types,
                                com.bravenix.campursari.mp3.populer.R.array.Audio373097_track_files
                        );
                needRefreshAction = playlistExpandable;
            }
            if (Audio373097_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }

        // The hardware volume keys change media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it again later.
        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(com.bravenix.campursari.mp3.populer.R.id.contentAdLayout)
        );
        // "window" is Context.WINDOW_SERVICE. The current rotation is stored in displayRotation.
        Display display =
                ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // -1 asks applyThemeColors to take the colors from the toolbar theme attribute instead of
        // an explicit value.
        applyThemeColors(-1);
    }

    /**
     * Loads the banner again into the same container once the superclass signals a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(com.bravenix.campursari.mp3.populer.R.id.contentAdLayout)
        );
    }

    /**
     * Cancels any info fetch, stops the blink timer and drops the service reference. Unbinding and
     * unregistering already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Dispatches menu ids through nested checks. The handled flag h stays false for the shuffle
     * items and for unknown ids, so those also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean h = false;
        int id = menuItem.getItemId();

        if (id != com.bravenix.campursari.mp3.populer.R.id.goto_current_track) {
            if (id != com.bravenix.campursari.mp3.populer.R.id.refresh) {
                if (id != com.bravenix.campursari.mp3.populer.R.id.repeat_mode_all) {

                    if (id != com.bravenix.campursari.mp3.populer.R.id.repeat_mode_off) {

                        if (id != com.bravenix.campursari.mp3.populer.R.id.repeat_mode_single) {

                            if (id != com.bravenix.campursari.mp3.populer.R.id.share) {
                                if (id != com.bravenix.campursari.mp3.populer.R.id.shuffle_mode_off) {

                                    if (id != com.bravenix.campursari.mp3.populer.R.id.shuffle_mode_on) {

                                        if (id == com.bravenix.campursari.mp3.populer.R.id.stop) {
                                            if (audioService != null) {
                                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                                startService(intent);
                                            }
                                            h = true;
                                        }
                                    } else {

                                        // The menu passes a null message, so setShuffleMode shows
                                        // no toast here.
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                                    }
                                } else {
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                                }
                            } else {
                                // The shared text uses the service's now-playing text, unless it
                                // is the no_track placeholder, plus the URI of a remote current
                                // item. Without a track in the service it uses the playlist's
                                // current item, and as a last resort the app name.
                                String shareContent = "";
                                if (audioService != null && audioService.hasTrack()) {
                                    String nowPlaying = audioService.getNowPlayingText();
                                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(com.bravenix.campursari.mp3.populer.R.string.no_track))) {
                                        shareContent = getString(com.bravenix.campursari.mp3.populer.R.string.listening_to, nowPlaying);
                                    }

                                    AudioItem audioItem = audioService.getCurrentItem();
                                    if (audioItem != null && audioItem.isRemote()) {
                                        if (shareContent.length() > 0) {
                                            shareContent += " ";
                                        }
                                        shareContent += audioItem.uri;
                                    }
                                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                                    shareContent = buildNowPlayingText(playlist.getCurrentItem());
                                }

                                if (shareContent.length() == 0)
                                    shareContent =
                                            getString(com.bravenix.campursari.mp3.populer.R.string.listening_to, AppInfo.getAppName(this, defaultTheme));
                                Intent intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareContent);
                                startActivity(intent);
                                h = true;
                            }
                        } else {
                            // The repeat menu entries act only when a playlist exists, and pass no
                            // toast message.
                            if (playlist != null) {
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                                h = true;
                            }
                        }
                    } else {
                        if (playlist != null) {
                            setRepeatMode(Playlist.RepeatMode.OFF, null);
                            h = true;
                        }
                    }
                } else {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        h = true;
                    }
                }
            } else {
                // Saves the scroll position before expanding from the resources again; the
                // PLAYLIST_EXPANDED broadcast later replaces the list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                h = true;
            }
        } else {
            // The go-to-current-track item shows the no_current_track toast.
            Toast.makeText(this, com.bravenix.campursari.mp3.populer.R.string.no_current_track, Toast.LENGTH_LONG).show();
            h = true;
        }

        return h || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position on every pause, so restoreListPosition after a reload can return
        // to it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For id 2, fills the track-info views and hides each heading, divider and text group whose
     * value is empty. For id 3, starts the fetch that matches the pending item's type.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.title_text);
                if (title != null)
                    title.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ? getString(com.bravenix.campursari.mp3.populer.R.string.track_has_no_title) : trackInfoTitle);

                View artistHeading = trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.artist_text);
                // Artist, album, year, stream statistics and description each follow the same
                // pattern: shown with text when non-empty, otherwise all three views are set to
                // GONE so no empty heading is left.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the dialog has laid out the
                        // new description; before layout there would be nothing to scroll.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }

                return;
            }
        } else if (i == 3) {
            // Live streams use StreamInfoTask, assets use AssetInfoTask on an opened file
            // descriptor, and any other item uses HtmlFetchTask. Each task reports through a
            // callback helper bound to this activity and the item.
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Skip the stream statistics request when the last one for this URL failed
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        StreamInfoTask.LoadCallback streamCallback = new Audio373097StreamInfoCallback(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A URL that already failed gets the dialog with empty stream statistics,
                    // without a new request.
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackInfoItem = audioItem;
                TrackInfoCallback trackInfoCallback = new Audio373097TrackInfoCallback(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    trackInfoTask = assetInfoTask;
                    try {
                        String path = audioItem.uri;
                        // Asset paths are relative to the playlist's folder when it has one. For
                        // example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                            path = folder + "/" + path;
                        assetInfoTask.execute(new AssetFileDescriptor[]{
                                getAssets().openFd(path)
                        });
                    } catch (IOException ioException) {
                        // The task is never started when the asset cannot be opened, so the state
                        // is cleared and the item's own title and description are shown through a
                        // posted call.
                        ioException.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio373097TrackInfoFallback(this, audioItem));
                        }
                    }
                    return;
                }
                HtmlFetchTask htmlFetchTask = new HtmlFetchTask(trackInfoCallback);
                trackInfoTask = htmlFetchTask;
                htmlFetchTask.execute(new String[]{audioItem.uri});
                return;
            }
            // No pending item means nothing to fetch, so an error toast is posted instead.
            if (mainHandler != null) {
                mainHandler.post(
                        new Audio373097TrackInfoErrorToast(this)
                );
            }
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewBadHtml(String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the current modes, so the radio
     * group shows the live state each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu1) {
        MenuItem item =
                menu1.findItem(
                        com.bravenix.campursari.mp3.populer.R.id.shuffle_mode
                );
        SubMenu submenu = null;
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int id1;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    id1 = com.bravenix.campursari.mp3.populer.R.id.shuffle_mode_off;
                else
                    id1 = com.bravenix.campursari.mp3.populer.R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(id1);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        item = menu1.findItem(
                com.bravenix.campursari.mp3.populer.R.id.repeat_mode
        );
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = com.bravenix.campursari.mp3.populer.R.id.repeat_mode_off;
                switch (repeatMode) {
                    default:
                        break;

                    case ONE_TRACK:
                        id =
                                com.bravenix.campursari.mp3.populer.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id =
                                com.bravenix.campursari.mp3.populer.R.id.repeat_mode_all;
                        break;
                }

                MenuItem m = submenu.findItem(id);
                if (m != null)
                    m.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu1);
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission. A first result of 0 is
     * PERMISSION_GRANTED and leads to setAsSound with sound type 1, 2 or 4. The pending pair is
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int i,
            String as[],
            int ai[]
    ) {
        switch (i) {
            case 1:
                if (ai.length > 0 && ai[0] == 0)
                    setAsSound(pendingContextItemId, 1);
                break;
            case 2:
                if (ai.length > 0 && ai[0] == 0)
                    setAsSound(pendingContextItemId, 2);
                break;
            case 3:
                if (ai.length > 0 && ai[0] == 0)
                    setAsSound(pendingContextItemId, 4);
                break;
            default:
                super.onRequestPermissionsResult(i, as, ai);
                break;
        }
        pendingRequestCode = -1;
        pendingContextItemId = -1;
    }

    /**
     * On return to an expandable playlist, the manager's saved status decides the next step:
     * EXPANDED expands again, and SAVED loads the file with a maximum age of 0x5265c00L
     * milliseconds.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus =
                    Audio373097_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is stored only when a fetch is in progress, so onCreate can tell an
        // interrupted fetch from none.
        if (pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.bravenix.campursari.mp3.populer.R.id.scrollview);
            if (view != null) {
                // The live scroll offset is read from the dialog's view, so a rotation keeps the
                // reader's place in the description.
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service only once: bindRequested blocks a second bind while the first is
     * still connecting.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read on every start, so changes made elsewhere apply when
        // the user comes back.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent1 = new Intent(
                    "com.bravenix.campursari.mp3.populer.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent1.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
            bindService(intent1, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and nulls the field, so every start registers exactly once.
        if (audioReceiver == null) {
            IntentFilter intentfilter =
                    new IntentFilter(
                            "com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED"
                    );
            intentfilter.addAction("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.bravenix.campursari.mp3.populer.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentfilter1 =
                    new IntentFilter(
                            "com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET"
                    );
            intentfilter1.addAction("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if (playlistReceiver == null) {
            IntentFilter intentfilter2 =
                    new IntentFilter(
                            "com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    );
            intentfilter2.addAction("com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        // The service may still be connecting, in which case this shows the idle state;
        // onServiceConnected refreshes the controls again.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio373097_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            // A bind that is only requested is unbound too, since bindService was already called
            // for it.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar views are dropped so that the next use looks them up again
        // from the current layout.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(
                com.bravenix.campursari.mp3.populer.R.layout.audio_main
        );
    }

    /**
     * Records the action to resume, then asks whether to open the system write-settings screen.
     * Only OK (button -1) opens it, with request code 50; cancel, any other button or dismissing
     * clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int contextItemId) {
        pendingRequestCode = requestCode;
        pendingContextItemId = contextItemId;
        showPermissionDialog(
                getString(
                        com.bravenix.campursari.mp3.populer.R.string.write_settings_permission_request
                ),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int i) {
                        switch (i) {
                            case -1:
                                Intent permIntent =
                                        new Intent(
                                                "android.settings.action.MANAGE_WRITE_SETTINGS"
                                        );
                                // The package URI takes the settings screen straight to this app's
                                // entry.
                                permIntent.setData(
                                        Uri.parse(
                                                "package:com.bravenix.campursari.mp3.populer"
                                        )
                                );
                                startActivityForResult(permIntent, 50);
                                return;

                            case -2:
                                pendingRequestCode = -1;
                                pendingContextItemId = -1;
                                return;
                        }

                        pendingRequestCode = -1;
                        pendingContextItemId = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingContextItemId = -1;
                    }
                }
        );
    }

    /**
     * Shows the idle state (disabled seek bar, 0:00 times, no_track) when the service is absent or
     * holds another playlist. Otherwise it mirrors the service's duration, position and title, and
     * schedules progressUpdater while playing.
     */
    private void                        updatePlayerUi() {
        seekBar = (SeekBar)findViewById(com.bravenix.campursari.mp3.populer.R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.bravenix.campursari.mp3.populer.R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, nothing is recorded, or the placeholder is showing, so an error text
                    // set earlier is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.bravenix.campursari.mp3.populer.R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int i = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the bar and time go back to
                    // zero.
                    if (i != -1)
                    {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int j = audioService.getDuration();
                    if (j != -1)
                        setTotalTimeText(TimeFormatter.format(j));
                    else
                        setTotalTimeText("0:00");
                    // progressUpdater then reposts itself every 1000 ms for as long as the service
                    // keeps playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
                    {
                        // Only user drags (flag is fromUser) seek, and only when the service holds
                        // this playlist. Progress changes made by the code itself are ignored.
                        if (flag && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(i);
                            setCurrentTimeText(TimeFormatter.format(i));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but drops every broadcast while the service
     * holds some other playlist.
     */
    public class                        AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void                             onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;
            if ("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent.getStringExtra(
                                "com.bravenix.campursari.mp3.populer.extra.STATE"
                        );
                intent.getIntExtra(
                        "com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE",
                        0
                );
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button at once and resets the time, before
                    // playback actually begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop, a real title is blanked; the no_track placeholder is left as it
                        // is.
                        if (statusText != null && !statusText.equals(getString(com.bravenix.campursari.mp3.populer.R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused makes the current time blink until the next state change calls
                    // stopBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the list can mark the playing row.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                if ("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int i3 = intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(i3);
                        setCurrentTimeText(TimeFormatter.format(i3));
                    }
                } else
                    if ("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // An empty now-playing text becomes the no_track placeholder. A non-empty
                        // one is blanked if the service is stopped while a real title is showing,
                        // matching what the Stopped case shows.
                        String s = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.NOW_PLAYING_TEXT");
                        if (s == null || s.length() == 0) {
                            s = getString(com.bravenix.campursari.mp3.populer.R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.bravenix.campursari.mp3.populer.R.string.no_track)))
                                s = "";
                        }
                        setTrackTitle(s);
                    } else
                        if (!"com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED".equals(action) && "com.bravenix.campursari.mp3.populer.broadcast.ERROR".equals(action)) {
                            String s2 = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.ERROR_MESSAGE");
                            if (s2 != null)
                                setTrackTitle(s2);
                        }
        }

        public AudioServiceReceiver() {
            super();

        }
    }

    public class                        AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void                             onReceive(Context context, Intent intent) {
        }
    }

    public class                        SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void                             onReceive(Context c, Intent intent) {
            String s = intent.getAction();
            if (!"com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET".equals(s)) {
                "com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR".equals(s);
            }
        }

        public SetRingtoneReceiver() {
            super();

        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED adopt the manager's playlist, reapply
     * the saved modes, sync the service and redraw. NOT_LOADED falls back to expanding from
     * resources, and an ERROR of type ERROR_EXPANDING stops the spin.
     */
    public class                        PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void                             onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needServiceUpdate = false;
                // Computed before the playlist field is replaced. The service should adopt the new
                // list if it holds none, or holds one with the same identity as the old list.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    needServiceUpdate = true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist _playlist = Audio373097_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // After a load, the adopted playlist is written back through the manager.
                    savePlaylist();
                    if (needServiceUpdate) {
                        // needServiceUpdate can be true only with a non-null service, so this
                        // dereference follows from the check above.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Unlike EXPANDED, a load also refreshes the controls and resumes the paused
                    // blink, since this path also runs when the screen comes back.
                    updatePlayerUi();
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needServiceUpdate = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    needServiceUpdate = true;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist _playlist = Audio373097_PlaylistManager.getCurrentPlaylist();
                if (_playlist != null) {
                    playlist = _playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (needServiceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spin stops even when the manager had no playlist to give.
                stopRefreshSpin();
                return;
            }

            if (!"com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.broadcast.ERROR".equals(action)) {

                String s3 = intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS");
                if (s3 != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING gets
                    // handling.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(s3);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver() {
            super();

        }
    }

    /**
     * A worker task that reconciles each playlist item's cache record with the files on storage
     * and with the service's playback state. It reads the playlist and both services through its
     * activity field, and onPostExecute redraws the rows when any record changed.
     */
    final class                         PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio373097                activity;

        @Override
        protected final Object                  doInBackground(Object params[]) {
            boolean changed = false;
            // Without the cache service there are no records to fix, and the result stays false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachingAllowed = NetworkState.isStorageAvailable();
                boolean downloadingAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in, so no row counts
                    // as the current one.
                    AudioItem currentPlaying = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int chainPoint = 0; chainPoint < itemCount && !isCancelled(); chainPoint++) {
                        AudioItem item = activity.playlist.getItem(chainPoint);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean currentItem = item.isSameAs(currentPlaying);
                            if (activity.audioCacheService.containsItem(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                                // A record flagged as cached whose file is gone, or whose storage
                                // is unavailable, loses the flag.
                                if (cacheItem.cached) {
                                    if (!(cachingAllowed && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemKey, true);
                                    } else
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading once downloads are allowed,
                                // except live streams and items that cannot be downloaded.
                                if (downloadingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !currentItem)) {
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes STREAMING, PLAYING or PAUSED from the service.
                            // When the service is neither playing nor paused the record is left
                            // unchanged and the loop moves on.
                            if (playlistPlaying && currentItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemKey, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {

                    // Without the audio service, only the cached flags and file checks are
                    // reconciled; playback states are left alone.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int chainPoint = 0; chainPoint < itemCount && !isCancelled(); chainPoint++) {
                        AudioItem item = activity.playlist.getItem(chainPoint);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (activity.audioCacheService.containsItem(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                                if (cacheItem.cached) {
                                    if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(itemKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cachingAllowed && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemKey, true);
                                    } else
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audiocacheservice3 = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void                    onCancelled() {
        }

        /**
         * The rows are redrawn only when the pass finished uncancelled and changed at least one
         * record.
         */
        @Override
        protected final void                    onPostExecute(Object obj)
        {
            Boolean boolean1 = (Boolean)obj;
            if (!isCancelled() && boolean1.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        PlaylistCacheTask() {
            super();

        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the cache service gives for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether it is playing,
     * paused or stopped; false when either side is missing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean flag;
        if (audioService != null && playlist != null)
            flag = playlist.isSameAs(audioService.getPlaylist());
        else
            flag = false;
        return flag;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the flag is set and the
     * service holds this playlist, so another list's playback leaves the play button here.
     */
    private void                        updatePlayPauseButtons(boolean flag) {
        boolean flag1;
        if (flag && isCurrentPlaylistPlaying())
            flag1 = true;
        else
            flag1 = false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(com.bravenix.campursari.mp3.populer.R.id.play);

        if (playButton != null)
            if (flag1)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.bravenix.campursari.mp3.populer.R.id.pause);
        if (pauseButton != null)
            if (flag1)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * SHUFFLE tints the icon with primaryColor and keeps the current drawable; SEQUENTIAL and any
     * other value reset the drawable and use secondaryColor. SRC_IN replaces the icon's colors
     * with the tint.
     */
    private void                        updateShuffleIcon(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton)findViewById(com.bravenix.campursari.mp3.populer.R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            int i;
            switch (shufflemode)
            {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(com.bravenix.campursari.mp3.populer.R.drawable.ic_shuffle_black_24dp));
                    i = secondaryColor;
                    break;

                case SHUFFLE:
                    i = primaryColor;
                    break;

                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(com.bravenix.campursari.mp3.populer.R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imagebutton.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local playlist and then on the service's. The service's list is
     * shuffled again only if its order differs from the local one, so a shared instance is not
     * shuffled twice. The mode is persisted, and the toast shows only for a non-empty message.
     */
    private void                        setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playlist1 = null;
        if (audioService != null)
            playlist1 = audioService.getPlaylist();
        if (playlist1 != null)
        {
            playlist1.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playlist1.hasSameOrder(playlist)))
                playlist1.shuffle();
        }
        updateShuffleIcon(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; OFF, ALL_TRACKS and other values use the plain
     * repeat drawable. Only OFF and unknown values use secondaryColor.
     */
    private void                        updateRepeatIcon(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView)findViewById(com.bravenix.campursari.mp3.populer.R.id.indicator_repeat);
        if (imageview != null)
        {
            int i;
            switch (repeatmode)
            {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(com.bravenix.campursari.mp3.populer.R.drawable.ic_repeat_black_24dp));
                    i = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(com.bravenix.campursari.mp3.populer.R.drawable.ic_repeat_one_black_24dp));
                    i = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(com.bravenix.campursari.mp3.populer.R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.getAttrColor(this, com.bravenix.campursari.mp3.populer.R.attr.colorPrimary));
                    i = primaryColor;
                    break;

                default:
                    imageview.setImageDrawable(getResources().getDrawable(com.bravenix.campursari.mp3.populer.R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageview.setColorFilter(i, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon and persists the
     * mode. The service is changed even when it holds another playlist.
     */
    private void                        setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Refreshes both indicators from the effective modes, saved preferences first.
     */
    private void                        updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Lazily creates one short toast (duration 0 is Toast.LENGTH_SHORT) and reuses it for every
     * message; empty text shows nothing.
     */
    private void                        showToast(String target) {
        if (target != null && target.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", 0);
            if (toast != null)
            {
                toast.setText(target);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to load "Audio373097_playlist.json" no older than maxAge
     * milliseconds. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void                        loadPlaylist(long maxAge) {
        Intent localIntent = new Intent("com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.action.LOAD", null, this, Audio373097_PlaylistManager.class);
        localIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373097_playlist.json");
        localIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(localIntent);
    }

    private void                        savePlaylist() {
        Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.action.SAVE", null, this, Audio373097_PlaylistManager.class);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373097_playlist.json");
        // The playlist is handed over through the manager's static slot before the SAVE request
        // starts, since the intent itself carries only the file name.
        Audio373097_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the fixed id, the effective modes and
     * the owner class. It then passes the resource array ids and asks for a save afterwards;
     * PLAYLIST_EXPANDED reports back. The application context keeps the request independent of
     * this activity.
     */
    private void                        expandPlaylist() {
        Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373097.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio373097_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio373097/playlist_4";
        expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio373097_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID", com.bravenix.campursari.mp3.populer.R.array.Audio373097_track_files);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID", com.bravenix.campursari.mp3.populer.R.array.Audio373097_track_titles);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.bravenix.campursari.mp3.populer.R.array.Audio373097_track_descriptions);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.bravenix.campursari.mp3.populer.R.array.Audio373097_track_types);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373097_playlist.json");
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Hands a reloaded playlist to the service. If the service's list does not match the playlist
     * field and has a different identity from the new one, it returns and leaves the service
     * alone. If the identity is the same, the service's current track is carried into the new
     * list, found by item and then by URI when the old index no longer points at it.
     */
    private void                        syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist))
                        return;
                    // Keep the service's current track selected in the reloaded playlist
                    int originalTrackIndex = serviceList.getCurrentIndex();
                    if (originalTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(originalTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            originalTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (originalTrackIndex == -1)
                                originalTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                        } else
                            originalTrackIndex = -1;
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(originalTrackIndex))
                        newPlaylist.setCurrentIndex(originalTrackIndex);
                }
                // The new list takes the service's playback state, so the rows show play or pause
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * With stream statistics, the title gets a blank line and the stream's song title, and the
     * shoutcast text lists the online status (status non-zero means online), listeners, peak,
     * maximum and bitrate, one per line. Without statistics only the title and the item's
     * description are set; artist, album and year are always cleared.
     */
    private void                        fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastinfo) {
        String s6;
        if (shoutcastinfo != null && shoutcastinfo != ShoutcastInfo.empty())
        {
            String s8 = System.getProperty("line.separator");
            if (shoutcastinfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + s8 + s8 + shoutcastinfo.getSongTitle();
            else
                trackInfoTitle = item.title;
            int i = com.bravenix.campursari.mp3.populer.R.string.metadata_status_offline;
            if (shoutcastinfo.status != 0)
                i = com.bravenix.campursari.mp3.populer.R.string.metadata_status_online;
            s6 = (new StringBuilder()).append(getString(i)).append(s8).append(getString(com.bravenix.campursari.mp3.populer.R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcastinfo.currentListeners), Integer.valueOf(shoutcastinfo.uniqueListeners)
            )).append(s8).append(getString(com.bravenix.campursari.mp3.populer.R.string.metadata_peak_listeners,
                    Integer.valueOf(shoutcastinfo.peakListeners)
            )).append(s8).append(getString(com.bravenix.campursari.mp3.populer.R.string.metadata_max_listeners,
                    Integer.valueOf(shoutcastinfo.maxListeners)
            )).append(s8).append(getString(com.bravenix.campursari.mp3.populer.R.string.metadata_bitrate,
                    Integer.valueOf(shoutcastinfo.bitrate)
            )).toString();
        } else
        {
            trackInfoTitle = item.title;
            s6 = "";
        }
        trackInfoShoutcast = s6;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a task callback, so all dialog work is posted to the main handler: the
     * progress dialog is dropped, the fields are filled, the scroll is reset and dialog 2 is
     * shown. The fetch state is cleared before the post, so a save in between records no fetch.
     */
    void                        showTrackInfo(final AudioItem audioitem, final ShoutcastInfo shoutcastinfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioitem, shoutcastinfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioitem.uri);
                }
            });
        }
    }

    /**
     * Ends the fetch, as showTrackInfo does, so onSaveInstanceState no longer records one; the
     * track-info helpers (Audio373097TrackInfoCallback, Audio373097TrackInfoFallback) call it.
     */
    void clearTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The new text starts at its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the dialog of a previous item, so dialog 2 is built anew: onPrepareDialog restores the
     * scroll offset only when the item has a description.
     */
    void refreshTrackInfoState() {
        removeDialog(2);
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and later no_track
     * comparisons follow the latest text.
     */
    private void                        setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(com.bravenix.campursari.mp3.populer.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Looks the view up once and caches it; if the layout lacks it, the call silently does
     * nothing.
     */
    private void                        setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(com.bravenix.campursari.mp3.populer.R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void                        setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(com.bravenix.campursari.mp3.populer.R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Looks up the seek bar if it is not cached, then zeroes it and the current time text.
     */
    private void                        resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(com.bravenix.campursari.mp3.populer.R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * -1 means the primary color comes from the toolbar_theme attribute, and stays unchanged if
     * the theme has none; any other value is used as given. For example, onToolbarSwatchReady
     * passes its primaryTextColor. The secondary color starts equal to the primary and is derived
     * from it when the theme allows.
     */
    private void                        applyThemeColors(int i) {
        if (i == -1)
        {
            int j = ThemeUtils.getAttrResourceId(this, com.bravenix.campursari.mp3.populer.R.attr.toolbar_theme);
            if (j != 0)
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, j));
        } else
        {
            primaryColor = i;
        }
        secondaryColor = primaryColor;
        int k = ThemeUtils.getAttrResourceId(this, com.bravenix.campursari.mp3.populer.R.attr.toolbar_theme);
        if (k != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, k), primaryColor);
        ImageView imageview = (ImageView)findViewById(com.bravenix.campursari.mp3.populer.R.id.play);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView)findViewById(com.bravenix.campursari.mp3.populer.R.id.pause);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(com.bravenix.campursari.mp3.populer.R.id.track_title);
        if (textview != null)
            textview.setTextColor(primaryColor);
        textview = (TextView)findViewById(com.bravenix.campursari.mp3.populer.R.id.time_current);
        if (textview != null)
            textview.setTextColor(primaryColor);
        imageview = (ImageView)findViewById(com.bravenix.campursari.mp3.populer.R.id.prev);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView)findViewById(com.bravenix.campursari.mp3.populer.R.id.next);
        if (imageview != null)
            imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView)findViewById(com.bravenix.campursari.mp3.populer.R.id.indicator_shuffle);
        if (imageview != null)
            imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageview = (ImageView)findViewById(com.bravenix.campursari.mp3.populer.R.id.indicator_repeat);
        if (imageview != null)
            imageview.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textview = (TextView)findViewById(com.bravenix.campursari.mp3.populer.R.id.time_total);
        if (textview != null)
            textview.setTextColor(primaryColor);
    }

    @Override
    protected void                        onToolbarSwatchReady(int toolbarColor, int primaryTextColor) {
        // A toolbar color of -1 means none was found, so the controls keep their background; the
        // text color is applied either way.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout llayout = (LinearLayout)findViewById(com.bravenix.campursari.mp3.populer.R.id.music_controls);
            if (llayout != null)
                llayout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(primaryTextColor);
    }

    /**
     * Type 1 is the ringtone, 2 the notification sound and 4 the alarm sound. Any other value
     * throws IllegalArgumentException, so callers must map context-menu codes 1, 2 and 3 to 1, 2
     * and 4 first.
     */
    private String                      getSoundTypeName(int i) {
        int j;
        switch (i)
        {
            case 1:
                j = com.bravenix.campursari.mp3.populer.R.string.ringtone;
                break;

            case 2:
                j = com.bravenix.campursari.mp3.populer.R.string.notification_sound;
                break;

            case 4:
                j = com.bravenix.campursari.mp3.populer.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());
        }
        return getString(j);
    }

    /**
     * Selects the index locally, then plays only when the adapter yields an item and the service
     * exists. The service gets this playlist, a zero start position and no resume before the PLAY
     * intent with the index is sent.
     */
    private void                        playTrack(int playlistIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(playlistIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem) adapter.getItem(playlistIndex);
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", playlistIndex);
            startService(intent);
            // The title view is dropped so that the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the service was not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the controls. If it was, the controls are refreshed
            // now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * On connect, takes the service out of the binder and refreshes the controls. If the service
     * holds a non-empty playlist with the same identity, this screen adopts that object, so both
     * share one instance. An empty service list gets this screen's playlist instead. Any pending
     * auto-play request is then run.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public final void                       onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlink();
            if (playlist != null && audioService != null)
            {
                Playlist playlist1 = audioService.getPlaylist();
                if (playlist1 != null && playlist1.size() != 0)
                {
                    if (playlist.isSameAs(playlist1))
                    {
                        playlist = playlist1;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist1);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else
                if (playFirstOnLoad)
                {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void                       onServiceDisconnected(ComponentName componentname)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }

    }
;

    /**
     * On connect, the cache service switches to "audio_cache.dat" and merges in this screen's
     * "Audio373097_cache.dat". Until then, cache actions fall back to intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void                       onServiceConnected(ComponentName componentname, IBinder ibinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCacheFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio373097_cache.dat");
        }

        @Override
        public final void                       onServiceDisconnected(ComponentName componentname)
        {
            cacheBound = false;
            cacheObserver = null;
        }

    }
;

    /**
     * Each tick flips currentTimeView between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
     * view's space, so the layout does not jump while the time blinks during a pause.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void                       run()
        {
            if (currentTimeView != null)
            {
                TextView textview1 = currentTimeView;
                int i;
                if (blinkVisible)
                    i = 0;
                else
                    i = 4;
                textview1.setVisibility(i);
                blinkVisible = !blinkVisible;
            }
        }

    }
);

    private void                        startBlink()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops the blinking only when the time view has been looked up, and leaves it visible so a
     * blink does not end hidden.
     */
    private void                        stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service position to the seek bar and reposts itself every 1000 ms while the
     * service keeps playing. When playback stops, the chain ends on its own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void                       run()
        {
            if (audioService != null && seekBar != null)
            {
                int i = audioService.getCurrentPosition();
                if (i != -1)
                {
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                } else
                {
                    seekBar.setProgress(i);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }

    }
;

    @Override
    public final void                   onItemClick(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (i >= 0)
        {
            playTrack(i);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void                   onCreateItemContextMenu(ContextMenu contextMenu1, int i) {
        // The group ids used here (6 for track info; 1, 2 and 3 for the sounds; 4 for share) must
        // match the cases in onContextItemSelected. Each item's id is the row index. The ringtone
        // entry appears only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null)
            {
                contextMenu1.setHeaderTitle(audioitem.title);
                contextMenu1.add(6, i, 0, com.bravenix.campursari.mp3.populer.R.string.audio_context_menu_track_info);
            } else
            {

                contextMenu1.setHeaderTitle(com.bravenix.campursari.mp3.populer.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                contextMenu1.add(1, i, 0, com.bravenix.campursari.mp3.populer.R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu1.add(2, i, 0, com.bravenix.campursari.mp3.populer.R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu1.add(3, i, 0, com.bravenix.campursari.mp3.populer.R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu1.add(4, i, 0, com.bravenix.campursari.mp3.populer.R.string.audio_context_menu_share);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE (0) returns
     * false.
     */
    private boolean                     hasTelephony() {
        boolean b = false;
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        if (telephonymanager == null || telephonymanager.getPhoneType() != 0)
            b = true;
        return b;
    }

    /**
     * Takes the row index first and the sound type (1, 2 or 4) second, the reverse of
     * setSoundWithPermission. It refuses with a toast when there is no mounted storage, no
     * playlist or no item, for a live stream, and for a ringtone on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void                        setAsSound(int i, int j) {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    if (audioitem.type.isLiveStream())
                    {
                        String s = getString(com.bravenix.campursari.mp3.populer.R.string.unable_to_set_live_stream,
                                getSoundTypeName(j)
                        );
                        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                    } else
                    if (!hasTelephony() && j == 1)
                    {
                        Toast.makeText(this, com.bravenix.campursari.mp3.populer.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_TYPE", j);
                        startService(intent);
                    }
                } else
                {

                    Toast.makeText(this, com.bravenix.campursari.mp3.populer.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {

                Toast.makeText(this, com.bravenix.campursari.mp3.populer.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            String s3 = getString(com.bravenix.campursari.mp3.populer.R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(j)
            );
            Toast.makeText(this, s3, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes request code 1, 2 or 3 and the row index, and records both as pending. Without
     * WRITE_EXTERNAL_STORAGE it asks for it, after a rationale dialog if the platform suggests
     * one, using the code as the request code so onRequestPermissionsResult can map it back. With
     * the permission it calls setAsSound right away and clears the pending pair.
     */
    private void                        setSoundWithPermission(int i, int j) {
        pendingRequestCode = i;
        pendingContextItemId = j;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(com.bravenix.campursari.mp3.populer.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int l)
                    {
                        switch (l)
                        {
                            case -2:
                                pendingRequestCode = -1;
                                pendingContextItemId = -1;
                                return;

                            case -1:
                                // The request code is read from pendingRequestCode, which is
                                // cleared only by the negative button or by dismissing the dialog.
                                ActivityCompat.requestPermissions(Audio373097.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                                return;
                        }
                        pendingRequestCode = -1;
                        pendingContextItemId = -1;
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingContextItemId = -1;
                    }

                }
                );
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
            }
        } else
        {
            // Context-menu codes map to sound types: 1 to 1, 2 to 2, and 3 to 4.
            switch (i)
            {
                case 1:
                    setAsSound(j, 1);
                    break;

                case 2:
                    setAsSound(j, 2);
                    break;

                case 3:
                    setAsSound(j, 4);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingContextItemId = -1;
        }
    }

    private static boolean              isStorageMounted()
    {
        // "mounted" is Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void                        showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        // The same listener handles both OK and Cancel, so it must tell them apart by the button
        // constant (-1 positive, -2 negative).
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }
}
