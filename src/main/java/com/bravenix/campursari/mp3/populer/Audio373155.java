/*
 * Drives a music-player screen: it lists the tracks of one playlist, binds to AudioService for
 * playback and mirrors that service's state in the play, pause, seek-bar, time and title controls.
 * The playlist comes straight from string-array resources, or, when Playlist.isExpandable says the
 * resources need expanding, from Audio373155_PlaylistManager. That manager is started with LOAD,
 * EXPAND or SAVE intents and answers through local broadcasts, which PlaylistManagerReceiver turns
 * into a new playlist. The service binding and the three receivers are set up in onStart and
 * released in onStop, so service-driven updates reach the screen only while it is started.
 * Per-track context-menu actions either chain a write-settings check, a storage-permission request
 * and SetRingtoneService, or open a progress dialog whose lookup ends in the track-info dialog.
 * Shuffle and repeat modes are kept in a named preferences file and copied to both the local and
 * the service playlist.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so refreshList hands this instance to the adapter
 * three times. Dialog ids 2 and 3 are the track-info dialog and its progress dialog. In the
 * context menu, group ids name the action and item ids carry the list position.
 */
public class Audio373155 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    private static AndromoActivity.ParentReachabilityChecker ParentChecker;
    /**
     * Starts at -1, meaning not yet filled. onCreate fills it once from AppInfo.getAppNameResId,
     * and both share paths hand it to AppInfo.getAppName when no track text is available.
     */
    int listTextColorStart = -1;
    /**
     * Null until onServiceConnected delivers the bound service, and null again after onDestroy.
     * Code reaching it either tests for null or goes through isPlayingCurrentPlaylist, which does.
     */
    private AudioService audioService;
    /**
     * The list this screen shows. It may be a different object from the service's list with the
     * same content; onServiceConnected swaps it for the service's instance when isSameAs holds, so
     * index changes made by the service show in the adapter.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int swatchColor;
    private String statusText;
    /**
     * Remembers a sound-setting request across the permission and settings round trips. The code
     * is 1, 2 or 3 for ringtone, notification or alarm, and the argument is the list position; -1
     * in either means nothing is pending. Both are cleared on refusal, on cancel, or once the
     * request has been acted on.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private AdHolder cacheBinder;
    private PlayerType playerSource = PlayerType.STREAM;
    /**
     * Created on first use and then reused, so a second shuffle or repeat message updates the
     * toast already on screen instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * applyTheme overwrites both colors. activeColor tints the play, pause, previous and next
     * icons and the time and title texts; inactiveColor tints the shuffle and repeat indicators
     * when they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStart checks both, so a bind still in flight is not repeated there.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Each run flips currentTimeView between shown and hidden, starting with hidden because
     * blinkVisible starts false. startBlink runs it while playback is paused; stopBlink halts it
     * and forces the view visible so it is not left hidden.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * refreshAnimating records that the refresh spinner was requested while no menu item existed
     * yet, so onCreateOptionsMenu can start it once refreshMenuItem is found. refreshAvailable
     * decides whether the refresh item stays in the menu at all. Both survive recreation through
     * the instance-state bundle.
     */
    private boolean refreshAnimating;
    private boolean refreshAvailable;
    private MenuItem refreshMenuItem;
    private final Handler uiHandler = new Handler();
    /**
     * Polls the service once a second for the play position. It reposts itself only while
     * isPlaying is true, so the chain ends on its own after pause or stop; updateControls starts
     * it again, including when the Playing broadcast arrives.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the bar gets -1 and the
                    // label falls back to "0:00" instead of formatting the negative value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                }
            }
        }
    };
    private int lastRotation = -1;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", read only on a fresh start; -1
     * means no autoplay. Whichever of onServiceConnected or refreshList first has both a playlist
     * and a service plays it and resets it to -1, so it fires once.
     */
    private int autoPlayIndex = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service is fetched through the binder's serviceRef; the null checks below cover
            // an empty result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink(Audio373155.this);
                    }
                }

            }

            // Reconciles the two playlists. A service with no list, or an empty one, is handed
            // this screen's list, with playback starting from the beginning and without resuming
            // an earlier position.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A pending autoplay index takes precedence over the plain pendingAutoPlay flag,
                // which starts track 0. Both are cleared after one play.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are refreshed here because binding is the first point where both the
            // service and the adopted playlist are in place; the stored preference still wins over
            // either.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // cacheBound and cacheService become valid here. While cacheService is null,
            // onContextItemSelected either starts AudioCacheService with intents or skips the
            // cache work, and CacheSyncTask skips its pass.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCacheFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio373155_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinder = null;
        }
    };
    /**
     * The track-info dialog's content view, inflated in onCreateDialog(2). onPrepareDialog fills
     * it from the trackInfo* strings, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the item whose info is being looked up behind dialog 3, and pendingTask is
     * the lookup task for it. Both are cleared when the result is shown, when the progress dialog
     * is cancelled while a task exists, and in onDestroy. pendingItem is also saved in the bundle,
     * so onPrepareDialog(3) finds it again after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * A uri equal to this value makes isNewHtml false, so a live stream with that uri is shown
     * with ShoutcastInfo.empty() instead of a new stream lookup. It is restored from and saved to
     * the bundle. Being volatile, a write from another thread is seen by reads on the main thread.
     */
    volatile String lastBadHtml;
    private boolean pendingAutoPlay;
    private boolean resumedFromRetain;
    /**
     * True when the track resources must be expanded by Audio373155_PlaylistManager. It gates the
     * save in onStop and the reload or re-expansion in onRestart.
     */
    private boolean playlistExpandable;
    boolean showingTrackInfo;

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)"; a remote item then gets a space and its uri appended. With no
     * title the uri alone is used, and a null item gives an empty string. The result is wrapped in
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                title = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Entry point once write-settings access is known to be granted. The pending code and position
     * are stored first because the permission answer arrives later in onRequestPermissionsResult,
     * which reads pendingRequestArg rather than these arguments.
     */
    private void requestStorageForSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        // A result other than 0 (PERMISSION_GRANTED) means storage access is still missing. If the
        // system says a rationale should be shown, a confirm dialog explains first; otherwise the
        // permission is requested straight away with the same request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // showConfirmDialog wires this one listener to both buttons, so it branches on
                // which. -1 is the positive button and asks for the permission; -2, the negative
                // button, and any other value drop the pending request. Cancelling the dialog
                // drops it as well.
                showConfirmDialog(getString(R.string.file_save_permission_request), (dialog, which) -> {
                    switch (which) {
                        case -2:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                        case -1:
                            ActivityCompat.requestPermissions(Audio373155.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                    }

                }, dialog -> {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already held, so the code acts at once, mapping codes 1, 2 and 3 to
            // the ringtone, notification and alarm types. It then clears the pending request,
            // since nothing will call back.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, forwarding maxAgeMillis
     * unchanged. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The outcome arrives as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.action.LOAD", (Uri) null, this, Audio373155_PlaylistManager.class);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373155_playlist.json");
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Copies an item's details into the trackInfo* fields that onPrepareDialog(2) displays.
     * Artist, album and year are set empty here, so those sections are hidden; only the title, the
     * stream status and the description can show.
     */
    private static void applyTrackInfo(Audio373155 activity, AudioItem item, ShoutcastInfo shoutcast) {
        String shoutcastInfo;
        // The empty marker is compared by reference, so only the exact ShoutcastInfo.empty()
        // instance counts as no stream data. With a song title, the dialog title becomes the item
        // title, a blank line and the song title.
        if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (shoutcast.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.title + eol + eol + shoutcast.getSongTitle();
            } else {
                activity.trackInfoTitle = item.title;
            }

            // Builds five lines joined by the platform line separator: online or offline status,
            // current and unique listeners, peak, maximum and bitrate. A status of 0 selects the
            // offline text.
            shoutcastInfo = activity.getString(shoutcast.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol + activity.getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + eol + activity.getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + eol + activity.getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + eol + activity.getString(R.string.metadata_bitrate, shoutcast.bitrate);
        } else {
            activity.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        activity.trackInfoShoutcast = shoutcastInfo;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    /**
     * Shows dialog 2 for item, with the stream's info unless shoutcast is ShoutcastInfo.empty(). Any
     * lookup is over by then.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            // Posted to uiHandler, which was created with the activity on the main thread, so the
            // dialog switch runs there whichever thread delivers the result.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog(3) dismisses the progress dialog and discards it, so the next
                    // lookup builds a fresh one through onCreateDialog. The scroll offset is reset
                    // so the new info opens at the top.
                    removeDialog(3);
                    Audio373155.applyTrackInfo(Audio373155.this, item, shoutcast);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * The lookup task has delivered, so it is no longer cancelled on a dialog cancel or onDestroy.
     */
    void clearTrackInfoTask() {
        pendingTask = null;
    }

    /**
     * The track-info dialog opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * No item is being looked up any more, so a recreation shows dialog 2 again rather than
     * starting another lookup.
     */
    void clearPendingItem() {
        pendingItem = null;
    }

    /**
     * Only SEQUENTIAL swaps the icon back to the plain shuffle drawable; SHUFFLE keeps the current
     * drawable and only changes the tint to activeColor. Any other mode is tinted inactive and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        int indicatorColor;
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = inactiveColor;
                    break;
                case SHUFFLE:
                    indicatorColor = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Applies a shuffle mode to the local list and then to the service's list, redraws the
     * indicator, stores the mode and shows the message if one is given. The options-menu entries
     * pass null and so stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when hasSameOrder says its order
            // differs from the local list, which avoids reshuffling a list the service shares with
            // this screen.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so that getStoredShuffleMode can read it back with
                // valueOf; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. The
     * tint after the switch decides the final color: activeColor for ONE_TRACK and ALL_TRACKS and
     * inactiveColor for OFF, so the two active modes differ only by icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        int resId;
        Drawable icon;
        int shuffleColor;
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    icon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    shuffleColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    icon = this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    shuffleColor = activeColor;
                    break;
                case ALL_TRACKS:
                    icon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    resId = R.attr.colorPrimary;
                    shuffleColor = ThemeUtils.getAttrColor(this, resId);
                    repeatIndicator.setColorFilter(shuffleColor);
                    shuffleColor = activeColor;
                    break;
                default:
                    icon = this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Pushes the mode to the service first and the local list second so that both agree. It then
     * redraws the indicator and stores the mode under REPEAT_MODE for getStoredRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * The same listener serves OK and Cancel, so a listener passed in must branch on the button
     * value. The cancel listener handles dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A playing service counts only if it is playing this screen's playlist, so playback of
     * another playlist shows the play button here. When both views are found, exactly one of the
     * two buttons is visible after each call; the views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio373155_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns false when the cache service is not connected or the name is empty. Otherwise it
     * reports whether the file at the cache service's path for that name exists on disk.
     */
    private static boolean isCacheFilePresent(Audio373155 activity, String fileName) {
        boolean playlist = false;
        if (activity.cacheService != null && fileName != null && fileName.length() > 0) {
            File file = new File(activity.cacheService.getItemPath(fileName));
            if (file.exists()) {
                playlist = true;
            }
        }

        return playlist;
    }

    /**
     * False for a null uri; otherwise true unless the uri equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app may not modify system settings. The positive button opens the system page
     * for this package with request code 50, and onActivityResult continues with
     * requestStorageForSound if access was granted. The pending code and position bridge that
     * round trip.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), (dialog, which) -> {
            switch (which) {
                case -2:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    break;
                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.bravenix.campursari.mp3.populer"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
            }

        }, dialog -> {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        });
    }

    /**
     * Hands a freshly loaded playlist to the service without losing the service's place. If the
     * service holds a list that neither matches the screen's list nor isSameAs the new one, the
     * method returns early and the service keeps its own list. Otherwise the service's current
     * track is located in the new list and made current, the service's playback state is copied,
     * and the new list is installed. A service with no list simply receives the new one.
     */
    private static void syncPlaylistWithService(Audio373155 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                if (!serviceList.matches(activity.playlist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }

                    int serviceTrack = serviceList.getCurrentIndex();
                    AudioItem currentItem;
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing. Otherwise the current item is looked up in the new
                    // list, first as an item and then by uri. Example: if index 3 holds a
                    // different track than getCurrentItem, indexOf runs, then indexOfUri if that
                    // fails.
                    if (serviceTrack == -1 || !AudioItem.areSame(serviceList.getItem(serviceTrack), activity.audioService.getCurrentItem())) {
                        currentItem = activity.audioService.getCurrentItem();
                        serviceTrack = -1;
                        if (currentItem != null) {
                            serviceTrack = playlist.indexOf(currentItem);
                            if (serviceTrack == -1) {
                                serviceTrack = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                    }

                    if (playlist.isValidIndex(serviceTrack)) {
                        playlist.setCurrentIndex(serviceTrack);
                    }
                }

                playlist.playerState = activity.audioService.getState();
            }

            // Also reached when the service has no list at all. startPosition is reset to 0, as in
            // every other hand-over in this class.
            activity.audioService.setPlaylist(playlist);
            activity.audioService.startPosition = 0;
        }

    }

    /**
     * Null or empty messages are ignored. On first use the single toast is created with empty text
     * and duration 0, the short length.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 asks for the color to be derived from the toolbar theme's primary color; if no toolbar
     * theme exists, activeColor keeps its previous value. inactiveColor starts equal to
     * activeColor and, when a toolbar theme exists, becomes that theme's secondary color derived
     * from activeColor.
     */
    private void applyTheme(int defaultColor) {
        int i;
        if (defaultColor == -1) {
            i = R.attr.toolbar_theme;
            int themeStyleId = ThemeUtils.getAttrResourceId(this, i);
            if (themeStyleId != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeStyleId));
                this.activeColor = defaultColor;
            }
        } else {
            this.activeColor = defaultColor;
        }

        this.inactiveColor = this.activeColor;
        int i1 = R.attr.toolbar_theme;
        int themeStyleId1 = ThemeUtils.getAttrResourceId(this, i1);
        if (themeStyleId1 != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeStyleId1), this.activeColor);
        }

        ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }

        ImageView prevIcon = (ImageView) this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }

    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and, for ringtones, a phone radio; each failure shows its own toast and stops.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type;
     * SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR actions.
     */
    private void setAsSound(int position, int soundType) {
        if (hasStorage()) {
            AudioItem audioItem;
            if (this.playlist != null) {
                audioItem = null;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }

    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Makes position the current track, hands the playlist to the service and starts the service
     * with the play action and the track index. Nothing is sent when the adapter has no item there
     * or no service is known yet.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes updateControls treat the title as unset and
            // fetch the service's now-playing text again.
            this.trackTitleView = null;
            // This point is reached only with audioService non-null, yet serviceBound can already
            // be false after onServiceDisconnected; in that case the play intent itself is used to
            // bind again.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateControls();
            }
        }

    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Lower-cases the type string and appends a suffix, giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, and callers in this class pass only the three types.
     */
    private String getSoundTypeLabel(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(resId);
    }

    /**
     * Records the text in statusText before touching the view. The value therefore survives in the
     * bundle and drives later checks against R.string.no_track even while the view is not found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Starts a fresh expansion from the track resources. The expander is given only an id, the
     * modes and the owner, no tracks. The manager gets that shell through setCurrentPlaylist and
     * the four resource-array ids through the intent, with SAVE_AFTER_EXPANDING set, and answers
     * with PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Audio373155_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio373155/playlist_11";
        expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist expanded = expander.build();
        Audio373155_PlaylistManager.setCurrentPlaylist(expanded);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373155_track_files);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373155_track_titles);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373155_track_descriptions);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373155_track_types);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373155_playlist.json");
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. If a service is bound, a pending autoplay starts only when the player
     * is stopped, or paused on a different playlist, so a paused track of this playlist is not
     * replaced. autoPlayIndex is cleared either way.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio373155);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListScroll();
            if (this.playlist != null && this.audioService != null) {
                boolean playerIsIdle;
                boolean samePlaylist;
                if (this.autoPlayIndex >= 0) {
                    playerIsIdle = this.audioService.isStopped();
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Example: the user paused track 4 of this same list, then relaunched with
                    // AutoPlayTrack 2. isStopped is false and samePlaylist is true, so nothing
                    // plays and the paused track stays.
                    if (playerIsIdle || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayIndex);
                    }

                    this.autoPlayIndex = -1;
                } else {
                    if (!this.pendingAutoPlay) {
                        return;
                    }

                    playerIsIdle = this.audioService.isStopped();
                    samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (playerIsIdle || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.pendingAutoPlay = false;
            }
        }

    }

    /**
     * A named file, separate from getPreferences(0), which holds this screen's list position and
     * player state; the shuffle and repeat modes live here.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because getStoredRepeatMode defaults to OFF whenever the preferences object exists, the
     * playlist and service fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.getStoredRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * As with the repeat mode, the stored value defaults to SEQUENTIAL, so the playlist, service
     * and final fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.getStoredShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException for a
     * string that is not an enum constant; setRepeatMode, the only writer in this class, stores
     * name().
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getAudioPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible position stored by saveListState, or to 0 when nothing
     * was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int idx = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(idx);
            }
        }

    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible and the lookup
     * gives -1. It also stores the player state and the current track index in this activity's
     * private preferences.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int idx = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Static helper that takes the activity explicitly. It looks the seek bar up if onStop had
     * cleared it, then zeroes the progress and the time.
     */
    private static void resetSeekDisplay(Audio373155 activity) {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }

        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }

        activity.setCurrentTime("0:00");
    }

    /**
     * True only when a service is bound, a playlist exists and isSameAs reports that the service
     * plays that same list. Controls use it to decide between acting on the service and acting
     * only on the local list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23, writing settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean writePermissionState = true;
        if (Build.VERSION.SDK_INT >= 23) {
            writePermissionState = Settings.System.canWrite(this);
        }

        return writePermissionState;
    }

    /**
     * A phone type other than 0 (PHONE_TYPE_NONE) means the device has a phone radio; a missing
     * TelephonyManager is treated as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != 0;
    }

    private static void startBlink(Audio373155 activity) {
        if (activity.blinkHandler != null) {
            activity.blinkHandler.start();
        }
    }

    private static boolean hasStorage() {
        boolean anyStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return anyStorage;
    }

    /**
     * With the menu item present, its action view is expanded and the flag is cleared; otherwise
     * the flag is kept so that onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }

    }

    /**
     * Collapses the action view if the item exists, and clears the deferred-start flag in every
     * case.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshAnimating = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return ParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Redraws every control from the service. The seek bar is looked up anew each time because
     * onStop clears the cached one. When the service plays this screen's playlist, the bar is
     * enabled, sized to the track duration and placed at the current position, and polling starts
     * if the track is playing. Otherwise everything is reset to the no-track state and the list is
     * redrawn.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status exists, or the status is the no-track text. Otherwise a title set by
                    // a broadcast, such as an error message, is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    String timeText = "0:00";
                    int seekProgress = this.audioService.getCurrentPosition();
                    if (seekProgress != -1) {
                        timeText = TimeFormatter.format(seekProgress);
                        this.seekBar.setProgress(seekProgress);
                    } else {
                        this.seekBar.setProgress(0);
                    }

                    this.setCurrentTime(timeText);
                    timeText = "0:00";
                    int trackLen = this.audioService.getDuration();
                    if (trackLen != -1) {
                        timeText = TimeFormatter.format(trackLen);
                    }

                    this.setTotalTime(timeText);
                    // Progress polling starts one second later and then reposts itself. It is
                    // posted on the seek bar, so it runs on the main thread.
                    if (this.audioService.isPlaying()) {
                        long duration = 1000L;
                        this.seekBar.postDelayed(this.progressRunnable, duration);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Each call installs a new listener that replaces the previous one, so only one is
                // active.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the drag either way, while progress changes made by
                        // code are ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The playlist is passed to the manager through its static setter before the SAVE intent is
     * sent. The manager's PLAYLIST_SAVED answer needs no action in PlaylistManagerReceiver.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.action.SAVE", (Uri) null, this, Audio373155_PlaylistManager.class);
        intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373155_playlist.json");
        Audio373155_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Only acts once the time view has been found. The view is forced visible because the blink
     * may have left it hidden.
     */
    private void stopBlink() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Negative indices are ignored; other positions go straight to playTrack.
     */
    @Override
    public final void onItemClick(int clickedIndex) {
        if (clickedIndex >= 0) {
            this.playTrack(clickedIndex);
            getEventKey();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Group ids encode the action and item ids the list position, which onContextItemSelected
     * reads back from the chosen item. The track-info entry, group 6, is added only when the item
     * exists; the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int listIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(listIndex)) {
            AudioItem audioItem = this.playlist.getItem(listIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                byte groupId = 6;
                menu.add(groupId, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettings. If access was granted and a request is
        // pending, the flow continues to the storage-permission step; if access was refused, the
        // pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.requestStorageForSound(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id. Play hands the playlist to the service and starts the playlist's
     * current index, or 0 when there is no playlist. Previous and next go to the service when it
     * plays this list; otherwise they only move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // with its own toast; shuffle toggles between its two modes.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * Context-menu actions: the group id selects the action and the item id is the list position.
     * Groups 1 to 3 pass the write-settings and storage checks before setting a sound, 4 shares,
     * and 6 opens the track-info lookup. Groups 11 to 13 and 19 work on the download cache, and 14
     * to 18 control playback of that row. Any group handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int listIndex = menuItem.getItemId();
        // -1 is not a list position, so the item is not one of this menu's entries.
        if (listIndex == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStorageForSound(1, listIndex);
                        } else {
                            this.requestWriteSettings(1, listIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStorageForSound(2, listIndex);
                        } else {
                            this.requestWriteSettings(2, listIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStorageForSound(3, listIndex);
                        } else {
                            this.requestWriteSettings(3, listIndex);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        Intent intent = null;
                        int i;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(listIndex);
                            if (audioItem != null) {
                                String nowPlaying = this.buildNowPlayingText(audioItem);
                                String shareText;
                                if (nowPlaying.length() == 0) {
                                    i = R.string.listening_to;
                                    shareText = AppInfo.getAppName(this, this.listTextColorStart);
                                    shareText = this.getString(i, shareText);
                                } else {
                                    shareText = nowPlaying;
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                i = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, i, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            i = R.string.error_no_playlist;
                            Toast.makeText(this, i, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Download with autoplay. A play intent for this row and an intent that reloads
                // the playlist file are wrapped in PendingIntents. They are handed to the cache
                // download, either directly or through a DOWNLOAD intent with AUTOPLAY set.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem2 = this.playlist.getItem(listIndex);
                        if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem2.title;
                            Intent intent1 = new Intent("com.bravenix.campursari.mp3.populer.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            intent1.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", listIndex);
                            intent1.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent1.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_ID", playlist.id);
                            }

                            intent1.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio373155_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent1.putExtra("com.bravenix.campursari.mp3.populer.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio373155_PlaylistManager.createLoadIntent(this, "Audio373155_playlist.json");
                            // Each PendingIntent gets its own IdGenerator request code.
                            // PendingIntents that differ only in extras would otherwise resolve to
                            // the same one and, with flags 0, keep the first one's extras.
                            intent1.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent1, 0);
                            if (autoplayIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem2.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent3 = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", audioItem2.uri);
                                    intent3.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", true);
                                    intent3.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(intent3);
                                }

                                Audio373155.getEventKey();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download, skipped for live streams and for items that cannot be
                // downloaded. It goes through the bound cache service when present, or else
                // through a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(listIndex);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (this.cacheService == null) {
                                Intent downloadIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            } else {
                                this.cacheService.downloadItem(downloadItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(listIndex);
                        if (cancelItem != null) {
                            this.cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the row.
                case 14:
                case 15:
                    this.playTrack(listIndex);
                    Audio373155.getEventKey();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause, like stop below, acts only on the row the service is currently playing
                // from this same playlist; other rows are ignored.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResumePlayback(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    break;
                // For the current row, playback restarts from position 0 and the row's cache
                // priority is set to 0. For another row only the priority is set, which needs the
                // cache service. The list is redrawn only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(listIndex);
                        boolean changed = false;
                        if (isCurrent) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResumePlayback(false);
                            this.audioService.seekTo(0);
                            changed = true;
                            if (this.cacheService != null) {
                                String uri = this.playlist.getUri(listIndex);
                                this.cacheService.setItemPriority(uri, 0);
                            }
                        } else if (this.cacheService != null) {
                            String uri = this.playlist.getUri(listIndex);
                            this.cacheService.setItemPriority(uri, 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(listIndex);
                        if (deleteItem != null) {
                            if (this.cacheService == null) {
                                Intent deleteIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                            } else {
                                this.cacheService.deleteItem(deleteItem.uri);
                            }
                        }
                    }
                    break;
                // Stores the row as pendingItem and opens progress dialog 3; onPrepareDialog(3)
                // then starts the lookup that ends in dialog 2.
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(listIndex);
                        if (infoItem != null) {
                            this.pendingItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }
    }

    /**
     * Set-up order: toolbar, the controls stub, button wiring, the list, saved state, the autoplay
     * extra, the playlist, then the volume stream, the banner, the display rotation and the theme
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio373155_activity_title);
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize(true) lets the list skip re-measuring itself when the adapter's contents
        // change.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.listTextColorStart == -1) {
            this.listTextColorStart = AppInfo.getAppNameResId(this);
        }

        // true while track info is shown or still being fetched
        boolean trackInfoPending;
        // Restores from the bundle, with keys that mirror onSaveInstanceState. A restored
        // pendingItem marks track info as pending even if the dialog flag was false.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // The autoplay extra is read only on a fresh start, so recreation does not replay the
        // track.
        Intent launchIntent = this.getIntent();
        if (launchIntent != null && savedInstanceState == null) {
            this.autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // When the manager is not already loading, expandable resources are loaded from the JSON
        // file. A file up to a day old is accepted, unless track info is showing or pending, in
        // which case 0 is passed. Non-expandable resources are built directly into a playlist from
        // the four resource arrays and shown at once.
        if (!Audio373155_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio373155_track_types, R.array.Audio373155_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                this.loadPlaylistFile(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio373155/playlist_11";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this, R.array.Audio373155_track_files, R.array.Audio373155_track_titles, R.array.Audio373155_track_descriptions, R.array.Audio373155_track_types);
                tracksExpander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
                tracksExpander.shuffleMode = this.getShuffleMode();
                tracksExpander.repeatMode = this.getRepeatMode();
                tracksExpander.ownerClassName = this.getClass().getName();
                this.playlist = tracksExpander.build();
                this.refreshList();
            }
        } else {
            // The manager is already working and will answer with a broadcast, so only the
            // expandable flags are set, on a fresh start, and the spinner is started if an
            // expansion is running.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio373155_track_types, R.array.Audio373155_track_files);
                this.refreshAvailable = this.playlistExpandable;
            }

            if (Audio373155_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }

        this.applyTheme(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, whose view is kept in trackInfoView; OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Cancelling it while a lookup
     * task exists cancels that task, forgets the item and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        int titleResId;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(this.trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                titleResId = R.string.getting_track_info;
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(titleResId));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When enabled, share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) with its icon;
     * otherwise it is removed. The refresh item is kept only when refreshAvailable, and a spinner
     * requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        int showAs;
        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                showAs = 2;
                shareMenuItem.setShowAsAction(showAs);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(showAs);
                    showAs = R.drawable.ic_share_black_24dp;
                    shareMenuItem.setIcon(showAs);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = false;
        return super.onCreateOptionsMenu(inflater, menu, handled);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentLayout);
    }

    /**
     * A cancelled fetch never calls back, so no result arrives after destruction.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        if (this.blinkHandler != null) {
            this.blinkHandler.stop();
        }

        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options-menu handler. Refresh first saves the list position, then re-expands the playlist.
     * The repeat entries need a playlist; the shuffle entries leave itemHandled false, so super
     * also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean itemHandled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            // The share caption comes from the service's now-playing text when the service has a
            // track, with the uri added for remote items. Otherwise it comes from the playlist's
            // current item, and when it is still empty, from the app name in
            // R.string.listening_to.
            case R.id.share:
                String caption = "";
                AudioItem playlistAudioItem;
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        int resId = R.string.no_track;
                        String noTrack = this.getString(resId);
                        // The no-track placeholder is not shared as if a track were playing.
                        if (!nowPlaying.equals(noTrack)) {
                            resId = R.string.listening_to;
                            caption = this.getString(resId, nowPlaying);
                        }
                    }

                    playlistAudioItem = this.audioService.getCurrentItem();
                    if (playlistAudioItem != null && playlistAudioItem.isRemote()) {
                        if (caption.length() > 0) {
                            caption = caption + " ";
                        }

                        caption = caption + playlistAudioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    playlistAudioItem = this.playlist.getCurrentItem();
                    caption = this.buildNowPlayingText(playlistAudioItem);
                }

                if (caption.length() == 0) {
                    int resId = R.string.listening_to;
                    int color = this.listTextColorStart;
                    String listenerText = AppInfo.getAppName(this, color);
                    caption = this.getString(resId, listenerText);
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", caption);
                this.startActivity(intent);
                itemHandled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                itemHandled = true;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.resumedFromRetain = false;
    }

    /**
     * Fills dialog 2 just before it is shown, or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section (artist, album, year, stream info, description) shows its heading,
        // divider line and text only when its string is non-empty, and hides all three otherwise.
        // The title falls back to R.string.track_has_no_title.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView headerText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (headerText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        headerText.setText(this.trackInfoTitle);
                    } else {
                        int resId = R.string.track_has_no_title;
                        String noTitle = this.getString(resId);
                        headerText.setText(noTitle);
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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

                View description_heading = this.trackInfoView.findViewById(R.id.description_heading);
                View description_line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }

                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The lookup for dialog 3 depends on the item kind. Live streams use StreamInfoTask
            // unless isNewHtml rejects the uri; assets use AssetInfoTask on an opened file
            // descriptor; anything else uses HtmlFetchTask on the uri. Each task is kept in
            // pendingTask so it can be cancelled.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask.LoadCallback callback = new Audio373155StreamInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.pendingTask = task;
                        String[] streamArgs = {item.uri};
                        task.execute(streamArgs);
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoCallback callback = new Audio373155TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.pendingTask = assetTask;

                        try {
                            String assetPath = item.uri;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String playlistPath = this.playlist != null ? this.playlist.folder : null;
                            if (playlistPath != null && !"".equals(playlistPath)) {
                                assetPath = playlistPath + "/" + assetPath;
                            }

                            AssetManager assetManager = this.getAssets();
                            AssetFileDescriptor assetDescriptor = assetManager.openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        } catch (IOException e) {
                            // The asset could not be opened, so the lookup is abandoned and a
                            // fallback runnable carrying the item is posted to the main thread.
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Audio373155TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                        this.pendingTask = htmlTask;
                        String[] htmlArgs = new String[]{item.uri};
                        htmlTask.execute(htmlArgs);
                    }
                }
            } else if (this.uiHandler != null) {
                // With no item to look up, an error-toast runnable is posted instead.
                this.uiHandler.post(new Audio373155TrackInfoErrorToast(this));
            }
        }

    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes. Off is the
     * default when the repeat mode is neither single nor all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem toggle = menu.findItem(R.id.shuffle_mode);
        int id;
        MenuItem on;
        if (toggle != null) {
            SubMenu subMenu = toggle.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }

                on = subMenu.findItem(id);
                if (on != null) {
                    on.setChecked(true);
                }
            }
        }

        toggle = menu.findItem(R.id.repeat_mode);
        if (toggle != null) {
            SubMenu repeatMenu = toggle.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                on = repeatMenu.findItem(id);
                if (on != null) {
                    on.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A value of 0 in grantResults is PERMISSION_GRANTED. The position comes from
     * pendingRequestArg, stored before the request, and the pending pair is cleared afterwards
     * whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * Only for expandable playlists: ads are refreshed and the manager's status is read again.
     * EXPANDED triggers a new expansion, SAVED a load that accepts a file up to a day old, and
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio373155_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumedFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. The info dialog's scroll offset is captured only while
     * the dialog is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View child = this.trackInfoView.findViewById(R.id.scrollview);
            if (child != null) {
                this.trackInfoScrollY = child.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with the START action unless a bind is already done or under way. It
     * then registers the three local receivers, each created only when null, so a repeated onStart
     * without onStop does not register twice. updateControls runs at once with whatever service is
     * known, and runs again when the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerSource = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioReceiver == null) {
            filter = new IntentFilter("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updateControls();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels cache syncing, unbinds the service, unregisters the receivers, and drops cached
     * views so they are found again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            if (!Audio373155_PlaylistManager.isSaving(this)) {
                this.savePlaylistFile();
            }
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // serviceBinding and serviceBound are reset together whenever a binding is released.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls background as it is. The text color is passed to
     * applyTheme, where -1 again means the color is derived from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout buttonLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                int color = this.swatchColor;
                buttonLayout.setBackgroundColor(color);
            }
        }

        this.applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        ParentChecker = new AndromoActivity.ParentReachabilityChecker();
        firstRun = true;
    }

    /**
     * Background pass that reconciles the cache service's records, for each track of the playlist,
     * with the files on disk and with the player's state. The audio field must be set before
     * execute, since doInBackground reads it without a check. The pass returns whether any record
     * changed; onStop cancels it, and the loops stop at the next track.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio373155 audio;

        @Override
        final protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (audio.playlist != null && audio.cacheService != null) {
                // omitted holds isStorageAvailable and wifiConn holds isDownloadAllowed. When
                // storage is unavailable, every cache file counts as missing.
                boolean omitted = NetworkState.isStorageAvailable();
                boolean wifiConn = NetworkState.isDownloadAllowed();
                int trackIdx;
                if (audio.audioService != null) {
                    // altAudioReceiver is true when the service plays this playlist, and the
                    // service's current item is then compared with each track; otherwise
                    // AudioItem.empty() is compared instead.
                    boolean altAudioReceiver = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    AudioItem currentTrackItem = altAudioReceiver ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLen = audio.playlist.size();
                    changed = false;

                    for(trackIdx = 0; trackIdx < playlistLen && !this.isCancelled(); ++trackIdx) {
                        AudioItem audioItem = audio.playlist.getItem(trackIdx);
                        if (audioItem != null) {
                            String trackFilename = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentTrackItem);
                            if (audio.cacheService.containsItem(trackFilename)) {
                                CacheItem cacheItem = audio.cacheService.getItem(trackFilename);
                                // A record marked cached whose file is missing loses its cached
                                // flag. A DOWNLOADED record is flagged cached if its file exists
                                // and reset to NONE if not.
                                if (cacheItem.cached) {
                                    boolean omittedRes = false;
                                    if (omitted && Audio373155.isCacheFilePresent(audio, cacheItem.fileName)) {
                                        omittedRes = true;
                                    }

                                    if (!omittedRes) {
                                        audio.cacheService.setItemFlag(trackFilename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean enqueueRes = false;
                                    if (omitted && Audio373155.isCacheFilePresent(audio, cacheItem.fileName)) {
                                        enqueueRes = true;
                                    }

                                    if (enqueueRes) {
                                        audio.cacheService.setItemFlag(trackFilename, true);
                                    } else {
                                        audio.cacheService.setItemStatus(trackFilename, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued record starts downloading when downloads are allowed. A
                                // PLAYING or STREAMING record for a track that the service is not
                                // currently playing from this list is set to STOPPED.
                                if (wifiConn && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audio.cacheService.downloadItem(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!altAudioReceiver || !isCurrentItem)) {
                                    audio.cacheService.setItemStatus(trackFilename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record is set to STREAMING or PLAYING while it
                            // plays and to PAUSED while it is paused, whether or not the service
                            // held a record for it before.
                            if (altAudioReceiver && isCurrentItem) {
                                AudioCacheService service;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        service = audio.cacheService;
                                        service.setItemStatus(trackFilename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        service = audio.cacheService;
                                        service.setItemStatus(trackFilename, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (audio.audioService.isPaused()) {
                                    service = audio.cacheService;
                                    service.setItemStatus(trackFilename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; records that need no change hit
                    // continue and leave changed alone.
                    changed = false;
                    int trackCount = audio.playlist.size();

                    for(trackIdx = 0; trackIdx < trackCount && !this.isCancelled(); ++trackIdx) {
                        AudioItem trackItem = audio.playlist.getItem(trackIdx);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            if (audio.cacheService.containsItem(trackUri)) {
                                CacheItem cacheItem = audio.cacheService.getItem(trackUri);
                                if (cacheItem.cached) {
                                    boolean filePresent = false;
                                    if (omitted && Audio373155.isCacheFilePresent(audio, cacheItem.fileName)) {
                                        filePresent = true;
                                    }

                                    if (filePresent) {
                                        continue;
                                    }

                                    audio.cacheService.setItemFlag(trackUri, false);
                                } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    boolean downloadedPresent = false;
                                    if (omitted && Audio373155.isCacheFilePresent(audio, cacheItem.fileName)) {
                                        downloadedPresent = true;
                                    }

                                    if (downloadedPresent) {
                                        audio.cacheService.setItemFlag(trackUri, true);
                                    } else {
                                        audio.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (audio.playlist != null) {
                AudioCacheService service = audio.cacheService;
            }

            return changed;
        }

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The Boolean is the changed flag from doInBackground. A cancelled run, or a screen
            // without a list view, does nothing.
            if (!this.isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the screen's playlist
     * with the manager's current one, keeping the stored repeat and shuffle modes. NOT_LOADED
     * falls back to expanding from resources, SAVED needs no action, and ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlayingCurrent;
            Playlist servicePlaylist;
            Playlist.RepeatMode savedRepeat;
            Playlist.ShuffleMode savedShuffle;
            Playlist loadedPlaylist;
            String action = intent.getAction();
            if ("com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list below if
                // it has none, or if it is playing the old version of this one.
                isPlayingCurrent = false;
                servicePlaylist = null;
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        isPlayingCurrent = true;
                    }
                }

                savedRepeat = getRepeatMode();
                savedShuffle = getShuffleMode();
                loadedPlaylist = Audio373155_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    Audio373155.syncPlaylistWithService(Audio373155.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the stored modes, is sent back to the manager
                    // with a SAVE request.
                    savePlaylistFile();
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // A paused service playing this list makes the time display blink, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio373155.startBlink(Audio373155.this);
                    }
                }
            } else if ("com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is expanded from the resources instead,
                // which answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlayingCurrent = false;
                servicePlaylist = null;
                if (audioService != null) {
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        isPlayingCurrent = true;
                    }
                }

                savedRepeat = getRepeatMode();
                savedShuffle = getShuffleMode();
                loadedPlaylist = Audio373155_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    Audio373155.syncPlaylistWithService(Audio373155.this, playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Unlike the loaded case, there is no SAVE request here, because
                    // expandPlaylist already asked the manager with SAVE_AFTER_EXPANDING. The
                    // spinner stops whether or not a playlist came back.
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.bravenix.campursari.mp3.populer.Audio373155.PlaylistManager.broadcast.ERROR".equals(action)) {
                    PlaylistStatus status = null;
                    String statusText = intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        // The status extra is a PlaylistStatus name; valueOf throws for any other
                        // string.
                        status = PlaylistStatus.valueOf(statusText);
                        switch (status) {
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, but only while the service plays this screen's
     * playlist; broadcasts about any other list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.STATE");
                    intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        // Playing: a full refresh through updateControls, which also restarts
                        // progress polling.
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        // Preparing: shows the new title and the pause button, and zeroes the bar
                        // and the time before the new track reports a position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            Audio373155.startBlink(Audio373155.this);
                            break;
                        // Stopped: zeroes the display. A real title is blanked, but the no-track
                        // text is left in place.
                        case Stopped:
                            resetSeekDisplay(Audio373155.this);
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so the rows can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text shows the no-track message. While the service is
                    // stopped with a real title showing, the new text is blanked instead.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if (!"com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED".equals(action) && "com.bravenix.campursari.mp3.populer.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast puts its message in the title line; TRACK_CHANGED falls
                    // through without action.
                    String errorMessage = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
