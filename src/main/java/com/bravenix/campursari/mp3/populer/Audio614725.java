/*
 * Runs an audio playlist screen: it lists the tracks in a RecyclerView, sends play, pause, stop,
 * previous and next requests to a bound AudioService as started-service intents, and mirrors the
 * service's local broadcasts in the seek bar, time texts, title and play/pause buttons. The
 * playlist is either built at once from resource arrays or, when expandable, requested from
 * Audio614725_PlaylistManager, whose load, expand and error broadcasts replace the playlist field
 * and resync the service. onStart binds the service and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them. Shuffle and repeat modes are kept in
 * shared preferences and take priority over the modes held by the playlist or the service.
 * Per-track context menus start track-info fetches, sound setting behind storage and
 * write-settings permissions, sharing, and cache download or delete requests.
 */
package com.bravenix.campursari.mp3.populer;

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
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * One object receives button clicks, row clicks and row context-menu requests, because it
 * implements the click listener and both playlist adapter callbacks and passes itself to the
 * adapter in refreshAdapter.
 */
public class Audio614725
  extends AndromoActivity
  implements View.OnClickListener,
             PlaylistAdapter.ItemClickListener,
             PlaylistAdapter.ContextMenuListener
  {

  /** First-run flag; not read in this class. */
  private static boolean firstRun = true;

  /** Request code to set the ringtone. */
  private static final int SET_RINGTONE = 1;

  /** Request code to set the notification sound. */
  private static final int SET_NOTIFICATION_SOUND = 2;

  /** Request code to set the alarm sound. */
  private static final int SET_ALARM_SOUND = 3;

  /** Code used when starting the activity to modify settings. */
  private static final int MODIFY_SETTINGS_CODE = 50;

  /** Id for the track info alert dialog. */
  private static final int TRACK_INFO_DIALOG = 2;

  /** Id for the "getting track info" progress dialog. */
  private static final int GETTING_TRACK_INFO_DIALOG = 3;

  /** Checker to determine if parent activities are reachable. */
  private static AndromoActivity.ParentReachabilityChecker ParentChecker = new AndromoActivity.ParentReachabilityChecker();

  /** Swatch color. */
  private int swatchColor;

  /** Current status text shown as the track title. */
  private String statusText;

  /** Audio service. */
  private AudioService audioService;

  /** Audio service broadcast receiver. */
  private AudioServiceReceiver audioServiceReceiver;

  /** Whether the cache service is bound. */
  private boolean cacheServiceBound;

  /** Audio cache service. */
  private AudioCacheService audioCacheService;

  /** Ringtone service broadcast receiver. */
  private SetRingtoneReceiver ringtoneReceiver;

  /** Playlist manager broadcast receiver. */
  private PlaylistManagerReceiver playlistManagerReceiver;

  /** Local broadcast manager. */
  private LocalBroadcastManager localBroadcastManager;

  /** Cache synchronization task. */
  private CacheSyncTask cacheSyncTask;

  /** View to show track info. */
  private View trackInfoView;

  /** Option scroll position for trackInfoView. */
  int trackInfoScrollY;

  /** Section of track info text. */
  String trackInfoTitle;
  /**
   * Each remaining track info section is shown in the dialog only when its text is non-empty. The
   * fields are written by fillShoutcastTrackInfo and survive recreation through
   * onSaveInstanceState and onCreate.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Multi-line stream status text from fillShoutcastTrackInfo; it is set to an empty string when
   * no stream info exists, which hides the stream section.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;

  /** Track that we're getting info for. */
  AudioItem pendingTrackInfoItem;

  /** Track info task. */
  TrackInfoTask trackInfoTask;

  /** Last known bad track info value; see isNewTrackTitle(). */
  volatile String lastBadHtml;

  /** Whether the playlist can be expanded. */
  private boolean playlistExpandable;

  /** Set to autoplay the first track, if possible. */
  private boolean pendingAutoPlay;

  /** Set when onRetainCustomNonConfigurationInstance() was called. */
  private boolean resumedFromRetain;

  /** List of tracks. */
  protected RecyclerView recyclerView;

  /** Layout manager for the RecyclerView. */
  protected LinearLayoutManager layoutManager;

  /** Menu item for refresh action. */
  private MenuItem refreshMenuItem;

  /** Whether to start the refresh progress once the action is available. */
  private boolean refreshAnimating;

  /** Whether the refresh action is available. */
  private boolean refreshAvailable;

  /** Whether or not we're showing track info. */
  boolean showingTrackInfo;

  /** Playlist. */
  private Playlist playlist;

  /** Reference cleared when the cache service disconnects. */
  private AdHolder cacheBinder;

  /** Seek bar that tracks audio playback progress. */
  private SeekBar progressSeekBar;

  /** TextView showing elapsed time on track. */
  private TextView currentTimeView;

  /** TextView showing total time for track. */
  private TextView totalTimeView;

  /** TextView showing track title. */
  private TextView trackTitleView;

  /** Play button. */
  private ImageButton playButton;

  /** Pause button. */
  private ImageButton pauseButton;

  /** App name index used in share text. */
  int listTextColorStart = -1;

  /** Request code from permission request. */
  private int pendingRequestCode = -1;

  /** Request argument from permission request. */
  private int pendingRequestArg = -1;

  /** Player source. */
  private PlayerType playerSource = PlayerType.STREAM;

  /** Single toast. */
  private Toast toast = null;

  /** Active color. */
  private int activeColor = -536870913;

  /** Inactive color. */
  private int inactiveColor = -536870913;

  /** Whether or not service is bound to client. */
  private boolean serviceBound = false;

  /** Whether or not service is in process of binding to client. */
  private boolean serviceBinding = false;

  /** Whether setting ringtone is allowed. */
  private boolean ringtoneAllowed = true;

  /** Whether setting a notification sound is allowed. */
  private boolean notificationAllowed = true;

  /** Whether setting an alarm sound is allowed. */
  private boolean alarmAllowed = true;

  /** Whether creating share intents is allowed. */
  private boolean shareAllowed = true;

  /** Whether to show the share action. */
  private boolean showShareAction = true;

  /** Whether the blink is currently showing or not. */
  private boolean blinkVisible = false;

  /** UI thread handler. */
  private final Handler uiHandler = new Handler();

  /** Display rotation recorded in onCreate(). */
  private int lastRotation = -1;

  /** Track to autoplay from onCreate(), or -1 for none. */
  private int autoPlayIndex = -1;

  //
  // Public methods.
  //

  @Override
  public void onItemClick(int position)
    {
    // Negative positions are dropped here, so playTrackAt never selects them in the playlist.
    if (position < 0) return;
    playTrackAt(position);
    sendAnalyticsEvent();
    getActivityTitleForAnalytics();
    }

  /**
   * The group id of each entry picks the action in onContextItemSelected, and the item id carries
   * the row position so that method can look the track up again. Group 6 is track info and group 4
   * is share, while the three sound entries reuse the request-code constants SET_RINGTONE,
   * SET_NOTIFICATION_SOUND and SET_ALARM_SOUND as group ids.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
    // An invalid position or a missing playlist leaves the menu without any entries.
    if (playlist == null || !playlist.isValidIndex(position)) return;
    AudioItem item = playlist.getItem(position);
    // Track info is offered only when the item exists; for a missing item the header falls back to
    // a generic title, but the sound and share entries are still added.
    if (item != null)
      {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
    else
      {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
    // A ringtone needs both the flag and a device that isPhoneMode accepts; notification and alarm
    // sounds depend only on their flags.
    if (ringtoneAllowed && isPhoneMode())
      menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    if (notificationAllowed)
      menu.add(SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmAllowed)
      menu.add(SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    if (shareAllowed)
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

  //
  // Protected methods.
  //

  @Override
  protected String getActivityTitleForAnalytics()
    {
    return getString(R.string.Audio614725_activity_title);
    }

  @Override
  protected String getActivityTypeForAnalytics()
    {
    return "Audio";
    }

  /**
   * Whether to color layout elements from the app icon background.
   *
   * @return true if elements should be color linked, false if no color linking
   *              should be done.
   */
  @Override
  protected boolean getHandleCustomWindowColor()
    {
    return false;
    }

  @Override
  public String[] getParentClassNamesArray()
    {
    return getResources().getStringArray(R.array.activity_000_classes);
    }

  @Override
  protected boolean isDetailActivity()
    {
    return false;
    }

  @Override
  protected boolean isParentReachable()
    {
    // Reachability is decided by one static checker shared by all instances of this activity,
    // queried with the "material" key.
    return ParentChecker.isReachable(this, "material");
    }

  @Override
  protected boolean isToolbarEnabled()
    {
    return true;
    }

  /**
   * Only the result from the write-settings screen is handled here; every request code, including
   * that one, is also passed on to the base class.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
    switch (requestCode)
      {
      case MODIFY_SETTINGS_CODE:
        // The result code is not consulted; the permission is checked again directly. When it is
        // now granted and requestWriteSettingsPermission stashed a request, the flow continues
        // with the storage permission step. When it is still missing, the stash is cleared so a
        // later grant cannot replay an old request.
        if (canWriteSettings())
          {
          if (pendingRequestCode != -1 && pendingRequestArg != -1)
            {
            handleRingtonePermission(pendingRequestCode, pendingRequestArg);
            }
          }
        else
          {
          pendingRequestCode = -1;
          pendingRequestArg = -1;
          }
        break;
      }
    super.onActivityResult(requestCode, resultCode, data);
    }

  @Override
  public void onBackPressed()
    {
    super.onBackPressed();
    }

  /**
   * Dispatches control bar taps by view id. Play, pause and stop reach the service as intents
   * built from the service's own action strings and class. Previous and next reach the service
   * only when it holds this playlist; otherwise they just move the local cursor. The shuffle and
   * repeat indicators cycle the modes.
   */
  @Override
  public void onClick(View view)
    {
    if (view == null) return;
    int id = view.getId();
    if (id == R.id.play)
      {
      if (audioService != null)
        {
        // The service gets this playlist and a start position of 0 before the play intent is sent;
        // every place in this class that hands the service a playlist also resets startPosition to
        // 0.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(),
                                   null,
                                   this,
                                   audioService.getClass());
        // With no playlist, track index 0 is sent; the PLAYER_TYPE extra is always 0 in this
        // class.
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
        startService(intent);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
        }
      }
    else if (id == R.id.pause)
      {
      if (audioService != null)
        {
        Intent intent = new Intent(audioService.getPauseAction(),
                                   null,
                                   this,
                                   audioService.getClass());
        startService(intent);
        }
      }
    else if (id == R.id.stop)
      {
      if (audioService != null)
        {
        Intent intent = new Intent(audioService.getStopAction(),
                                   null,
                                   this,
                                   audioService.getClass());
        startService(intent);
        }
      }
    else if (id == R.id.prev)
      {
      // When the service is not playing this playlist, previous and next only move the local
      // current index without starting playback, and the adapter redraws to show the new
      // selection. Without a playlist a toast reports it.
      if (isPlayingCurrentPlaylist())
        {
        Intent intent = new Intent(audioService.getPreviousAction(),
                                   null,
                                   this,
                                   audioService.getClass());
        startService(intent);
        }
      else
        {
        if (playlist != null)
          {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
          }
        else
          {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
    else if (id == R.id.next)
      {
      if (isPlayingCurrentPlaylist())
        {
        Intent intent = new Intent(audioService.getNextAction(),
                                   null,
                                   this,
                                   audioService.getClass());
        startService(intent);
        }
      else
        {
        if (playlist != null)
          {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
          }
        else
          {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
    else if (id == R.id.indicator_shuffle)
      {
      // Shuffle toggles between exactly two modes, starting from the effective mode, which is read
      // from the saved preference first.
      if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
      else
        {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
    else if (id == R.id.indicator_repeat)
      {
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a different
      // toast for each step.
      Playlist.RepeatMode prev = getEffectiveRepeatMode();
      switch (prev)
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        }
      }
    }

  /**
   * The group id picks the action and the item id is the playlist position set by
   * onCreateItemContextMenu. Cases either call the bound cache service directly or leave an intent
   * in the local variable, which is started once after the switch. Unknown groups go to the base
   * class; every handled group returns true, even when a guard made it do nothing.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item)
    {
    int itemId = item.getItemId();
    // -1 cannot be a playlist position, so such items go straight to the base class.
    if (itemId == -1) return super.onContextItemSelected(item);
    Intent intent = null;
    // Only some actions are reported to analytics.
    boolean trackAnalytics = false;
    switch (item.getGroupId())
      {
      // Track info stores the item and opens the progress dialog; onPrepareDialog for that dialog
      // starts the fetch task, so showDialog is what triggers the work.
      case 6:
        if (playlist != null)
          {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null)
            {
            pendingTrackInfoItem = trackItem;
            showDialog(GETTING_TRACK_INFO_DIALOG);
            }
          }
        break;
      // Groups 14 and 15 behave the same: play the row and count the action for analytics.
      case 14:
        playTrackAt(itemId);
        trackAnalytics = true;
        break;
      case 15:
        playTrackAt(itemId);
        trackAnalytics = true;
        break;
      case 16:
        // Pause and stop apply only when the row is the current track of the playlist the service
        // holds; in any other case nothing is started.
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          intent = new Intent(audioService.getPauseAction(),
                              null,
                              this,
                              audioService.getClass());
          }
        break;
      case 17:
        if (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          intent = new Intent(audioService.getStopAction(),
                              null,
                              this,
                              audioService.getClass());
          }
        break;
      // Group 18 rewinds. For the service's current track it seeks to 0, and whenever the cache
      // service is bound it also sets that URI's cache priority to 0. The list redraws only when
      // something changed; with no service or no playlist nothing happens.
      case 18:
        {
        boolean updated = false;
        if (audioService != null && playlist != null)
          {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
              {
              audioCacheService.setItemPriority(playlist.getUri(itemId), 0);
              }
            updated = true;
            }
          else if (audioCacheService != null)
            {
            audioCacheService.setItemPriority(playlist.getUri(itemId), 0);
            updated = true;
            }
          if (updated)
            {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Each sound type first needs write-settings access. With it, the storage permission step
      // runs at once; without it, the user is sent to the system page and onActivityResult
      // continues the request later.
      case SET_RINGTONE:
        if (ringtoneAllowed)
          {
          if (canWriteSettings())
            handleRingtonePermission(SET_RINGTONE, itemId);
          else
            requestWriteSettingsPermission(SET_RINGTONE, itemId);
          }
        break;
      case SET_NOTIFICATION_SOUND:
        if (notificationAllowed)
          {
          if (canWriteSettings())
            handleRingtonePermission(SET_NOTIFICATION_SOUND, itemId);
          else
            requestWriteSettingsPermission(SET_NOTIFICATION_SOUND, itemId);
          }
        break;
      case SET_ALARM_SOUND:
        if (alarmAllowed)
          {
          if (canWriteSettings())
            handleRingtonePermission(SET_ALARM_SOUND, itemId);
          else
            requestWriteSettingsPermission(SET_ALARM_SOUND, itemId);
          }
        break;
      // Share sends the listening-to text for the picked track to any app accepting plain text
      // through ACTION_SEND; a missing item or playlist shows a toast instead and no activity is
      // started.
      case 4:
        if (shareAllowed)
          {
          Intent shareIntent = null;
          if (playlist != null)
            {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
              {
              String text = buildNowPlayingText(audioItem);
              // If the built text is empty, the text names the app instead of the track.
              if (text.length() == 0)
                {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, listTextColorStart));
                }
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
      // Download and play is offered only for downloadable, non-live items. A PendingIntent is
      // prepared that starts AudioService playing this index, carrying the playlist id, the
      // manager's action prefix, the title if any, and a second PendingIntent that reloads the
      // saved playlist file. It is handed to the cache service as the autoplay intent with the
      // download request.
      case 11:
        // Download and play
        if (playlist != null)
          {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
            {
            // Request code for the pending play intent.
            int messageId = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = trackItem.title;
            Intent playIntent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.PLAY",
                                           null,
                                           this,
                                           AudioService.class);
            playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
              {
              playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_ID",
                                  currentPlaylist.id);
              }
            playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio614725_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              {
              playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TITLE", title);
              }
            Intent playlistLoadIntent;
            playlistLoadIntent = Audio614725_PlaylistManager.createLoadIntent(
                this,
                "Audio614725_playlist.json");
            // Each PendingIntent gets its own request code from IdGenerator; two PendingIntents
            // that differ only in extras but share a request code would be treated as the same
            // one.
            playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                                         IdGenerator.next(),
                                                         playlistLoadIntent,
                                                         0));
            PendingIntent onDemandIntent = PendingIntent.getService(this,
                                                                    messageId,
                                                                    playIntent,
                                                                    0);
            if (onDemandIntent != null)
              {
              // With the cache service bound the download starts by a direct call; otherwise an
              // explicit DOWNLOAD intent is started right here, and the local variable is then
              // cleared so the shared startService after the switch does not send it a second
              // time.
              if (audioCacheService != null)
                {
                audioCacheService.startDownload(trackItem.uri,
                                                false,
                                                true,
                                                onDemandIntent);
                }
              else
                {
                intent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", trackItem.uri);
                intent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", true);
                intent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT", onDemandIntent);
                startService(intent);
                intent = null;
                }
              trackAnalytics = true;
              }
            else
              {
              Toast.makeText(this,
                  com.bravenix.campursari.mp3.populer.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
        break;
      // Plain download passes AUTOPLAY false. When the cache service isn't bound, the intent stays
      // in the local variable and is started after the switch.
      case 12:
        if (playlist != null)
          {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
            {
            if (audioCacheService == null)
              {
              intent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD",
                                  null,
                                  getApplicationContext(),
                                  AudioCacheService.class);
              intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", trackItem.uri);
              intent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", false);
              }
            else
              {
              audioCacheService.downloadItem(trackItem.uri);
              }
            }
          }
        break;
      // Cancelling a download needs the bound cache service; without it nothing happens.
      case 13:
        if (playlist != null && audioCacheService != null)
          {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null)
            {
            audioCacheService.cancelDownload(trackItem.uri);
            }
          }
        break;
      // Delete follows the download pattern: a direct call when the cache service is bound,
      // otherwise a DELETE intent started after the switch.
      case 19:
        if (playlist != null)
          {
          AudioItem trackItem = playlist.getItem(itemId);
          if (trackItem != null)
            {
            if (audioCacheService == null)
              {
              intent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DELETE",
                                  null,
                                  getApplicationContext(),
                                  AudioCacheService.class);
              intent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", trackItem.uri);
              }
            else
              {
              audioCacheService.deleteItem(trackItem.uri);
              }
            }
          }
        break;
      default:
        return super.onContextItemSelected(item);
      }
    // Single launch point for the intents that the cases above left in the local variable.
    if (intent != null)
      {
      startService(intent);
      }
    if (trackAnalytics)
      {
      sendAnalyticsEvent();
      getActivityTitleForAnalytics();
      }
    return true;
    }

  /**
   * Sets up the control bar, the list and the restored state, then obtains the playlist. An
   * expandable playlist is requested from the manager service and arrives later through
   * PlaylistManagerReceiver; otherwise it is built synchronously from resource arrays. Playback
   * itself only starts once the service connects or the adapter is refreshed, using autoPlayIndex.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
    {
    super.onCreate(savedInstanceState);
    Intent intent = null;

    // Get local broadcast manager.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio614725_activity_title);

    // Inflate music control buttons.
    ViewStub bottomControls = (ViewStub)findViewById(R.id.music_controls);
    if (bottomControls != null)
      {
      // The stub is swapped for the music_controls layout; if inflation yields no view, the stub
      // is hidden so it takes no space.
      bottomControls.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps whatever id its own layout gives it.
      bottomControls.setInflatedId(View.NO_ID);
      View inflatedControls = bottomControls.inflate();
      if (inflatedControls == null)
        {
        bottomControls.setVisibility(View.GONE);
        }
      }

    // Register for clicks on buttons.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    // Play and pause are kept in fields because updatePlayPauseButtons toggles their visibility;
    // the other buttons only need this activity as listener.
    if (playButton != null) playButton.setOnClickListener(this);
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) button.setOnClickListener(this);
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) button.setOnClickListener(this);

    // Initialize list view.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size tells RecyclerView that adapter changes do not alter its own size, so it can skip
    // relayout of itself on each data change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get app name index.
    if (listTextColorStart == -1) listTextColorStart = AppInfo.getAppNameResId(this);

    // Restore state.
    boolean showTrackInfo = false;
    // Reads back every key written by onSaveInstanceState. showTrackInfo is also true when a fetch
    // was in progress, and below it makes an expandable playlist reload with a maximum age of 0
    // instead of 24 hours.
    if (savedInstanceState != null)
      {
      showingTrackInfo = showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem =
          savedInstanceState.getParcelable("GettingTrackInfo");
      showTrackInfo |= (pendingTrackInfoItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored status goes into the title view at once, so the header isn't blank before the
      // service connects.
      if (statusText != null) setTrackTitleText(statusText);
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

    // Get extras that were passed in.
    intent = getIntent();
    // Extras are read only on a fresh start; after recreation autoPlayIndex stays -1. An
    // AutoPlayTrack of -1, the default, means no autoplay.
    if (intent != null && savedInstanceState == null)
      {
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
      }
    // Autoplay of the first track is off here; only an explicit index from the intent starts
    // playback.
    pendingAutoPlay = false;

    // Create playlist.
    if (!Audio614725_PlaylistManager.isLoadingOrExpanding(this))
      {
      // Expandability is decided from the track types and files arrays. If the manager is already
      // loading or expanding, no request is made here because its broadcast will deliver the
      // playlist.
      playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Audio614725_track_types,
                                                 R.array.Audio614725_track_files);
      if (playlistExpandable)
        {
        // Set up list.
        refreshAvailable = true;
        // 86400000 ms is 24 hours: a saved playlist file younger than that may be reused, while 0,
        // used when track info was showing, asks for fresh data.
        startPlaylistLoad(showTrackInfo ? 0 : 86400000);
        }
      else
        {
        // A non-expandable playlist is built synchronously from the four resource arrays with the
        // effective modes and shown at once; its id matches the one used by expandPlaylist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio614725/playlist_15";
        Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                   R.array.Audio614725_track_files,
                   R.array.Audio614725_track_titles,
                   R.array.Audio614725_track_descriptions,
                   R.array.Audio614725_track_types);
        loadedExpander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
        loadedExpander.shuffleMode = getEffectiveShuffleMode();
        loadedExpander.repeatMode = getEffectiveRepeatMode();
        loadedExpander.ownerClassName = getClass().getName();
        playlist = loadedExpander.build();
        refreshAdapter();
        }
      }
    else
      {
      // After recreation the restored playlistExpandable and refreshAvailable values are kept;
      // only a fresh start recomputes them.
      if (savedInstanceState == null)
        {
        playlistExpandable = Playlist.isExpandable(this,
                                                   R.array.Audio614725_track_types,
                                                   R.array.Audio614725_track_files);
        refreshAvailable = playlistExpandable;
        }
      // Only a running expansion animates the refresh action; a load in progress does not.
      if (Audio614725_PlaylistManager.isExpanding(this))
        startProgressUpdates();
      }

    // Set volume control stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Get ad layout pointer.
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Record current rotation.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    // -1 remains in lastRotation when no display is returned.
    if (display != null) lastRotation = display.getRotation();

    // -1 makes applyToolbarColors derive colors from the toolbar theme until onToolbarSwatchReady
    // supplies a swatch.
    applyToolbarColors(-1);
    }

  /**
   * Builds the two managed dialogs by id; other ids go to the base class. The track info dialog
   * keeps its inflated view in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
   * its fields and scroll view.
   */
  @Override
  protected Dialog onCreateDialog(int id)
    {
    Dialog dialog;
    switch (id)
      {
      default:
        dialog = super.onCreateDialog(id);
        break;
      case TRACK_INFO_DIALOG:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton)
              {
              // Closing the dialog by OK or by cancel clears showingTrackInfo, so it is not saved
              // as showing for the next recreation.
              showingTrackInfo = false;
              }
            })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
            @Override
            public void onCancel(DialogInterface dialogInterface)
              {
              showingTrackInfo = false;
              }
            })
          .create();
        break;
      case GETTING_TRACK_INFO_DIALOG:
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running fetch with interruption, forgets the
        // item and removes the dialog, so the next showDialog builds a new one. When no task is
        // running, nothing is cleared.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
          /*
           * On cancel, close dialog and cancel task.
           * @param dialogInterface Dialog to be cancelled.
           */
          @Override
          public void onCancel(DialogInterface dialogInterface)
            {
            if (trackInfoTask != null)
              {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(GETTING_TRACK_INFO_DIALOG);
              }
            }
          });
        break;
      }
    return dialog;
    }

  /**
   * The share item is pinned to the toolbar or removed. The refresh item is kept only when
   * refreshAvailable, and a progress animation requested before the menu existed is started now
   * that the item is there.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
    {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction)
      {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
        {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
          {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
          }
        }
      }
    else
      {
      menu.removeItem(R.id.share);
      }
    if (refreshAvailable)
      {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // startProgressUpdates may have set refreshAnimating while refreshMenuItem was still null;
      // calling it again now expands the action view and clears the flag.
      if (refreshAnimating) startProgressUpdates();
      }
    else
      {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
      }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

  @Override
  public void onDelayedAdLoad()
    {
    // The banner is loaded into the same content layout used in onCreate.
    super.onDelayedAdLoad();

    // Load the content ad.
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

  @Override
  public void onDestroy()
    {
    // A running fetch is cancelled and the service and pending item references are dropped, so no
    // later callback works with them after destruction.
    if (trackInfoTask != null)
      {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
      }
    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
    }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
    {
    boolean handled = false;
    switch (item.getItemId())
      {
      case R.id.share:
        {
        String txt = "";
        // Share text prefers the service's now-playing text, ignoring the no_track placeholder,
        // plus the URI of a remote current item. Example: now-playing "Song" with remote URI u
        // gives listening_to("Song") followed by a space and u. Without a service track it is
        // built from the playlist's current item, and an empty result names the app.
        if (audioService != null && audioService.hasTrack())
          {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
            txt = getString(R.string.listening_to, trackName);
          AudioItem currenItem = audioService.getCurrentItem();
          if (currenItem != null && currenItem.isRemote())
            {
            if (txt.length() > 0)
              txt += " ";
            txt += currenItem.uri;
            }
          }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
          {
          txt = buildNowPlayingText(playlist.getCurrentItem());
          }
        if (txt.length() == 0)
          {
          txt = getString(R.string.listening_to, AppInfo.getAppName(this, listTextColorStart));
          }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, txt);
        startActivity(intent);
        handled = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The scroll position is saved first because the expanded playlist goes through
      // refreshAdapter, which restores the saved index.
      case R.id.refresh:
        saveListScrollPosition();
        expandPlaylist();
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null)
          {
          Intent intent = new Intent(audioService.getStopAction(),
                                     null,
                                     this,
                                     audioService.getClass());
          startService(intent);
          }
        handled = true;
        break;
      // The shuffle choices change the mode without a toast and leave handled false, so the base
      // class also receives these items.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat choices do nothing until a playlist exists.
        if (playlist != null)
          {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
          {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
          {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          }
        break;
      }

    return (handled ? true : super.onOptionsItemSelected(item));
    }

  @Override
  public void onPause()
    {
    super.onPause();
    // The scroll index is saved on every pause and read back by restoreListScrollPosition;
    // resumedFromRetain is cleared here and set again only by
    // onRetainCustomNonConfigurationInstance.
    saveListScrollPosition();
    resumedFromRetain = false;
    }

  /**
   * For the info dialog, copies the trackInfo fields into its views; for the progress dialog,
   * launches the fetch task matching the pending item's kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
    {
    super.onPrepareDialog(id, dialog);
    switch (id)
      {
      case TRACK_INFO_DIALOG:
        if (showingTrackInfo && trackInfoView != null)
          {
          // Update dialog strings.
          TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
          // The title line always shows, with a placeholder when the title is missing or empty.
          if (tv != null)
            {
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title));
            }
          // Each section (artist, album, year, stream, description) is a heading, a divider line
          // and a text; all three are shown together when the text is non-empty and hidden
          // together otherwise, so an absent field leaves no gap.
          View trackSection = trackInfoView.findViewById(R.id.artist_heading);
          View trackSectionDivider = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
            if (trackSection != null) trackSection.setVisibility(View.VISIBLE);
            if (trackSectionDivider != null) trackSectionDivider.setVisibility(View.VISIBLE);
            if (tv != null)
              {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
              }
            }
          else
            {
            if (trackSection != null) trackSection.setVisibility(View.GONE);
            if (trackSectionDivider != null) trackSectionDivider.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
            }
          trackSection = trackInfoView.findViewById(R.id.album_heading);
          trackSectionDivider = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
            if (trackSection != null) trackSection.setVisibility(View.VISIBLE);
            if (trackSectionDivider != null) trackSectionDivider.setVisibility(View.VISIBLE);
            if (tv != null)
              {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
              }
            }
          else
            {
            if (trackSection != null) trackSection.setVisibility(View.GONE);
            if (trackSectionDivider != null) trackSectionDivider.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
            }
          trackSection = trackInfoView.findViewById(R.id.year_heading);
          trackSectionDivider = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
            if (trackSection != null) trackSection.setVisibility(View.VISIBLE);
            if (trackSectionDivider != null) trackSectionDivider.setVisibility(View.VISIBLE);
            if (tv != null)
              {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
              }
            }
          else
            {
            if (trackSection != null) trackSection.setVisibility(View.GONE);
            if (trackSectionDivider != null) trackSectionDivider.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
            }
          trackSection = trackInfoView.findViewById(R.id.shoutcast_heading);
          trackSectionDivider = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
            if (trackSection != null) trackSection.setVisibility(View.VISIBLE);
            if (trackSectionDivider != null) trackSectionDivider.setVisibility(View.VISIBLE);
            if (tv != null)
              {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
              }
            }
          else
            {
            if (trackSection != null) trackSection.setVisibility(View.GONE);
            if (trackSectionDivider != null) trackSectionDivider.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
            }
          trackSection = trackInfoView.findViewById(R.id.description_heading);
          trackSectionDivider = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
            if (trackSection != null) trackSection.setVisibility(View.VISIBLE);
            if (trackSectionDivider != null) trackSectionDivider.setVisibility(View.VISIBLE);
            if (tv != null)
              {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the new text is laid out;
              // ScrollView.scrollTo clamps to the child's height, so scrolling at once could be
              // limited by the old content.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) scrollView.post(new Runnable()
                {
                @Override
                public void run()
                  {
                  scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          else
            {
            if (trackSection != null) trackSection.setVisibility(View.GONE);
            if (trackSectionDivider != null) trackSectionDivider.setVisibility(View.GONE);
            if (tv != null) tv.setVisibility(View.GONE);
            }
          }
        break;
      case GETTING_TRACK_INFO_DIALOG:
        // The pending item chooses the source: live streams go to StreamInfoTask, assets to
        // AssetInfoTask over an opened asset file, and everything else to HtmlFetchTask on its
        // URI. Each task reports to a callback holding this activity and the item, and is stored
        // in trackInfoTask so cancelling the progress dialog can stop it.
        final AudioItem item = pendingTrackInfoItem;
        if (item != null)
          {
          if (item.type.isLiveStream())
            {
            // Live stream: fetch stream info unless this source is known to be bad.
            if (isNewTrackTitle(item.uri))
              {
              // A live stream whose URI differs from lastBadHtml is fetched; one equal to it skips
              // the request and shows the title-only dialog at once.
              pendingTrackInfoItem = item;
              StreamInfoTask.LoadCallback streamCallback = new Audio614725LoadListener(this, item);
              StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
              trackInfoTask = streamTask;
              streamTask.execute(new String[] { item.uri });
              return;
              }
            // ShoutcastInfo.empty() makes fillShoutcastTrackInfo fill only the title, leaving the
            // stream section empty and hidden.
            showTrackInfoDialog(item, ShoutcastInfo.empty());
            // The empty stream result makes fillShoutcastTrackInfo fill in only the title, leaving
            // the stream section empty and hidden.
            return;
            }
          pendingTrackInfoItem = item;
          TrackInfoCallback html2Callback = new Audio614725TrackInfoCallback(this, item);
          if (item.isAsset())
            {
            AssetInfoTask assetInfoTask = new AssetInfoTask(html2Callback);
            trackInfoTask = assetInfoTask;
            try
              {
              String url = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              // Asset paths are relative to the playlist folder when one is set; for example
              // folder "music" and uri "a.mp3" open "music/a.mp3", while an empty folder opens
              // "a.mp3".
              String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
              assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
              return;
              }
            catch (IOException e)
              {
              // When the asset can't be opened, the fetch state is cleared and a runnable for the
              // item is posted to the UI thread instead of starting a task.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (uiHandler != null)
                {
                uiHandler.post(new Audio614725TrackInfoRunnable(this, item));
                }
              return;
              }
            }
          HtmlFetchTask fetchTask = new HtmlFetchTask(html2Callback);
          trackInfoTask = fetchTask;
          fetchTask.execute(new String[] { item.uri });
          return;
          }
        // Without a pending item, a toast runnable is posted and no task starts.
        if (uiHandler != null)
          {
          uiHandler.post(new Audio614725ToastRunnable(this));
          }
        break;
      }
    }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
    {
    // Checks the submenu entries matching the effective modes every time the menu is shown, so the
    // checked state follows changes made through the indicator buttons; an unexpected repeat mode
    // checks OFF.
    MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeMenuItem != null)
      {
      SubMenu shuffleModeMenuGroup = shuffleModeMenuItem.getSubMenu();
      if (shuffleModeMenuGroup != null)
        {
        Playlist.ShuffleMode mode = getEffectiveShuffleMode();
        int modeMenuId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleModeItem = shuffleModeMenuGroup.findItem(modeMenuId);
        if (shuffleModeItem != null) shuffleModeItem.setChecked(true);
        }
      }
    MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeMenuItem != null)
      {
      SubMenu repeatModeMenuGroup = repeatModeMenuItem.getSubMenu();
      if (repeatModeMenuGroup != null)
        {
        Playlist.RepeatMode mode = getEffectiveRepeatMode();
        int modeMenuId;
        switch (mode)
          {
          default:
          case OFF: modeMenuId = R.id.repeat_mode_off; break;
          case ONE_TRACK: modeMenuId = R.id.repeat_mode_single; break;
          case ALL_TRACKS: modeMenuId = R.id.repeat_mode_all; break;
          }
        MenuItem repeatModeItem = repeatModeMenuGroup.findItem(modeMenuId);
        if (repeatModeItem != null) repeatModeItem.setChecked(true);
        }
      }
    return super.onPrepareOptionsMenu(menu);
    }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
    // Request codes are the sound-type constants passed to requestPermissions, and a grant sets
    // the sound for the row stashed in pendingRequestArg. A denial does nothing, other codes go to
    // the base class, and the stash is cleared in every case.
    switch (requestCode)
      {
      case SET_RINGTONE:
        {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
          setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
          }
        break;
        }
      case SET_NOTIFICATION_SOUND:
        {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
          setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
          }
        break;
        }
      case SET_ALARM_SOUND:
        {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          {
          setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_ALARM);
          }
        break;
        }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    pendingRequestCode = pendingRequestArg = -1;
    }

  @Override
  protected void onRestart()
    {
    // Only expandable playlists react here: EXPANDED status triggers a fresh expansion, and SAVED
    // status reloads the file if it is less than 24 hours old.
    super.onRestart();
    if (!playlistExpandable) return;
    AdManager.refresh();
    PlaylistStatus status = Audio614725_PlaylistManager.readStatus(this);
    if (status == PlaylistStatus.EXPANDED)
      {
      expandPlaylist();
      }
    else if (status == PlaylistStatus.SAVED)
      {
      startPlaylistLoad(86400000);
      }
    }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    super.onRestoreInstanceState(savedInstanceState);
    }

  @Override
  public void onResume()
    {
    super.onResume();
    }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
    {
    // Set during a configuration-change retain; onPause clears it.
    resumedFromRetain = true;
    return super.onRetainCustomNonConfigurationInstance();
    }

  @Override
  public void onSaveInstanceState(Bundle outState)
    {
    // Writes every key that onCreate reads back. The dialog scroll offset is taken from the live
    // view only while the info dialog shows; otherwise TrackInfoScrollY is absent and onCreate
    // reads 0.
    super.onSaveInstanceState(outState);
    // The pending item is saved so onCreate can tell that a fetch was in progress.
    if (pendingTrackInfoItem != null)
      {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
      }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
      {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
        {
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
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", refreshAvailable);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
    }

  @Override
  public void onStart()
    {
    // Start and bind to service.
    super.onStart();
    // Reads the player type, binds AudioService unless a bind is done or pending, and registers
    // the three local receivers, each guarded by its null field so they are registered once per
    // start. updateServiceUi runs right away; until the service connects it shows the idle state,
    // and onServiceConnected refreshes it again.
    playerSource = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding)
      {
      // serviceBinding is set before bindService, so a second onStart or playTrackAt does not bind
      // again while the connection is pending.
      serviceBinding = true;
      Intent intent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.START",
                                 null,
                                 this,
                                 AudioService.class);
      intent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
      // BIND_AUTO_CREATE creates the service if it isn't running; the START intent serves only as
      // the binding intent here.
      bindService(intent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
      }

    // Register local broadcast receivers.
    if (audioServiceReceiver == null)
      {
      IntentFilter filter;
      // The service receiver gets state, now-playing text, position, track and error broadcasts.
      filter = new IntentFilter("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED");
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
    if (ringtoneReceiver == null)
      {
      IntentFilter filter;
      filter = new IntentFilter("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
      }
    if (playlistManagerReceiver == null)
      {
      IntentFilter filter;
      // The playlist manager receiver gets loaded, not-loaded, saved, expanded and error
      // broadcasts.
      filter = new IntentFilter("com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
        {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
      }
    updateServiceUi();
    }

  @Override
  public void onStop()
    {
    // Reverses onStart: saves an expandable playlist unless the manager is already saving or
    // expanding, cancels the cache sync task, unbinds, unregisters the receivers, stops blinking
    // and progress animation, and drops cached views.
    super.onStop();

    // If we have a playlist and we can expand it, save it.
    if (playlistExpandable && !Audio614725_PlaylistManager.isSavingOrExpanding(this))
      {
      savePlaylistToFile();
      }

    // Cancel task that updates downloaded item status.
    if (cacheSyncTask != null)
      {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
      }

    // Unbind from service.
    if (serviceBound || serviceBinding)
      {
      // Unbinding also covers a bind still pending; both flags are reset so the next onStart binds
      // afresh.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
      }

    // Unregister local broadcast receivers.
    if (audioServiceReceiver != null)
      {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
      }
    if (ringtoneReceiver != null)
      {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
      }
    if (playlistManagerReceiver != null)
      {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
      }

    // Clean up anything else we might have set in onStart().
    if (blinkHandler != null) blinkHandler.stop();
    // The time text may be left invisible mid-blink, so it is forced visible after the blink timer
    // stops.
    if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
    // Clearing these makes setTrackTitleText and updateServiceUi look the views up again.
    trackTitleView = null;
    progressSeekBar = null;
    stopProgressUpdates();
    }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int activeColor)
    {
    // -1 means no swatch; the control bar background changes only for a real color, while the
    // control colors are reapplied in every case.
    if (swatchColor != -1)
      {
      this.swatchColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) musicControls.setBackgroundColor(this.swatchColor);
      }
    applyToolbarColors(activeColor);
    }

  @Override
  protected void onUserLeaveHint()
    {
    }

  @Override
  protected void setContentView()
    {
    setContentView(R.layout.audio_main);
    }

  //
  // Private methods.
  //

  /**
   * Apply colors to toolbar.
   * @param matchColor Color to match, or -1 if no color available.
   */
  private void applyToolbarColors(int matchColor)
    {
    // Active color is the given match color, or with -1 the contrast color of the toolbar theme
    // background; without that theme attribute the previous active color stays. The inactive color
    // is derived from the same background and the active color and is used for the shuffle and
    // repeat icons; play, pause, prev, next and the three time and title texts take the active
    // color.
    if (matchColor == -1)
      {
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
        {
        int toolbarBackgroundColor = ThemeUtils.getBackgroundColor(this, themeId);
        activeColor = ThemeUtils.getContrastColor(toolbarBackgroundColor);
        }
      }
    else
      {
      activeColor = matchColor;
      }
    // Inactive starts equal to active, which stays the result when no toolbar theme is found.
    inactiveColor = activeColor;
    int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
      {
      int toolbarBackgroundColor = ThemeUtils.getBackgroundColor(this, themeId);
      inactiveColor = ThemeUtils.getInactiveColor(toolbarBackgroundColor, activeColor);
      }
    ImageView imageView = (ImageView)findViewById(com.bravenix.campursari.mp3.populer.R.id.play);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(com.bravenix.campursari.mp3.populer.R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView)findViewById(com.bravenix.campursari.mp3.populer.R.id.track_title);
    if (textView != null)
      textView.setTextColor(activeColor);
    textView = (TextView)findViewById(com.bravenix.campursari.mp3.populer.R.id.time_current);
    if (textView != null)
      textView.setTextColor(activeColor);
    imageView = (ImageView)findViewById(com.bravenix.campursari.mp3.populer.R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(com.bravenix.campursari.mp3.populer.R.id.next);
    if (imageView != null)
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(com.bravenix.campursari.mp3.populer.R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(com.bravenix.campursari.mp3.populer.R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    textView = (TextView)findViewById(com.bravenix.campursari.mp3.populer.R.id.time_total);
    if (textView != null)
      textView.setTextColor(activeColor);
    }

  /**
   * Build now playing/share text for an item from the playlist
   * @param audioItem Audio item whose info to retrieve.
   * @return "Listening to" text describing the track.
   */
  private String buildNowPlayingText(AudioItem audioItem)
    {
    // Joins the non-empty album, artist and year with commas inside parentheses after the title,
    // then appends the URI for remote items. Example: title "T", album "A", no artist, year "Y"
    // gives "T (A, Y)". Without a title the URI alone is used, and with no item the empty text is
    // formatted into listening_to.
    String text = "";
    if (audioItem != null &&
        audioItem.title != null && audioItem.title.length() > 0)
      {
      text = audioItem.title;
      String album = audioItem.album;
      String artist = audioItem.artist;
      String year = audioItem.year;
      boolean hasAlbum = album != null && album.length() > 0;
      boolean hasArtist = artist != null && artist.length() > 0;
      boolean hasYear = year != null && year.length() > 0;
      if (hasAlbum || hasArtist || hasYear)
        {
        text += " (";
        if (hasAlbum)
          {
          text += album;
          if (hasArtist)
            {
            text += ", " + artist;
            if (hasYear) text += ", " + year;
            }
          else if (hasYear)
            {
            text += ", " + year;
            }
          }
        else if (hasArtist)
          {
          text += artist;
          if (hasYear) text += ", " + year;
          }
        else if (hasYear)
          {
          text += year;
          }
        text += ")";
        }
      // Remote items append their URI after a space.
      if (audioItem.isRemote())
        {
        if (text.length() > 0) text += " ";
        text += audioItem.uri;
        }
      }
    else if (audioItem != null)
      {
      final String addr = audioItem.uri;
      if (addr != null && addr.length() > 0) text = audioItem.uri;
      }
    return getString(R.string.listening_to, text);
    }

  /**
   * Check that we have external storage write permission, request it if
   * necessary, and set the sound once it is granted.
   *
   * @param requestCode Request code, if this was a permission request.
   * @param itemId Item whose track file and info to retrieve.
   */
  private void handleRingtonePermission(int requestCode, int itemId)
    {
    // Stashes the request first, so the rationale dialog and onRequestPermissionsResult can finish
    // it. With storage write access it sets the sound at once and clears the stash. Otherwise it
    // shows a rationale dialog when the system advises one, or requests directly, using the
    // sound-type constant as request code so the result maps back to the type.
    pendingRequestCode = requestCode;
    pendingRequestArg = itemId;
    if (ContextCompat.checkSelfPermission(
        this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                          new DialogInterface.OnClickListener()
          {
          /**
           * Handle click event on dialog button.
           * @param dialog Dialog containing the button.
           * @param which Button clicked; will be -1 for OK, -2 for Cancel.
           */
          @Override
          public void onClick(DialogInterface dialog, int which)
            {
            switch (which)
              {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(
                    Audio614725.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Cancel, any other button and dismissing all clear the stash, so no sound is set
                // later.
                pendingRequestCode = -1;
                pendingRequestArg = -1;
                break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
          @Override
          public void onCancel(DialogInterface dialogInterface)
            {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            }
          });
        return;
        }
      ActivityCompat.requestPermissions(
          this,
          new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    else
      {
      switch (requestCode)
        {
        case SET_RINGTONE: setRingtoneOfType(itemId, RingtoneManager.TYPE_RINGTONE); break;
        case SET_NOTIFICATION_SOUND: setRingtoneOfType(itemId, RingtoneManager.TYPE_NOTIFICATION); break;
        case SET_ALARM_SOUND: setRingtoneOfType(itemId, RingtoneManager.TYPE_ALARM); break;
        default: break;
        }
      pendingRequestCode = -1;
      pendingRequestArg = -1;
      }
    }

  /**
   * Check if settings can be modified.
   *
   * @return True if settings can be modified.
   */
  private boolean canWriteSettings()
    {
    // Before API 23 there is no runtime write-settings check, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
    }

  /**
   * Start loading the saved playlist.
   *
   * @param maxAgeMillisecs Maximum age in milliseconds of the saved playlist data;
   *                        0 forces the data to be re-fetched.
   */
  private void startPlaylistLoad(long maxAgeMillisecs)
    {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts to
    // PlaylistManagerReceiver; not-loaded makes it expand the playlist instead.
    final Intent intent = new Intent(
        "com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager.action.LOAD",
        null,
        this,
        Audio614725_PlaylistManager.class);
    intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio614725_playlist.json");
    intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
    }

  /**
   * Fill the track info fields for the given item and stream info.
   *
   * @param item Track whose info is shown.
   * @param result Stream info, or the empty result if none.
   */
  private void fillShoutcastTrackInfo(AudioItem item, ShoutcastInfo result)
    {
    // Real stream info, recognized by reference against ShoutcastInfo.empty(), adds the current
    // song to the title after a blank line and lists status, current and unique listeners, peak,
    // maximum and bitrate, one per line. Null or the empty result keeps only the item's title and
    // empties the stream section so it is hidden. Artist, album and year are always cleared.
    if (result != null && result != ShoutcastInfo.empty())
      {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = result.getSongTitle().length() > 0 ?
          item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
      // A status of 0 reads as offline and any other value as online.
      trackInfoShoutcast = new StringBuilder()
          .append(getString(result.status != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(result.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(result.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(result.bitrate))).toString();
      }
    else
      {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
      }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
    }

  /**
   * Close the progress dialog and show the track info dialog.
   *
   * @param item Track whose info is shown.
   * @param result Stream info, or the empty result if none.
   */
  void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo result)
    {
    // Clears the fetch state at once, then on the handler's thread removes the progress dialog,
    // fills the fields, resets the scroll to the top and shows the info dialog.
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (uiHandler != null)
      {
      uiHandler.post(new Runnable()
        {
        @Override
        public void run()
          {
          removeDialog(GETTING_TRACK_INFO_DIALOG);
          fillShoutcastTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          isNewTrackTitle(item.uri);
          }
        });
      }
    }

  /**
   * Ends the fetch: the task and its item are done with, so cancelling no longer reaches them.
   */
  void dismissLoadingDialog()
    {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    }

  /**
   * The filled-in track info opens at the top of the dialog.
   */
  void fillTrackInfoFields()
    {
    trackInfoScrollY = 0;
    }

  /**
   * Drops a track-info dialog left from an earlier item, so showDialog builds it afresh.
   */
  void refreshTrackInfoView()
    {
    removeDialog(TRACK_INFO_DIALOG);
    }

  /**
   * Update the shuffle mode indicator.
   *
   * @param mode Shuffle mode to indicate.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
    // Sequential sets the plain shuffle icon and the inactive color; shuffle keeps the current
    // icon and takes the active color.
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null)
      {
      int color = inactiveColor;
      switch (mode)
        {
        default: case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
    }

  /**
   * Update the audio service (if available) and list ordering with a new
   * shuffle mode.
   *
   * @param shuffleMode New shuffle mode.
   * @param toastMessage Optional message to show in a toast, or null for no
   *                     toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
    // Applies the mode to the local playlist and to the service's playlist, which may be a
    // separate object. The service playlist is reshuffled only when its order differs from the
    // newly shuffled local one, or there is no local playlist, so a shared object is not shuffled
    // twice. The mode is saved under PLAYLIST_MODE, which getEffectiveShuffleMode reads first.
    Playlist p = null;
    if (playlist != null)
      {
      p = playlist;
      p.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) p.shuffle();
      }
    Playlist servicePlaylist = null;
    if (audioService != null) servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null)
      {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (p == null ? true : !servicePlaylist.hasSameOrder(p)))
        {
        servicePlaylist.shuffle();
        }
      }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPref = getAppPreferences();
    if (sharedPref != null)
      {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null)
        {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
        }
      }
    if (toastMessage != null && toastMessage.length() > 0)
      {
      showToast(toastMessage);
      }
    }

  /**
   * Update the repeat mode indicator.
   *
   * @param mode Repeat mode to indicate.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
    // ONE_TRACK uses the repeat-one icon and the other modes the plain repeat icon; OFF is drawn
    // in the inactive color and both repeat modes in the active color.
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null)
      {
      int color = inactiveColor;
      switch (mode)
        {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(
              this,
              R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
        }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
    }

  /**
   * Update the audio service (if available) with a new repeat mode.
   *
   * @param repeatMode New repeat mode.
   * @param toastMessage Optional message to show in a toast, or null for no
   *                     toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
    // The service takes the mode through its setter while the local playlist's field is set
    // directly; the mode is saved under REPEAT_MODE.
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPref = getAppPreferences();
    if (sharedPref != null)
      {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null)
        {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
        }
      }
    if (toastMessage != null && toastMessage.length() > 0)
      {
      showToast(toastMessage);
      }
    }

  /**
   * Display a message in a confirm dialog.
   *
   * @param text Text to display in dialog.
   * @param onClickListener Click listener, or null if not needed.
   * @param onCancelListener Cancel listener, or null if not needed.
   */
  private void showConfirmDialog(String text,
                                 DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener)
    {
    // One listener handles OK and Cancel and tells them apart by the button constant; a back or
    // outside dismissal reaches only the cancel listener.
    new AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
    }

  /**
   * Update play/pause buttons.
   *
   * @param playing Whether track is playing on current playlist.
   */
  private void updatePlayPauseButtons(boolean playing)
    {
    // Playing counts only when the service holds this playlist, so playback of another playlist
    // still shows the play button. Exactly one of play and pause is visible after this.
    playing = playing && isPlayingCurrentPlaylist();
    if (playButton == null)
      {
      playButton = (ImageButton)findViewById(R.id.play);
      }
    if (playButton != null)
      {
      if (playing) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE);
      }
    if (pauseButton == null)
      {
      pauseButton = (ImageButton)findViewById(R.id.pause);
      }
    if (pauseButton != null)
      {
      if (playing) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
      }
    }

  /**
   * Check whether the given value differs from the last known bad one.
   *
   * @param title Value to check.
   * @return True if the value is non-null and not the last known bad value.
   */
  private boolean isNewTrackTitle(String title)
    {
    return title != null && !title.equals(lastBadHtml);
    }

  /**
   * Check whether the file for a cached item is present.
   *
   * @param fileName Cache file name of the item.
   * @return True if the cache service is available and the file exists.
   */
  private boolean isCachedFilePresent(String fileName)
    {
    // The cache service maps a file name to its path, so the check fails whenever it is unbound;
    // empty names count as absent.
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
        new File(audioCacheService.getItemPath(fileName)).exists();
    }

  /**
   * Request permission to write settings.
   *
   * @param requestCode Item type to set.
   * @param itemId Item whose ringtone to set.
   */
  @TargetApi(23)
  private void requestWriteSettingsPermission(final int requestCode, final int itemId)
    {
    // Stashes the request and asks the user to open the system write-settings page for this
    // package; onActivityResult with MODIFY_SETTINGS_CODE resumes it. Declining or dismissing
    // clears the stash.
    pendingRequestCode = requestCode;
    pendingRequestArg = itemId;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      new DialogInterface.OnClickListener()
      {
      @SuppressWarnings("deprecation")
      @Override
      public void onClick(DialogInterface dialog, int which)
        {
        switch (which)
          {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.bravenix.campursari.mp3.populer"));
            startActivityForResult(intent, MODIFY_SETTINGS_CODE);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingRequestCode = -1;
            pendingRequestArg = -1;
            break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
      @Override
      public void onCancel(DialogInterface dialogInterface)
        {
        pendingRequestCode = -1;
        pendingRequestArg = -1;
        }
      });
    }

  /**
   * Make the given playlist the audio service's playlist, keeping the service's
   * current track selected in it when both playlists match.
   *
   * @param newPlaylist Playlist to hand to the service.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
    {
    // With no playlist in the service, it simply receives newPlaylist. If its playlist matches the
    // activity's current one, only the player state is copied over. Otherwise it must hold the
    // same playlist as newPlaylist or nothing happens, and its current track is then selected in
    // newPlaylist so swapping playlist objects keeps the same track.
    if (audioService != null && newPlaylist != null)
      {
      Playlist current = audioService.getPlaylist();
      if (current != null)
        {
        Playlist.logState();
        if (!current.matches((Object)playlist))
          {
          if (!current.isSameAs(newPlaylist)) return;
          // The service's index is reused when it still points at the service's current item;
          // otherwise the item is searched in newPlaylist, first by item and then by URI. Example:
          // index 3 holding the playing item gives 3; if not, a lookup might find it at 5, and -1
          // leaves the selection unchanged.
          int index = current.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
            {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
              {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
              }
            else
              {
              index = -1;
              }
            }
          if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
          }
        newPlaylist.playerState = audioService.getState();
        }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
      }
    }

  /**
   * Display a message in a toast.
   *
   * @param message Message to display in the toast.
   */
  private void showToast(String message)
    {
    // One Toast instance is reused, so a new message replaces the text of the one already showing
    // instead of queueing another.
    if (message == null || message.length() == 0) return;
    if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    if (toast != null)
      {
      toast.setText(message);
      toast.show();
      }
    }

  /**
   * Set the appropriate ringtone for the given list position, or display an error
   * toast if that's not possible.
   *
   * @param itemId List item whose ringtone to set.
   * @param ringtoneType Ringtone type {TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM},
   *                     as defined in RingtoneManager
   */
  private void setRingtoneOfType(final int itemId, final int ringtoneType)
    {
    // Needs mounted external storage, a playlist and a valid item. Live streams are refused, and
    // plain ringtones are refused when isPhoneMode is false. Otherwise SetRingtoneService gets the
    // item, the playlist folder and the type, and its outcome comes back as a broadcast to
    // SetRingtoneReceiver.
    if (isExternalStorageMounted())
      {
      Playlist p = playlist;
      if (p != null)
        {
        AudioItem item = p.isValidIndex(itemId) ? p.getItem(itemId) : null;
        if (item != null)
          {
          if (item.type.isLiveStream())
            {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            }
          else if (!isPhoneMode() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
            {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            }
          else
            {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_FOLDER", p.folder);
            intent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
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
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
      }
    }

  /**
   * Set total time text,
   *
   * @param timeText Total time text to set.
   */
  private void setTotalTimeText(String timeText)
    {
    if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(timeText);
    }

  /**
   * Start playing the selected track.
   *
   * @param itemId Item to play.
   */
  private void playTrackAt(int itemId)
    {
    // The index is selected in the playlist first and the item is then read through the adapter;
    // with no item or no service the method stops after just selecting. Otherwise the service gets
    // this playlist, start position 0 and a play intent for the index.
    if (playlist != null) playlist.setCurrentIndex(itemId);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemId) : null;
    if (item == null) return;
    if (audioService == null) return;

    audioService.setPlaylist(playlist);
    audioService.startPosition = 0;
    audioService.setResumePlayback(false);
    Intent intent = new Intent(audioService.getPlayAction(),
                               null,
                               this,
                               audioService.getClass());
    intent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", itemId);
    startService(intent);

    // Clearing the cached title view makes the next title update look it up again.
    trackTitleView = null;

    // If the service isn't bound, the same play intent also binds it and onServiceConnected
    // refreshes the UI; when bound, the UI refreshes now.
    if (!serviceBound)
      {
      serviceBinding = true;
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      }
    else
      {
      updateServiceUi();
      }
    }

  /**
   * Set current time text,
   *
   * @param timeText Current time text to set.
   */
  private void setCurrentTimeText(String timeText)
    {
    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(timeText);
    }

  /**
   * Build the analytics event name for this activity type.
   *
   * @return Event name.
   */
  private static String sendAnalyticsEvent()
    {
    // "Audio" lowercased gives "audio", so the name returned is "audio_event".
    return "Audio".toLowerCase() + "_event";
    }

  /**
   * Get user-readable ringtone name for the given Android RingtoneType.
   *
   * @param ringtoneType The Android ringtone type.
   * @return User-readable ringtone name.
   */
  private String getRingtoneTypeName(int ringtoneType)
    {
    int resId;
    // Unknown types throw; setRingtoneOfType, the only caller, is reached here only with the three
    // RingtoneManager types.
    switch (ringtoneType)
      {
      case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
      case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
      case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
      default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
      }
    return getString(resId);
    }

  /**
   * Set track title text,
   *
   * @param titleText Title text to set.
   */
  private void setTrackTitleText(String titleText)
    {
    // statusText is updated even if the view isn't found, so onSaveInstanceState and the no_track
    // checks see the latest text.
    statusText = titleText;
    if (trackTitleView == null)
      {
      trackTitleView = (TextView)findViewById(R.id.track_title);
      }
    if (trackTitleView != null) trackTitleView.setText(titleText);
    }

  /**
   * Start expanding the playlist from its resources.
   */
  private void expandPlaylist()
    {
    // A playlist with this id, ownership and the effective modes is handed to the manager through
    // setCurrentPlaylist before the EXPAND request, which names the four resource arrays and the
    // file to save to afterwards. The result comes back as PLAYLIST_EXPANDED, whose handler also
    // stops the progress animation started here.
    Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager.action.EXPAND",
                               null,
                               getApplicationContext(),
                               Audio614725_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio614725/playlist_15";
    expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;
    expander.shuffleMode = getEffectiveShuffleMode();
    expander.repeatMode = getEffectiveRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio614725_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio614725_track_files);
    intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio614725_track_titles);
    intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio614725_track_descriptions);
    intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio614725_track_types);
    intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio614725_playlist.json");
    intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startProgressUpdates();
    }

  /**
   * Refresh the list adapter.
   */
  private void refreshAdapter()
    {
    // Creates the adapter on first use and otherwise swaps the playlist into it, then restores the
    // saved scroll index. Autoplay runs only when a playlist and service exist: an explicit
    // autoPlayIndex is consumed once, and pendingAutoPlay plays track 0. Both requests are cleared
    // once this point is reached.
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null)
      {
      recyclerView.setAdapter(new PlaylistAdapter(this,
                                                  this,
                                                  this,
                                                  playlist,
                                                  R.layout.audio_list_row_audio614725));
      }
    else
      {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
      }
    restoreListScrollPosition();
    if (playlist != null && audioService != null)
      {
      if (autoPlayIndex >= 0)
        {
        boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
        // && binds tighter than ||, so this reads stopped, or paused on a different playlist; a
        // paused playback of this same playlist is left alone.
        if (audioService.isStopped() ||
            audioService.isPaused() && !playlistMatches)
          playTrackAt(autoPlayIndex);
        autoPlayIndex = -1;
        }
      else if (pendingAutoPlay)
        {
        boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            audioService.isPaused() && !playlistMatches)
          playTrackAt(0);
        }
      pendingAutoPlay = false;
      }
    }


  /**
   * Get the app preferences.
   *
   * @return SharedPreferences object containing the app preferences.
   */
  private SharedPreferences getAppPreferences()
    {
    // Modes live in a named preferences file, separate from the per-activity preferences that hold
    // the scroll index.
    return getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", Context.MODE_PRIVATE);
    }

  /**
   * Get the repeat mode from the saved settings, the playlist or the service.
   *
   * @return Repeat mode.
   */
  private Playlist.RepeatMode getEffectiveRepeatMode()
    {
    // Order of sources: saved setting, then the playlist, then the service, then OFF.
    Playlist.RepeatMode mode = loadSavedRepeatMode();
    if (mode == null)
      {
      if (playlist != null)
        {
        mode = playlist.repeatMode;
        }
      else if (audioService != null)
        {
        mode = audioService.getRepeatMode();
        }
      else
        {
        mode = Playlist.RepeatMode.OFF;
        }
      }
    return mode;
    }

  /**
   * Get the shuffle mode from the saved settings, the playlist or the service.
   *
   * @return Shuffle mode.
   */
  private Playlist.ShuffleMode getEffectiveShuffleMode()
    {
    Playlist.ShuffleMode mode = loadSavedShuffleMode();
    if (mode == null)
      {
      if (playlist != null)
        {
        mode = playlist.shuffleMode;
        }
      else if (audioService != null)
        {
        mode = audioService.getShuffleMode();
        }
      else
        {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    return mode;
    }

  /**
   * Load the saved repeat mode setting.
   *
   * @return Repeat mode if the preferences are available, or null if not.
   */
  private Playlist.RepeatMode loadSavedRepeatMode()
    {
    SharedPreferences sharedPref = getAppPreferences();
    if (sharedPref != null)
      return Playlist.RepeatMode.valueOf(sharedPref.getString(
          "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    return null;
    }

  /**
   * Load the saved shuffle mode setting.
   *
   * @return Shuffle mode if the preferences are available, or null if not.
   */
  private Playlist.ShuffleMode loadSavedShuffleMode()
    {
    SharedPreferences sharedPref = getAppPreferences();
    if (sharedPref != null)
      return Playlist.ShuffleMode.valueOf(sharedPref.getString(
          "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    return null;
    }

  /**
   * Restore the list scroll position, if possible.
   */
  private void restoreListScrollPosition()
    {
    SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
    if (sharedPref != null)
      {
      // 0 scrolls to the top when nothing was saved.
      int listIndex = sharedPref.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
      }
    }

  /**
   * Save the list scroll position, if possible.
   */
  private void saveListScrollPosition()
    {
    if (layoutManager != null)
      {
      // -1 comes back when no row is completely visible, for example in an empty list, and 0 is
      // saved then.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) listIndex = 0;
      SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
      if (sharedPref != null)
        {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null)
          {
          editor.putInt("listIndex", listIndex);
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

  /**
   * Reset the seek bar and current time text.
   */
  private void resetSeekBar()
    {
    if (progressSeekBar == null)
      {
      progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
      }
    if (progressSeekBar != null)
      progressSeekBar.setProgress(0);
    // The seek bar is found lazily, and the time text is reset even when no seek bar exists.
    setCurrentTimeText("0:00");
    }

  /**
   * Check if the current playlist matches the audio service's playlist.
   *
   * @return True if the service has the current playlist.
   */
  private boolean isPlayingCurrentPlaylist()
    {
    // Playlist identity is decided by isSameAs rather than by reference; the service receiver and
    // several UI paths are gated on this.
    return audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist());
    }

  /**
   * Check whether the device has phone capability.
   *
   * @return True if there is no telephony service or the device has a phone type.
   */
  private boolean isPhoneMode()
    {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony service counts as a phone; only PHONE_TYPE_NONE blocks the ringtone
    // entry and ringtone setting.
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

  /**
   * Start blinking the current time text.
   */
  private void startBlink()
    {
    // Each BlinkTimer tick flips the time text between visible and invisible.
    if (blinkHandler != null) blinkHandler.start();
    }

  /**
   * Check whether or not the external storage is mounted.
   *
   * @return True if external storage is mounted.
   */
  private static boolean isExternalStorageMounted()
    {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
    }

  /**
   * Start animated progress indicator.
   */
  private void startProgressUpdates()
    {
    // With the refresh item present, the action view expands now and the flag is cleared;
    // otherwise the flag stays set for onCreateOptionsMenu, and it is saved as
    // StartProgressWhenActionReady so it survives recreation.
    refreshAnimating = true;
    if (refreshMenuItem != null)
      {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
      }
    }

  /**
   * Stop animated progress indicator.
   */
  private void stopProgressUpdates()
    {
    if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshAnimating = false;
    }

  /**
   * Update UI for service state or playlist change.
   */
  private void updateServiceUi()
    {
    // The seek bar is looked up again on every call. When the service holds this playlist and has
    // a track, max is the duration and progress and time come from the service, with -1 showing
    // 0:00; the title is replaced only if it is missing or shows no_track. While playing,
    // progressUpdater is posted to tick every 1000 ms. Otherwise the controls are disabled and
    // reset to the no-track state.
    progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
    if (progressSeekBar != null)
      {
      if (audioService != null && isPlayingCurrentPlaylist())
        {
        progressSeekBar.setEnabled(true);
        if (audioService.hasTrack())
          {
          progressSeekBar.setMax(audioService.getDuration());
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
            {
            setTrackTitleText(audioService.getNowPlayingText());
            }
          int pos = audioService.getCurrentPosition();
          if (pos != -1)
            {
            progressSeekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
            }
          else
            {
            progressSeekBar.setProgress(0);
            setCurrentTimeText("0:00");
            }
          pos = audioService.getDuration();
          if (pos != -1)
            {
            setTotalTimeText(TimeFormatter.format(pos));
            }
          else
            {
            setTotalTimeText("0:00");
            }
          if (audioService.isPlaying())
            {
            // Start updating progress.
            progressSeekBar.postDelayed(progressUpdater, 1000);
            }
          }
        else
          {
          progressSeekBar.setProgress(0);
          }
        // A new listener replaces the old one on each call. Only user drags seek, and only on this
        // playlist, while the time text follows any user drag whenever a service exists.
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
          {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            if (fromUser && audioService != null)
              {
              if (isPlayingCurrentPlaylist())
                audioService.seekTo(progress);
              setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
            {
            }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
          });
        updatePlayPauseButtons(audioService.isPlaying());
        }
      else
        {
        // No audio service or not playing current playlist.
        progressSeekBar.setEnabled(false);
        progressSeekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));

        // Stop blinking.
        hideTrackInfoLoading();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        }
      }
    }

  /**
   * Start a service to save the current playlist to file.
   */
  private void savePlaylistToFile()
    {
    // The playlist goes to the manager through its static setCurrentPlaylist, set before the SAVE
    // intent is started; the intent itself carries only the file name.
    Intent intent = new Intent("com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager.action.SAVE",
                               null,
                               this,
                               Audio614725_PlaylistManager.class);
    intent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio614725_playlist.json");
    Audio614725_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
    }

  /**
   * Update the shuffle and repeat indicators from the effective modes.
   */
  private void updateModeIndicators()
    {
    // Both indicators follow the effective modes, so saved preferences win over the playlist's and
    // service's modes.
    updateShuffleIndicator(getEffectiveShuffleMode());
    updateRepeatIndicator(getEffectiveRepeatMode());
    }

  /**
   * Stop blinking the current time text and show it.
   */
  private void hideTrackInfoLoading()
    {
    // Visibility is restored only when both the timer and the view exist; otherwise the time text
    // is left as it is.
    if (blinkHandler != null && currentTimeView != null)
      {
      blinkHandler.stop();
      currentTimeView.setVisibility(View.VISIBLE);
      }
    }

  //
  // Inner class: AudioCacheServiceReceiver implements the receiver class
  // for the AudioCacheService.
  //
  public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
    @Override
    public void onReceive(Context context, Intent intent)
      {
      }
    }

  //
  // Inner class: AudioServiceReceiver implements the receiver class for the AudioService.
  //
  public class AudioServiceReceiver extends BroadcastReceiver
    {
    /**
     * Receive broadcasts for playback state, track change, position
     * change, and error.
     * @param context The context we're running in.
     * @param intent Intent from the service sending a broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      String state;
      String text;

      // Ignore broadcasts unless the service has this playlist.
      if (!isPlayingCurrentPlaylist())
        {
        // Broadcasts are dropped unless the service holds this playlist, so playback of another
        // playlist doesn't move this screen's seek bar or title.
        return;
        }
      if ("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED".equals(action))
        {
        state = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.STATE");
        intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
        // The STATE extra is expected to be a PlaybackState name; valueOf throws for an unknown
        // name.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
        switch (newState)
          {
          // Preparing shows the pause button and zeroes the progress and time, since no position
          // is known yet.
          case Preparing:
            if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            hideTrackInfoLoading();
            if (progressSeekBar != null) progressSeekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;
          // Stopped resets the seek bar and keeps a no_track title, but blanks any other title.
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);

            // Stop blinking.
            hideTrackInfoLoading();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
              setTrackTitleText("");
              }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Blink the current time while paused.
            startBlink();
            break;
          // updateServiceUi reloads duration and position and restarts the one-second progress
          // ticking.
          case Playing:
            updateServiceUi();
            updatePlayPauseButtons(true);
            // Stop blinking.
            hideTrackInfoLoading();
            break;
          default:
            break;
          }
        // Every state change redraws the list so row status indicators follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        }
      else if ("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED".equals(action))
        {
        if (progressSeekBar != null)
          {
          int seekPos = intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.SEEK_POSITION", 0);
          progressSeekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
          }
        }
      else if ("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
        text = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; non-empty text is blanked while the service is stopped and a
        // real title is shown, matching the Stopped handling above.
        if (text == null || text.length() == 0)
          {
          text = getString(R.string.no_track);
          }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
          text = "";
          }
        setTrackTitleText(text);
        }
      else if ("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED".equals(action))
        {
        }
      else if ("com.bravenix.campursari.mp3.populer.broadcast.ERROR".equals(action))
        {
        // Error messages replace the title text; a missing message leaves the title unchanged.
        text = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.ERROR_MESSAGE");
        if (text != null)
          {
          setTrackTitleText(text);
          }
        }
      }
    }

  public class SetRingtoneReceiver extends BroadcastReceiver
    {
    /**
     * Receive broadcasts for ringtone set and error.
     * @param context The context we're running in.
     * @param intent Intent from the service sending a broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      if (!"com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        "com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR".equals(action);
        }
      }
    }

  /**
   * Reacts to the manager's results. Loaded or expanded playlists replace the activity's playlist
   * with the effective modes, resync the service and refresh the list and indicators; a failed
   * load falls back to expansion; an ERROR_EXPANDING status stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
    {
    /**
     * Receive broadcasts for playlist load, expansion, save and error.
     * @param context The context we're running in.
     * @param intent Intent from the service sending a broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent)
      {
      String action = intent.getAction();
      if ("com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
        // updateService is decided before playlist is replaced: it stays false with no service, or
        // when the service holds a different non-null playlist, which is then left alone.
        boolean updateService = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
          {
          updateService = false;
          }
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        Playlist loaded = Audio614725_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
          {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          // Only the loaded case writes the playlist back to the file, so the applied modes are
          // saved with it.
          savePlaylistToFile();
          if (updateService)
            {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            }
          updateServiceUi();
          // Resumes blinking when this playlist's playback is paused.
          if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused)
            {
            startBlink();
            }
          }
        return;
        }
      if ("com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
        // A failed load falls back to building the playlist from resources.
        expandPlaylist();
        return;
        }
      if ("com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
        boolean updateService = true;
        if (audioService == null ||
            audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
          {
          updateService = false;
          }
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        Playlist expanded = Audio614725_PlaylistManager.getCurrentPlaylist();
        if (expanded != null)
          {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshAdapter();
          updateModeIndicators();
          if (updateService)
            {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            }
          }
        // The refresh animation stops even when the manager returned no playlist.
        stopProgressUpdates();
        return;
        }
      if (!"com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
          "com.bravenix.campursari.mp3.populer.Audio614725.PlaylistManager.broadcast.ERROR".equals(action))
        {
        // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING triggers a reaction, and
        // an unknown name makes valueOf throw.
        String statusName = intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS");
        if (statusName != null)
          {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
            {
            case ERROR_EXPANDING:
              stopProgressUpdates();
              break;
            default:
              break;
            }
          }
        }
      }
    }

  /**
   * Inner class: ServiceConnection implements the listener that binds
   * with the player.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
      {
      // The binder is a ServiceBinder holding a reference to the service; serviceBound is set and
      // the UI refreshed before the playlists are reconciled.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updateServiceUi();
      if (audioService != null && isPlayingCurrentPlaylist())
        {
        if (audioService.getState() == AudioService.PlaybackState.Paused)
          {
          // Blink the current time while paused.
          startBlink();
          }
        }
      // Make sure playlist and service playlist match.
      if (playlist != null && audioService != null)
        {
        // A service without tracks takes this playlist. A service holding the same playlist lends
        // its object to the activity and the adapter, so both share one cursor and one mode state.
        // A different non-empty playlist in the service is left alone.
        Playlist playlist2 = audioService.getPlaylist();
        if (playlist2 == null || playlist2.size() == 0)
          {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          }
        else if (playlist.isSameAs(playlist2))
          {
          playlist = playlist2;
          audioService.startPosition = 0;
          audioService.setResumePlayback(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) adapter.setPlaylist(playlist);
          }
        // Autoplay from the launch intent runs once the service is connected; an explicit index
        // wins over pendingAutoPlay, and both are cleared after use.
        if (autoPlayIndex >= 0)
          {
          // Start list item specified in intent.
          playTrackAt(autoPlayIndex);
          autoPlayIndex = -1;
          pendingAutoPlay = false;
          }
        else if (pendingAutoPlay)
          {
          playTrackAt(0);
          pendingAutoPlay = false;
          }
        }
      updateModeIndicators();
      }

    @Override
    public void onServiceDisconnected(ComponentName name)
      {
      // Only the flag is reset; audioService keeps its reference until onDestroy.
      serviceBound = false;
      }
    };

  /**
   * Cache service connection listener.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
      {
      // Right after binding, the cache service is switched to the shared cache file and then asked
      // to merge and delete this screen's own cache file, in that order.
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.switchCacheFile("audio_cache.dat");
      audioCacheService.startMergeAndDelete("Audio614725_cache.dat");
      }

    @Override
    public void onServiceDisconnected(ComponentName className)
      {
      cacheServiceBound = false;
      cacheBinder = null;
      }
    };

  /**
   * Handler to blink the current time text.
   */
  private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
    @Override
    public void run()
      {
      // blinkVisible is flipped after each change, so successive ticks alternate; ticks before the
      // view is found do nothing.
      if (currentTimeView != null)
        {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
        }
      }
    });

  /*
   * Runnable that refreshes the progress bar display.
   */
  private Runnable progressUpdater = new Runnable()
    {
    @Override
    public void run()
      {
      // Without the service or seek bar the runnable returns without reposting, which ends the
      // one-second chain; it reposts itself only while the service reports playing.
      if (audioService == null) return;
      if (progressSeekBar == null) return;
      int pos = audioService.getCurrentPosition();
      if (pos != -1)
        {
        progressSeekBar.setProgress(pos);
        setCurrentTimeText(TimeFormatter.format(pos));
        }
      else
        {
        progressSeekBar.setProgress(pos);
        setCurrentTimeText("0:00");
        }
      if (audioService.isPlaying())
        {
        // Repost update message so we'll get back here after a second.
        progressSeekBar.postDelayed(progressUpdater, 1000);
        }
      }
    };


  /**
   * Background pass that reconciles each playlist item's cache record with the files on storage
   * and with the service's current track, returning whether any record changed so onPostExecute
   * can redraw the list.
   */
  final class CacheSyncTask
    extends AsyncTask
    {

    /**
     * Activity whose playlist, services and list view the task reads and updates.
     */
    Audio614725 owner;

    /**
     * Do a background synchronization of the locally cached audio items with
     * the playlist, accounting for deleted or downloaded items and the track
     * currently handled by the audio service.
     *
     * @param params Params passed by AsyncTask.execute(); no values are
     *               currently defined.
     */
    @Override
    protected Object doInBackground(Object[] params)
      {
      // Without a playlist or a bound cache service there is nothing to check, and false is
      // returned.
      Playlist currentPlaylist = owner.playlist;
      boolean changed = false;
      if (currentPlaylist != null && owner.audioCacheService != null)
        {
        // allowDownloads holds storage availability; when storage is unavailable every cached flag
        // is cleared, because no cached file can be trusted to be present.
        boolean allowDownloads = NetworkState.isStorageAvailable();
        boolean downloadNewTracks = NetworkState.isDownloadAllowed();
        if (owner.audioService != null)
          {
          boolean playlistMatches = owner.playlist.isSameAs(owner.audioService.getPlaylist());
          // When the service holds another playlist, items are compared with AudioItem.empty(),
          // and the status updates below are guarded by playlistMatches as well.
          AudioItem currentTrackItem = playlistMatches ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = owner.playlist.size();
          for (int i = 0; i < itemCount && !isCancelled(); ++i)
            {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) continue;
            final String fileUrl = item.uri;
            boolean itemIsCurrentTrack = item.isSameAs(currentTrackItem);
            if (owner.audioCacheService.containsItem(fileUrl))
              {
              CacheItem cacheItem = owner.audioCacheService.getItem(fileUrl);
              // A cached item whose file is gone, or any cached item while storage is unavailable,
              // loses its cached flag. A DOWNLOADED item without the flag gains it when its file
              // exists and is reset to NONE otherwise.
              if (cacheItem.cached)
                {
                if (!(allowDownloads && owner.isCachedFilePresent(cacheItem.fileName)))
                  {
                  owner.audioCacheService.setItemFlag(fileUrl, false);
                  changed = true;
                  }
                }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                if (allowDownloads && owner.isCachedFilePresent(cacheItem.fileName))
                  {
                  owner.audioCacheService.setItemFlag(fileUrl, true);
                  }
                else
                  {
                  owner.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                  }
                changed = true;
                }
              CacheItem.CacheState itemState = cacheItem.state;

              // Queued downloadable, non-live items are started when downloading is allowed.
              // PLAYING or STREAMING records that don't belong to the service's current track on
              // this playlist are reset to STOPPED.
              if (downloadNewTracks && itemState == CacheItem.CacheState.QUEUED)
                {
                if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                  owner.audioCacheService.downloadItem(item.uri);
                  }
                }
              else if (itemState == CacheItem.CacheState.PLAYING ||
                       itemState == CacheItem.CacheState.STREAMING)
                {
                // Cache status says playing, but the item is not the current track.
                if (!playlistMatches || !itemIsCurrentTrack)
                  {
                  owner.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STOPPED);
                  changed = true;
                  }
                }
              }
            // The service's current track is marked STREAMING or PLAYING while it plays and PAUSED
            // while paused; a stopped current track keeps its record.
            if (playlistMatches && itemIsCurrentTrack)
              {
              if (owner.audioService.isPlaying())
                {
                if (owner.audioService.isStreaming())
                  {
                  owner.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.STREAMING);
                  }
                else
                  {
                  owner.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PLAYING);
                  }
                changed = true;
                }
              else if (owner.audioService.isPaused())
                {
                owner.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.PAUSED);
                changed = true;
                }
              }
            }
          }
        else
          {
          // No audio service: only check cache flags and downloaded files.
          int itemCount = owner.playlist.size();
          // Without the service only the cached flag and DOWNLOADED files are checked, with the
          // same rules as above; changed is set for every record actually touched.
          for (int i = 0; i < itemCount && !isCancelled(); ++i)
            {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null) continue;
            final String fileUrl = item.uri;
            if (owner.audioCacheService.containsItem(fileUrl))
              {
              CacheItem cacheItem = owner.audioCacheService.getItem(fileUrl);
              if (cacheItem.cached)
                {
                if (allowDownloads && owner.isCachedFilePresent(cacheItem.fileName)) continue;
                owner.audioCacheService.setItemFlag(fileUrl, false);
                }
              else
                {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                if (allowDownloads && owner.isCachedFilePresent(cacheItem.fileName))
                  {
                  owner.audioCacheService.setItemFlag(fileUrl, true);
                  }
                else
                  {
                  owner.audioCacheService.setItemStatus(fileUrl, CacheItem.CacheState.NONE);
                  }
                }
              changed = true;
              }
            }
          }
        }
      else if (owner.playlist != null)
        {
        // Nothing to synchronize without a cache service.
        AudioCacheService audioCacheService = owner.audioCacheService;
        }
      // The boolean is boxed into the Object result that onPostExecute casts back.
      return changed;
      }

    /**
     * Do nothing if the synchronization has been cancelled; otherwise,
     * inform the adapter of the data change to refresh the item
     * statuses in the RecyclerView items.
     *
     * @param result Result returned by doInBackground().
     */
    @Override
    protected void onPostExecute(Object result)
      {
      // A cancelled run or no change skips the redraw; otherwise the whole list redraws to show
      // the new cache statuses.
      boolean changed = (Boolean)result;
      if (!isCancelled() && changed && owner.recyclerView != null)
        {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        }
      }

    @Override
    protected void onCancelled()
      {
      }

    }

  }
