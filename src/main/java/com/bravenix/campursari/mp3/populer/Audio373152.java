/*
 * Runs an audio player screen that lists a playlist in a RecyclerView and mirrors a bound playback
 * service in play/pause buttons, a seek bar, time labels and a track title. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by a playlist manager
 * service that answers with local broadcasts; PlaylistManagerReceiver then installs it and
 * reconciles it with the playback service's own playlist. Taps and menu entries become intents
 * started on the playback service or the cache service, and row context entries set a track as
 * ringtone, notification or alarm sound after the write-settings and storage permission steps,
 * share it, or fetch track info. That info is shown first as progress dialog 3 and then as dialog
 * 2. onStart binds the service and registers the receivers and onStop undoes both, while shuffle
 * and repeat modes persist in shared preferences.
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

public class Audio373152 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sFirstLaunch = true;
  /**
   * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
   * named by the "material" key can be reached.
   */
  private static AndromoActivity.ParentReachabilityChecker parentChecker = new AndromoActivity.ParentReachabilityChecker();

  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private LocalBroadcastManager broadcastManager;
  /**
   * When true, the first track is played once both a playlist and the service are present; each
   * place that acts on it clears it again, so it fires at most once.
   */
  private boolean refreshPending;
  /**
   * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
   * call that may still be waiting; together they stop onStart from binding twice and tell onStop
   * whether to unbind.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private AdHolder cacheBinder;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private View trackInfoView;
  /**
   * Saved vertical scroll of the track-info description, restored by a posted scroll when dialog 2
   * is prepared again after recreation.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the texts dialog 2 shows; an empty or null value hides that
   * section's heading, divider and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  /**
   * Item whose info lookup is running; while it is non-null, recreation saves it so the lookup
   * restarts, and onCreate then loads the playlist with a zero max age.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Stream URI compared by isDifferentFromLastHtml: a live stream whose URI equals it gets no
   * network lookup and shows empty station info directly.
   */
  volatile String lastBadHtml;
  /**
   * Starts at -1 and is filled in onCreate with the app name resource id, which is used for the
   * fallback share text.
   */
  int defaultArtResId = -1;
  private String statusText;
  /**
   * While a permission prompt is open, pendingPermissionCode holds the menu type (1 ringtone, 2
   * notification, 3 alarm) and pendingSoundType holds the row position; -1 in either means nothing
   * is pending.
   */
  private int pendingPermissionCode = -1;
  private int pendingSoundType = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int toolbarColor;
  /**
   * Both tints keep this start value until applyThemeColors replaces them from the toolbar theme
   * or the toolbar swatch.
   */
  private int primaryTint = -536870913;
  private int secondaryTint = -536870913;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Flag that the blink timer flips on each tick to alternate the current-time label between
   * visible and invisible.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private Playlist playlist;
  private CacheSyncTask cacheTask;
  /**
   * Rotation of the display at creation time.
   */
  private int lastRotation = -1;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra; it is played by whichever
   * comes last, the service connection or the playlist view refresh, and is then reset to -1.
   */
  private int pendingAutoPlayTrack = -1;
  /**
   * Set when the activity retains a configuration instance and cleared in onPause.
   */
  private boolean retainingConfig;
  /**
   * Records a refresh animation that was asked for before the refresh menu item existed;
   * onCreateOptionsMenu starts the animation once the item is there.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh entry in the options menu; it is only set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True when the track resource arrays describe a playlist that the playlist manager has to
   * expand, rather than one built directly from resources.
   */
  private boolean playlistExpandable;
  private MenuItem refreshMenuItem;
  /**
   * Receives the playback service and brings this screen's playlist and UI into line with whatever
   * the service already plays.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is expected to be a ServiceBinder that holds a reference to the service object.
      audioService = ((AudioService) ((ServiceBinder) binder).serviceRef.get());
      serviceBound = true;

      refreshPlaybackUi();
      isDebugEnabled();

      // A service that is already paused on this playlist gets the blinking time label at once,
      // since no Paused broadcast will come for it.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
          (audioService.getState() == AudioService.PlaybackState.Paused))
      {
        startBlinking();
      }

      // Reconciling playlists: if the service holds a non-empty playlist that is the same list,
      // its instance replaces the local one so both share one current index and state; if the
      // service has none or an empty one, it takes the local playlist. A different non-empty
      // service playlist is left alone.
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.isSameAs(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setResumePlayback(isCachingEnabled());
            isCachingEnabled();

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumePlayback(isCachingEnabled());
        }
        isCachingEnabled();

        // A pending auto-play index wins over refreshPending, and both are cleared, so connecting
        // again does not restart playback.
        if (pendingAutoPlayTrack >= 0)
        {
          playTrackAt(pendingAutoPlayTrack);
          pendingAutoPlayTrack = -1;
          refreshPending = false;
        }
        else if (refreshPending)
        {
          playTrackAt(0);
          refreshPending = false;
        }
      }

      // Indicators are redrawn here because the effective modes may fall back to the service's
      // modes once it is known.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };
  /**
   * Receives the cache service that the context-menu download, cancel, delete and priority actions
   * call directly when it is bound.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceRef.get());
      cacheBound = true;

      // The service is switched to "audio_cache.dat" first and then told to merge and delete
      // "Audio373152_cache.dat", in that order.
      audioCacheService.switchCacheFile("audio_cache.dat");
      audioCacheService.startMergeAndDelete("Audio373152_cache.dat");

      isCachingEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // The binder reference is dropped together with the flag when the cache service goes away.
      cacheBinder = null;
      isCachingEnabled();
    }
  };
  // Toggles the current time label while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        TextView view = currentTimeView;
        int visibility;
        // The label takes the visibility the flag names and the flag is then flipped; starting
        // from false, the first tick hides the label, the second shows it, and so on.
        if (blinkVisible)
        {
          visibility = View.VISIBLE;
        }
        else
        {
          visibility = View.INVISIBLE;
        }
        view.setVisibility(visibility);

        blinkVisible = (!blinkVisible);
      }
    }
  });
  /**
   * Polls the service position once per second while it plays and shows it in the seek bar and the
   * current-time label.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int pos = audioService.getCurrentPosition();
          // A position of -1 means the service has none; the label then reads "0:00".
          if (pos != -1)
          {
            seekBar.setProgress(pos);

            setCurrentTimeText(formatTime(pos));
          }
          else
          {
            seekBar.setProgress(pos);

            setCurrentTimeText("0:00");
          }

          // It reschedules itself only while the service plays, so polling ends by itself after a
          // pause or stop and refreshPlaybackUi starts it again.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          // A null seekBar, as left by onStop, ends the loop without rescheduling.
          return;
        }
        isDebugEnabled();
      }
    }
  };

  /**
   * Each of these four helpers returns a fixed value; they read no state and change none.
   */
  private static boolean shouldRefreshPlaybackUi()
  {
    return true;
  }

  private static boolean isDebugEnabled()
  {
    return false;
  }

  private static boolean shouldShowNowPlayingText()
  {
    return true;
  }

  private static boolean isCachingEnabled()
  {
    return false;
  }

  /**
   * Service positions and durations are in milliseconds and are turned into label text by
   * TimeFormatter.
   */
  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }

  /**
   * Row tap from the adapter: negative positions, such as RecyclerView's -1 for no position, are
   * ignored, and any other row is played at once.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrackAt(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a row's long-press menu: each entry's group id names the action and its item id carries
   * the row position, which onContextItemSelected reads back.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        // Track info is offered only when the row has an item; without one, only the generic
        // header is set.
        menu.setHeaderTitle(item.title);

        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry needs both the ringtone flag and telephony hardware as hasTelephony
      // reports it.
      if ((ringtoneEnabled) && (hasTelephony()))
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
  }

  /**
   * Dispatches context entries by group id, with the row position taken from the item id; group
   * ids 1 to 4 and 6 come from onCreateItemContextMenu, and 11 to 19 act on download, cache and
   * playback state.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    // Items with id -1 carry no row position and go straight to the superclass.
    if (position != -1)
    {
      int itemType = item.getGroupId();
      switch (itemType)
      {
      // Download-then-play: a play intent for this row, wrapped in a PendingIntent, goes to the
      // cache service so playback can start once the download is done. Live streams and
      // non-downloadable items are skipped.
      case 11:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
          {
            // Each PendingIntent built here gets its own request code from IdGenerator.
            int requestCode = IdGenerator.next();

            Playlist currentPlaylist = playlist;
            String itemTitle = audioItem.title;

            Intent playIntent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.PLAY", null, Audio373152.this, AudioService.class);
            playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);

            if (currentPlaylist != null)
            {
              playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio373152_PlaylistManager.getActionPrefix());

            if ((itemTitle != null) && (!itemTitle.isEmpty()))
            {
              playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TITLE", itemTitle);
            }

            // The play intent also carries a PendingIntent that asks the playlist manager to load
            // "Audio373152_playlist.json", so the service can get the playlist back by itself.
            Intent loadIntent = Audio373152_PlaylistManager.newLoadIntent(Audio373152.this, "Audio373152_playlist.json");
            playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio373152.this, IdGenerator.next(), loadIntent, 0));

            PendingIntent playPendingIntent = PendingIntent.getService(Audio373152.this, requestCode, playIntent, 0);
            Intent downloadIntent;
            if (playPendingIntent != null)
            {
              // A bound cache service is called directly; otherwise the same request goes out as a
              // DOWNLOAD intent that starts the service.
              if (audioCacheService != null)
              {
                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
              }
              else
              {
                downloadIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY_INTENT", playPendingIntent);

                startService(downloadIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(Audio373152.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;
      // Download only, with AUTOPLAY false; the same live-stream and downloadable checks as above
      // apply.
      case 12:
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
          {
            Intent downloadIntent;
            if (audioCacheService == null)
            {
              downloadIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.AUTOPLAY", false);

              startService(downloadIntent);
            }
            else
            {
              audioCacheService.downloadItem(audioItem.uri);
            }
          }
        }
        return true;
      // Cancelling needs a bound cache service; there is no intent fallback for it.
      case 13:
        if ((playlist != null) && (audioCacheService != null))
        {
          AudioItem pItem = playlist.getItem(position);
          if (pItem != null)
          {
            audioCacheService.cancelDownload(pItem.uri);
          }
        }
        return true;
      // Deletes the cached copy, either through the bound service or through a DELETE intent that
      // starts it.
      case 19:
        if (playlist != null)
        {
          AudioItem pItem = playlist.getItem(position);
          if (pItem != null)
          {
            Intent deleteIntent;
            if (audioCacheService == null)
            {
              deleteIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              deleteIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FROM_URI", pItem.uri);

              startService(deleteIntent);
            }
            else
            {
              audioCacheService.deleteItem(pItem.uri);
            }
          }
        }
        return true;
      // For the track the service is on, playback is rewound to 0; in either branch with a cache
      // service, the item's priority is set to 0. isPlaying here only records that something
      // changed, so the list is redrawn.
      case 18:
        if ((audioService != null) && (playlist != null))
        {
          boolean isPlaying = false;

          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position)))
          {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            audioService.seekTo(0);

            if (audioCacheService != null)
            {
              audioCacheService.setItemPriority(playlist.getUri(position), 0);
            }

            isPlaying = true;
          } else if (audioCacheService != null)
          {
            audioCacheService.setItemPriority(playlist.getUri(position), 0);
            isPlaying = true;
          }

          if (isPlaying)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;
      // Both groups simply play the chosen row.
      case 14:
      case 15:
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause acts only when the row is the service's current track in this same playlist; the
      // resume position is reset and resuming is turned off first.
      case 16:
        if ((audioService != null) && (playlist != null))
        {
          boolean isPlayingCurrentTrack = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));

          if (isPlayingCurrentTrack)
          {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio373152.this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        return true;
      // Stop follows the same rule as pause: only the service's current track in this playlist is
      // affected.
      case 17:
        if ((audioService != null) && (playlist != null))
        {
          boolean isPlayingCurrentTrack = (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position));

          if (isPlayingCurrentTrack)
          {
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio373152.this, audioService.getClass());
            startService(stopIntent);
          }
        }
        return true;
      // Groups 1 to 3 first pass the system write-settings check; if it passes, the storage
      // permission step starts at once, otherwise the user is sent to the settings screen and the
      // step continues in onActivityResult.
      case 1:
        if (!ringtoneEnabled) {
          break;
        }
        if (canWriteSettings())
        {
          startSaveWithPermission(1, position);
        }
        else
        {
          requestWriteSettingsPermission(1, position);
        }
        break;
      case 2:
        if (!notificationEnabled) {
          break;
        }
        if (canWriteSettings())
        {
          startSaveWithPermission(2, position);
        }
        else
        {
          requestWriteSettingsPermission(2, position);
        }
        break;
      case 3:
        if (!alarmEnabled) {
          break;
        }
        if (canWriteSettings())
        {
          startSaveWithPermission(3, position);
        }
        else
        {
          requestWriteSettingsPermission(3, position);
        }
        break;
      // Shares plain text built from the item; the app-name sentence is used when that text is
      // empty.
      case 4:
        if (!shareEnabled) {
          break;
        }

        Intent intent = null;

        if (playlist != null)
        {
          AudioItem pItem = playlist.getItem(position);
          if (pItem != null)
          {
            String shareText = buildListeningText(pItem);
            if (shareText.length() == 0)
            {
              shareText = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(Audio373152.this, defaultArtResId) });
            }

            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(Audio373152.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(Audio373152.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (intent != null)
        {
          startActivity(intent);
        }
        break;
      // Remembers the item and shows progress dialog 3; onPrepareDialog then starts the lookup for
      // pendingTrackInfoItem.
      case 6:
        if (playlist != null)
        {
          AudioItem pItem = playlist.getItem(position);
          if (pItem != null)
          {
            pendingTrackInfoItem = pItem;

            showDialog(3);
          }
        }
        break;
      case 5:
      case 7:
      case 8:
      case 9:
      case 10:
      default:
        return super.onContextItemSelected(item);
      }
    }
    else
    {
      return super.onContextItemSelected(item);
    }
    // Every group that breaks out of the switch counts as handled.
    return true;
  }

  /**
   * Handles the player control buttons and the two mode indicators.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int viewId = view.getId();

    if (viewId == R.id.play)
    {
      if (audioService != null)
      {
        // Play hands the local playlist to the service and asks it to start at the playlist's
        // current index, or at 0 when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio373152.this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);
        startService(playIntent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (viewId == R.id.pause)
    {
      if (audioService != null)
      {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio373152.this, audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if (viewId == R.id.stop)
    {
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio373152.this, audioService.getClass());
        startService(stopIntent);
      }
    }
    else if (viewId == R.id.prev)
    {
      // When the service plays this playlist it moves to the previous track; otherwise only the
      // local cursor moves and the list is redrawn, and no playback starts.
      if (isPlayingCurrentPlaylist())
      {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio373152.this, audioService.getClass());
        startService(prevIntent);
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
        Toast.makeText(Audio373152.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio373152.this, audioService.getClass());
        startService(nextIntent);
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
        Toast.makeText(Audio373152.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (viewId == R.id.indicator_shuffle)
    {
      // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
      Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
      String modeText;
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
      {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        modeText = getString(R.string.audio_shuffle_is_on);
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        modeText = getString(R.string.audio_shuffle_is_off);
      }
      setShuffleMode(shuffleMode, modeText);
    }
    else if (viewId == R.id.indicator_repeat)
    {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
      // mode.
      Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
      String modeText;
      switch (repeatMode) {
      case OFF:
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        modeText = getString(R.string.repeating_current_song);

        setRepeatMode(repeatMode, modeText);
        break;
      case ONE_TRACK:
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        modeText = getString(R.string.repeating_all_songs);

        setRepeatMode(repeatMode, modeText);
        break;
      case ALL_TRACKS:
        repeatMode = Playlist.RepeatMode.OFF;
        modeText = getString(R.string.repeat_is_off);

        setRepeatMode(repeatMode, modeText);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Managed dialogs: 3 is the cancellable "getting track info" progress and 2 is the info sheet
   * that onPrepareDialog fills.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(Audio373152.this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);

      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling stops the lookup, forgets the item and removes the dialog, so the next
          // showDialog(3) builds a new one and prepares it again.
          if (trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;
    case 2:
      LayoutInflater inflater = LayoutInflater.from(Audio373152.this);
      // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
      // reach its fields and scroll view.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      AlertDialog.Builder builder = new AlertDialog.Builder(Audio373152.this);

      return builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          // Closing by OK or by cancel clears showingTrackInfo, so state saved afterwards no
          // longer marks the sheet as open.
          Audio373152.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio373152.this.showingTrackInfo = false;
        }
      }).create();
    }

    return super.onCreateDialog(id);
  }

  /**
   * For dialog 2 it copies the trackInfo fields into the sheet; for dialog 3 it starts the lookup
   * that fits the pending item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2)
    {
      // The sheet is filled only while showingTrackInfo is set and its view exists.
      if ((!showingTrackInfo) || (trackInfoView == null)) {
        return;
      }

      TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
      if (titleText != null)
      {
        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
      }

      View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

      // Artist, album, year, station and description each show heading, divider and text together
      // when the value is non-empty, and hide all three with GONE otherwise.
      if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
      {
        if (artistHeading != null)
        {
          artistHeading.setVisibility(View.VISIBLE);
        }

        if (artistLine != null)
        {
          artistLine.setVisibility(View.VISIBLE);
        }

        if (artistText != null)
        {
          artistText.setText(trackInfoArtist);

          artistText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (artistHeading != null)
        {
          artistHeading.setVisibility(View.GONE);
        }

        if (artistLine != null)
        {
          artistLine.setVisibility(View.GONE);
        }

        if (artistText != null)
        {
          artistText.setVisibility(View.GONE);
        }

      }

      View albumHeading = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

      if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
      {
        if (albumHeading != null)
        {
          albumHeading.setVisibility(View.VISIBLE);
        }

        if (albumLine != null)
        {
          albumLine.setVisibility(View.VISIBLE);
        }

        if (albumText != null)
        {
          albumText.setText(trackInfoAlbum);

          albumText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (albumHeading != null)
        {
          albumHeading.setVisibility(View.GONE);
        }

        if (albumLine != null)
        {
          albumLine.setVisibility(View.GONE);
        }

        if (albumText != null)
        {
          albumText.setVisibility(View.GONE);
        }

      }

      View yearHeading = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

      if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
      {
        if (yearHeading != null)
        {
          yearHeading.setVisibility(View.VISIBLE);
        }

        if (yearLine != null)
        {
          yearLine.setVisibility(View.VISIBLE);
        }

        if (yearText != null)
        {
          yearText.setText(trackInfoYear);

          yearText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (yearHeading != null)
        {
          yearHeading.setVisibility(View.GONE);
        }

        if (yearLine != null)
        {
          yearLine.setVisibility(View.GONE);
        }

        if (yearText != null)
        {
          yearText.setVisibility(View.GONE);
        }

      }

      View ShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

      if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
      {
        if (ShoutcastHeading != null)
        {
          ShoutcastHeading.setVisibility(View.VISIBLE);
        }

        if (shoutcastLine != null)
        {
          shoutcastLine.setVisibility(View.VISIBLE);
        }

        if (shoutcastText != null)
        {
          shoutcastText.setText(trackInfoShoutcast);

          shoutcastText.setVisibility(View.VISIBLE);
        }
      }
      else
      {
        if (ShoutcastHeading != null)
        {
          ShoutcastHeading.setVisibility(View.GONE);
        }

        if (shoutcastLine != null)
        {
          shoutcastLine.setVisibility(View.GONE);
        }

        if (shoutcastText != null)
        {
          shoutcastText.setVisibility(View.GONE);
        }

      }

      View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

      if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
      {
        if (descriptionHeading != null)
        {
          descriptionHeading.setVisibility(View.VISIBLE);
        }

        if (descriptionLine != null)
        {
          descriptionLine.setVisibility(View.VISIBLE);
        }

        if (descriptionText != null)
        {
          descriptionText.setText(trackInfoDescription);

          descriptionText.setVisibility(View.VISIBLE);

          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
            // The scroll is posted so it runs after the new text is laid out; a ScrollView limits
            // scrollTo to its content height, so scrolling before layout could stop short of the
            // saved position.
            scrollView.post(new Runnable()
            {
              @Override
              public final void run()
              {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
      else
      {
        if (descriptionHeading != null)
        {
          descriptionHeading.setVisibility(View.GONE);
        }

        if (descriptionLine != null)
        {
          descriptionLine.setVisibility(View.GONE);
        }

        if (descriptionText != null)
        {
          descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem item = pendingTrackInfoItem;
      if (item != null)
      {
        // A live stream whose URI differs from lastBadHtml gets a StreamInfoTask; one that equals
        // it goes straight to showTrackInfo with empty station info.
        if (item.type.isLiveStream())
        {
          if (isDifferentFromLastHtml(item.uri))
          {
            pendingTrackInfoItem = item;

            StreamInfoTask.LoadCallback listener = new Audio373152StreamInfoCallback(this, item);
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }

          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }

        pendingTrackInfoItem = item;

        TrackInfoCallback listener = new Audio373152TrackInfoCallback(this, item);
        // Bundled assets are read from an asset file descriptor; the playlist folder is put in
        // front when set, so folder "music" and URI "a.mp3" open "music/a.mp3".
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          trackInfoTask = assetTask;
          try
          {
            String infoUrl = item.uri;

            String folder = (playlist != null) ? playlist.folder : null;
            if ((folder != null) && (!"".equals(folder)))
            {
              infoUrl = folder + "/" + infoUrl;
            }

            AssetFileDescriptor descriptor = getAssets().openFd(infoUrl);

            assetTask.execute(new AssetFileDescriptor[] { descriptor });
            return;
          }
          catch (IOException ioe)
          {
            ioe.printStackTrace();

            trackInfoTask = null;
            pendingTrackInfoItem = null;

            // The item's own title and description are shown instead.
            if (handler != null)
            {
              handler.post(new Audio373152TrackInfoFallback(this, item));
            }
            return;
          }
        }

        // Any other item has its info fetched by an HtmlFetchTask on its URI, with the result
        // going to Audio373152TrackInfoCallback.
        HtmlFetchTask htmlTask = new HtmlFetchTask(listener);
        trackInfoTask = htmlTask;
        htmlTask.execute(new String[] { item.uri });
        return;
      }

      // With no item to look up, the progress dialog is dropped and the lookup reported as failed.
      // The removal is posted, so it runs after the current show call returns.
      if (handler != null)
      {
        handler.post(new Audio373152TrackInfoErrorToast(this));
      }
    }
  }

  /**
   * The lookup is cancelled and the blink timer stopped before the superclass tears down, so
   * neither touches views after destruction; audioService is cleared as well.
   */
  @Override
  public void onDestroy()
  {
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

  /**
   * Saves what onCreate reads back: the pending lookup item, the track-info texts and scroll,
   * refresh flags, expandability and the title text.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    // The key "LastBad7Html" has to match the key that onCreate reads.
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      // The scroll offset is read from the live view at save time, so a reopened sheet returns to
      // where the user left it.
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

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  /**
   * Nothing is restored here; onCreate reads the bundle.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Marks that a configuration instance is being retained; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Tints the player controls: primaryColor -1 means taking the colour from the toolbar theme
   * attribute, and if that attribute is missing, primaryTint keeps its earlier value.
   */
  private void applyThemeColors(int primaryColor)
  {
    if (primaryColor == -1)
    {
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0)
      {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        primaryTint = primaryColor;
      }
    }
    else
    {
      primaryTint = primaryColor;
    }

    // The secondary tint starts equal to the primary one and is replaced by the theme's secondary
    // colour derived from it when the toolbar theme exists.
    secondaryTint = primaryTint;

    int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0)
    {
      secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryTint);
    }

    // The primary tint goes to play, pause, prev, next, the title and both time labels; the
    // shuffle and repeat indicators get the secondary tint, which their update methods later set
    // again per mode.
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null)
    {
      playImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null)
    {
      pauseImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }

    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null)
    {
      titleText.setTextColor(primaryTint);
    }

    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null)
    {
      currentTime.setTextColor(primaryTint);
    }

    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null)
    {
      prevImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null)
    {
      nextImage.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView)findViewById(R.id.time_total);
    if (totalTime != null)
    {
      totalTime.setTextColor(primaryTint);
    }
  }

  /**
   * Sets up the controls and list, restores saved state, and either starts loading an expandable
   * playlist or builds a fixed one at once from resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio373152_activity_title);

    // The music controls come from a ViewStub; if inflation gives no view, the stub is hidden.
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      viewStub.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps the id from its own layout.
      viewStub.setInflatedId(View.NO_ID);

      View controls = viewStub.inflate();
      if (controls == null)
      {
        viewStub.setVisibility(View.GONE);
      }

    }

    // The play and pause buttons are looked up only if not yet cached, since
    // updatePlayPauseButtons also caches them.
    if (playButton == null)
    {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      repeatIndicator.setOnClickListener(this);
    }

    // The list has a fixed size and a vertical LinearLayoutManager, which saveListState and
    // restoreListScroll use for the scroll position.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));

    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (defaultArtResId == -1)
    {
      defaultArtResId = AppInfo.getAppNameResId(this);
    }

    boolean showOverlayDialog = false;

    // Restoring saved state: a saved pending item means a lookup was running, so showOverlayDialog
    // forces the playlist load below to use a zero max age.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null)
      {
        showOverlayDialog = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // A restored title is shown at once, before the service reconnects.
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh start, so recreation does not start playback
    // again.
    if (intent != null && savedInstanceState == null)
    {
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;

    // If the playlist manager is not already loading, the playlist is requested or built here;
    // otherwise the running load is left to finish and report through PlaylistManagerReceiver.
    if (!Audio373152_PlaylistManager.isLoading(Audio373152.this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio373152_track_types, R.array.Audio373152_track_files);

      if (playlistExpandable)
      {
        needRefreshAction = true;
        long maxAge;
        // While a track-info dialog is open or pending the load uses a max age of 0 ms; otherwise
        // one day, 86,400,000 ms.
        if ((showingTrackInfo) || (showOverlayDialog))
        {
          maxAge = 0L;
        }
        else
        {
          maxAge = 86400000L;
        }

        loadPlaylist(maxAge);
      }
      else {
        // A fixed playlist is built from the files, titles, descriptions and types arrays under
        // the id "Audio373152/playlist_9", with the saved shuffle and repeat modes, and is shown
        // straight away.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio373152/playlist_9";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio373152_track_files, R.array.Audio373152_track_titles, R.array.Audio373152_track_descriptions, R.array.Audio373152_track_types);

        loaded.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;

        loaded.shuffleMode = getEffectiveShuffleMode();
        loaded.repeatMode = getEffectiveRepeatMode();

        loaded.ownerClassName = getClass().getName();

        playlist = loaded.build();

        refreshPlaylistView();
      }
    }
    else
    {
      // During a running load, the flags are computed again only on a fresh start, since
      // recreation already restored them, and the refresh spinner resumes if the manager is
      // expanding.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio373152_track_types, R.array.Audio373152_track_files);

        needRefreshAction = playlistExpandable;
      }

      if (Audio373152_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }

    }

    // The volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }

    // Runs after the controls exist so the tints reach them.
    applyThemeColors(-1);
  }

  /**
   * Binds the playback service and registers the three local receivers; onStop undoes both.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // The bind intent carries the START action and player type 0; bindRequested stops a second
    // bind while the first is still waiting.
    if ((!serviceBound) && (!bindRequested))
    {
      bindRequested = true;

      Intent startIntent = new Intent("com.bravenix.campursari.mp3.populer.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);

      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, and onStop sets the field back to
    // null, so every start and stop pair registers once.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED");
      filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.POSITION_CHANGED");
      filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED");
      filter.addAction("com.bravenix.campursari.mp3.populer.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Before the service connects this shows the idle state: disabled seek bar, "0:00" labels and
    // the no-track title.
    refreshPlaybackUi();
  }

  /**
   * Saves an expandable playlist unless a save is already running, stops background work, unbinds
   * and unregisters.
   */
  @Override
  public void onStop()
  {
    super.onStop();

    if ((playlistExpandable) && (!Audio373152_PlaylistManager.isSaving(Audio373152.this)))
    {
      savePlaylist();
    }

    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // A bind that is still waiting is unbound too, so a connection that arrives late does not
    // reach a stopped screen.
    if (serviceBound || bindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);

      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);

      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);

      playlistManagerReceiver = null;
    }

    // Dropping the cached views makes later calls look them up again; a null seekBar also ends
    // progressUpdater.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Stores the first fully visible row so restoreListScroll can return to it.
    saveListState();

    retainingConfig = false;
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // For expandable playlists the manager's last status decides the reload: EXPANDED expands
    // again, and SAVED reloads the file with a one-day max age.
    if (playlistExpandable)
    {
      AdManager.refresh();

      PlaylistStatus status = Audio373152_PlaylistManager.readStatus(Audio373152.this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * Checks the submenu entries that match the effective shuffle and repeat modes; repeat defaults
   * to the "off" entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        int itemId = R.id.shuffle_mode_on;
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          itemId = R.id.shuffle_mode_off;
        }

        MenuItem item = subMenu.findItem(itemId);
        if (item != null)
        {
          item.setChecked(true);
        }

      }

    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int itemId = R.id.repeat_mode_off;
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        switch (repeatMode)
        {
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }

        MenuItem item = subMenu.findItem(itemId);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Inflates the options menu, pins the share action and keeps the refresh entry only when
   * needRefreshAction is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        // The value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        shareMenuItem.setShowAsAction(2);

        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(2);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

      }

    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // The menu item now exists, so a refresh animation asked for earlier can start.
      if (startProgressWhenReady)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Handles share, stop, the repeat and shuffle choices, refresh and go-to-current-track.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    case R.id.share:
      String listeningText = "";

      // Share text comes from the service when it has a track: "listening to" the now-playing
      // title unless that is the no-track placeholder, followed by the URI for remote items.
      // Otherwise it comes from the playlist's current item, and the app-name sentence is the last
      // fallback.
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String title = audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
        {
          listeningText = getString(R.string.listening_to, new Object[] { title });
        }

        AudioItem audioItem = audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.isRemote()))
        {
          if (listeningText.length() > 0)
          {
            listeningText = listeningText + " ";
          }

          listeningText = listeningText + audioItem.uri;
        }

      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        AudioItem audioItem = playlist.getCurrentItem();

        listeningText = buildListeningText(audioItem);
      }

      if (listeningText.length() == 0)
      {
        listeningText = getString(R.string.listening_to, new Object[] { AppInfo.getAppName(Audio373152.this, defaultArtResId) });
      }

      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", listeningText);

      startActivity(shareIntent);

      handled = true;
      break;
    case R.id.stop:
      if (audioService != null)
      {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio373152.this, audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;
    case R.id.repeat_mode_off:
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
    // The shuffle entries leave handled false, so the superclass also sees them after the mode is
    // set.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.refresh:
      // The scroll position is saved before the playlist is expanded again, so the rebuilt list
      // can return to it.
      saveListState();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.goto_current_track:
      Toast.makeText(Audio373152.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    default:
      break;
    }

    return (handled) || (super.onOptionsItemSelected(item));
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  /**
   * Class names that the base activity treats as possible parents of this screen.
   */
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
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio373152_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * A window colour of -1 means there is none; otherwise it becomes the controls' background, and
   * the controls are then tinted with the swatch's primary colour.
   */
  @Override
  protected void onToolbarSwatchReady(int windowColor, int primaryColor)
  {
    if (windowColor != -1)
    {
      toolbarColor = windowColor;

      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null)
      {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(primaryColor);
  }

  /**
   * The request code is the menu type that startSaveWithPermission passed to requestPermissions;
   * on a grant, type 1 maps to sound type 1, 2 to 2 and 3 to 4, and pendingSoundType holds the row
   * position.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // A result of 0 is PackageManager.PERMISSION_GRANTED; an empty result array, as on a
      // cancelled request, counts as a refusal.
      if ((grantResults.length > 0) && (grantResults[0] == 0))
      {
        setTrackAs(pendingSoundType, 1);
      }

      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
      {
        setTrackAs(pendingSoundType, 2);
      }

      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
      {
        setTrackAs(pendingSoundType, 4);
      }

      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Pending state is cleared whatever the outcome, for unrelated request codes too.
    pendingPermissionCode = -1;
    pendingSoundType = -1;
  }

  /**
   * Request code 50 comes back from the system write-settings screen; if the permission is now
   * granted, the saved menu type and position go on to the storage permission step.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((pendingPermissionCode != -1) && (pendingSoundType != -1))
        {
          startSaveWithPermission(pendingPermissionCode, pendingSoundType);
        }
      }
      else {
        pendingPermissionCode = -1;
        pendingSoundType = -1;
      }

    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * True only when the service exists and its playlist is the same list as this screen's.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * From API 23 on, writing system sound settings needs the user to grant it in Settings; before
   * that the manifest permission alone is enough.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23)
    {
      return Settings.System.canWrite(Audio373152.this);
    }

    return true;
  }

  /**
   * Stores the menu type and row position, then asks the user to open the system write-settings
   * screen for this package; the result arrives in onActivityResult with code 50.
   */
  private void requestWriteSettingsPermission(int type, int position)
  {
    pendingPermissionCode = type;
    pendingSoundType = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; declining or cancelling
        // drops the pending request.
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.bravenix.campursari.mp3.populer"));

          startActivityForResult(intent, 50);
          break;
        case -2:
          pendingPermissionCode = -1;
          pendingSoundType = -1;

          break;
        default:
          pendingPermissionCode = -1;
          pendingSoundType = -1;
        }

      }

    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingPermissionCode = -1;
        pendingSoundType = -1;
      }
    });
  }

  /**
   * Ends a track-info lookup: no task is running any more.
   */
  void clearTrackInfoTask()
  {
    trackInfoTask = null;
  }

  /**
   * No item waits for its track info any more, so a rotation doesn't look it up again.
   */
  void clearPendingItem()
  {
    pendingTrackInfoItem = null;
  }

  /**
   * The newly filled track-info dialog opens at its top.
   */
  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }

  /**
   * The same listener serves OK and Cancel and tells them apart by the button value it receives.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * True only when the external storage state is Environment.MEDIA_MOUNTED, whose value is
   * "mounted".
   */
  private static boolean isExternalStorageMounted()
  {
    boolean state = false;
    String mountState = Environment.getExternalStorageState();
    if ("mounted".equals(mountState))
    {
      state = true;
    }
    return state;
  }

  /**
   * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager is counted as
   * having telephony.
   */
  private boolean hasTelephony()
  {
    boolean hasTelephony = false;

    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");

    if ((telephonyManager == null) || (telephonyManager.getPhoneType() != 0))
    {
      hasTelephony = true;
    }

    return hasTelephony;
  }

  /**
   * Second permission step: stores the menu type and position because a permission answer arrives
   * later in onRequestPermissionsResult, using the menu type as request code. With the permission
   * already granted it saves at once; for example, alarm on row 5 gives type 3 and then
   * setTrackAs(5, 4).
   */
  private void startSaveWithPermission(int type, int position)
  {
    pendingPermissionCode = type;
    pendingSoundType = position;

    if (ContextCompat.checkSelfPermission(Audio373152.this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When the system asks for a rationale, an explanation dialog comes first, and its OK button
      // sends the request with pendingPermissionCode.
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio373152.this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case -1:
              ActivityCompat.requestPermissions(Audio373152.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionCode);
              break;
            case -2:
              pendingPermissionCode = -1;
              pendingSoundType = -1;

              break;
            default:
              pendingPermissionCode = -1;
              pendingSoundType = -1;
            }

          }

        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingPermissionCode = -1;
            pendingSoundType = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(Audio373152.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else {
      switch (type)
      {
      case 1:
        setTrackAs(position, 1);
        break;
      case 2:
        setTrackAs(position, 2);
        break;
      case 3:
        setTrackAs(position, 4);
        break;
      default:
        break;
      }

      pendingPermissionCode = -1;
      pendingSoundType = -1;
    }
  }

  /**
   * Sound types 1, 2 and 4 map to their display names; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int sound)
  {
    int resId;
    switch (sound)
    {
    case 1:
      resId = R.string.ringtone;
      break;
    case 2:
      resId = R.string.notification_sound;
      break;
    case 4:
      resId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(sound)));
    }
    return getString(resId);
  }

  /**
   * statusText keeps the text even when the view is missing; it is saved for recreation and
   * compared with the no-track placeholder elsewhere.
   */
  private void setTrackTitle(String trackTitle)
  {
    statusText = trackTitle;

    if (trackTitleView == null)
    {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }

    if (trackTitleView != null)
    {
      trackTitleView.setText(trackTitle);
    }
  }

  private void setCurrentTimeText(String timeText)
  {
    if (currentTimeView == null)
    {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }

    if (currentTimeView != null)
    {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTimeText(String timeText)
  {
    if (totalTimeView == null)
    {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }

    if (totalTimeView != null)
    {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Shuffle and repeat preferences live in this private preference file.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * A missing key gives OFF; a stored name that is not a RepeatMode constant makes valueOf throw.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
    }
    return repeatMode;
  }

  /**
   * A missing key gives SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf
   * throw.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

      shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
    }
    return shuffleMode;
  }

  /**
   * The stored preference wins; the playlist's mode, then the service's, then SEQUENTIAL are used
   * only when no preference mode comes back.
   */
  private Playlist.ShuffleMode getEffectiveShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getEffectiveRepeatMode()
  {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getEffectiveShuffleMode());
    updateRepeatIndicator(getEffectiveRepeatMode());
  }

  /**
   * Writes the first fully visible row, using 0 when none is fully visible (-1), plus the
   * playlist's player state and current index, into this activity's own preferences with a
   * blocking commit.
   */
  private void saveListState()
  {
    if (layoutManager == null) {
      return;
    }
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1)
    {
      listIndex = 0;
    }

    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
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

  private void restoreListScroll()
  {
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
   * position.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
    {
      return;
    }

    if (recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio373152);

      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();

    // A pending auto-play or refresh plays only if the service is stopped, or paused on a
    // different playlist, so playback of this same list is never cut off; the flags are cleared
    // either way.
    if ((playlist != null) && (audioService != null))
    {
      if (pendingAutoPlayTrack >= 0)
      {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist)))
        {
          playTrackAt(pendingAutoPlayTrack);
        }

        pendingAutoPlayTrack = -1;
        refreshPending = false;
      }
      else if (refreshPending)
      {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSamePlaylist)))
        {
          playTrackAt(0);
        }

        refreshPending = false;
      }
    }
  }

  // Hands the freshly loaded playlist to the service, keeping its current track when it plays the same list
  private void mergeWithServicePlaylist(Playlist loaded)
  {
    // When the service has no playlist, the loaded one is handed over as it is.
    if ((audioService != null) && (loaded != null))
    {
      Playlist existingPlaylist = audioService.getPlaylist();
      if (existingPlaylist != null)
      {
        Playlist.logState();
        // If the service list already matches the local field, the index fix is skipped; if it is
        // a different list altogether, the method returns and the service keeps its own.
        if (!existingPlaylist.matches(playlist))
        {
          if (!existingPlaylist.isSameAs(loaded))
          {
            return;
          }

          // The service list's index is trusted only when its item equals the service's current
          // item; otherwise that item is looked up in the loaded list, first as an item and then
          // by URI.
          int currentIndex = existingPlaylist.getCurrentIndex();
          if ((currentIndex == -1) || (!AudioItem.areSame(existingPlaylist.getItem(currentIndex), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              currentIndex = loaded.indexOf(currentItem);
              if (currentIndex == -1)
              {
                currentIndex = loaded.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              currentIndex = -1;
            }
          }

          // An index of -1 or out of range leaves the loaded list's own index as it was.
          if (loaded.isValidIndex(currentIndex))
          {
            loaded.setCurrentIndex(currentIndex);
          }
        }

        // The loaded list takes over the service's playback state before the handover.
        loaded.playerState = audioService.getState();
      }

      audioService.setPlaylist(loaded);
      audioService.startPosition = 0;
    }
  }

  /**
   * Moves the local cursor and, if the adapter has an item at that row and the service exists,
   * hands the playlist to the service and asks it to play that index from the start.
   */
  private void playTrackAt(int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumePlayback(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.TRACK_INDEX", position);
      startService(playIntent);

      // Clearing the cached title view makes refreshPlaybackUi take the title from the service
      // again.
      trackTitleView = null;

      // When unbound, it binds with the same play intent and returns; the UI refresh then happens
      // in onServiceConnected.
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }

      refreshPlaybackUi();
    }
  }

  /**
   * The playlist goes to the manager through its static slot before the SAVE intent starts, since
   * the service reads it from there.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.action.SAVE", null, this, Audio373152_PlaylistManager.class);

    saveIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373152_playlist.json");

    Audio373152_PlaylistManager.setCurrentPlaylist(playlist);

    startService(saveIntent);
  }

  /**
   * Asks the manager to load "Audio373152_playlist.json" no older than maxAgeMillis; the answer
   * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.action.LOAD", null, this, Audio373152_PlaylistManager.class);

    loadIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373152_playlist.json");
    loadIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(loadIntent);
  }

  /**
   * Hands the manager an empty seed playlist with this screen's id and modes, plus the resource
   * array ids to expand, with saving afterwards turned on. The spinner stops on PLAYLIST_EXPANDED,
   * on an ERROR_EXPANDING status, or in onStop.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio373152_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio373152/playlist_9";

    expander.creationMode = Playlist.PlaylistCreationMode.AUTOMATIC;

    expander.shuffleMode = getEffectiveShuffleMode();
    expander.repeatMode = getEffectiveRepeatMode();

    expander.ownerClassName = getClass().getName();

    Audio373152_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio373152_track_files);

    expandIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio373152_track_titles);

    expandIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio373152_track_descriptions);

    expandIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio373152_track_types);

    expandIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.FILENAME", "Audio373152_playlist.json");

    expandIntent.putExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    startRefreshAnimation();
  }

  /**
   * Collapses the refresh action view and drops any animation that was waiting for the menu.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    startProgressWhenReady = false;
  }

  /**
   * With the menu item present, its action view is expanded now; otherwise startProgressWhenReady
   * asks onCreateOptionsMenu to do it.
   */
  private void startRefreshAnimation()
  {
    boolean startProgress = true;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

      startProgress = false;
    }

    startProgressWhenReady = startProgress;
  }

  private void startBlinking()
  {
    if (blinkTimer != null)
    {
      blinkTimer.start();
    }
  }

  /**
   * Stopping also forces the label visible, so it cannot stay hidden in the off phase of a blink.
   */
  private void stopBlinking()
  {
    if ((blinkTimer != null) && (currentTimeView != null))
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress()
  {
    if (seekBar == null)
    {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Redraws the controls from the service: they are live only while it plays this playlist, and
   * otherwise everything goes back to the idle state.
   */
  private void refreshPlaybackUi()
  {
    // The seek bar is looked up again on every call because onStop clears it.
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingCurrentPlaylist()))
      {
        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());

          // The title is taken from the service only when none is shown yet or the no-track
          // placeholder is showing, so error or status text is kept.
          if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
          {
            String trackName = audioService.getNowPlayingText();
            setTrackTitle(trackName);
          }

          int pos = audioService.getCurrentPosition();
          String timeText;
          // A position or duration of -1 shows "0:00".
          if (pos != -1)
          {
            seekBar.setProgress(pos);

            timeText = TimeFormatter.format(pos);
          }
          else
          {
            seekBar.setProgress(0);
            timeText = "0:00";
          }

          setCurrentTimeText(timeText);

          pos = audioService.getDuration();
          timeText = pos != -1 ? TimeFormatter.format(pos) : "0:00";

          setTotalTimeText(timeText);

          // Polling starts only while playing; progressUpdater then keeps itself going.
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }

        }
        else
        {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags count; the service is asked to seek only when it plays this
            // playlist, but the label follows the drag in either case.
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingCurrentPlaylist())
              {
                audioService.seekTo(progress);
              }

              String timeText = formatTime(progress);
              setCurrentTimeText(timeText);
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        // Idle state: seek bar disabled and zeroed, play shown, "0:00" labels, placeholder title,
        // no blinking, list redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);

        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Builds the "listening to" sentence: the title with album, artist and year in brackets when
   * present, then the URI for remote items. For example, title "Song", album "A", artist "B" and
   * no year give "Song (A, B)"; an item without a title uses its URI, and a null item leaves the
   * blank.
   */
  private String buildListeningText(AudioItem audioItem)
  {
    String title = "";

    if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
    {
      title = audioItem.title;
      String album = audioItem.album;
      String artist = audioItem.artist;
      String year = audioItem.year;

      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);

      if ((hasAlbum) || (hasArtist) || (hasYear))
      {
        title = new StringBuilder().append(title).append(" (").toString();
        if (hasAlbum)
        {
          title = title + album;
          if (hasArtist)
          {
            title = new StringBuilder().append(title).append(", ").append(artist).toString();
          }

          if (hasYear)
          {
            title = new StringBuilder().append(title).append(", ").append(year).toString();
          }
        }
        else if (hasArtist)
        {
          title = title + artist;

          if (hasYear)
          {
            title = new StringBuilder().append(title).append(", ").append(year).toString();
          }
        }
        else if (hasYear)
        {
          title = title + year;
        }

        title = new StringBuilder().append(title).append(")").toString();
      }

      if (audioItem.isRemote())
      {
        if (title.length() > 0)
        {
          title = new StringBuilder().append(title).append(" ").toString();
        }
        title = new StringBuilder().append(title).append(audioItem.uri).toString();
      }
    }
    else {
      String url;
      if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
      {
        url = audioItem.uri;

        title = url;
      }
    }

    return getString(R.string.listening_to, new Object[] { title });
  }

  /**
   * Checks mounted storage, a valid non-stream item and telephony for ringtones, then hands the
   * item, its folder and the sound type to SetRingtoneService; each failure shows a toast naming
   * the sound type.
   */
  private void setTrackAs(int position, int type)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(Audio373152.this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();

      return;
    }

    if (playlist != null)
    {
      AudioItem playlistItem = null;

      if (playlist.isValidIndex(position))
      {
        playlistItem = playlist.getItem(position);
      }

      if (playlistItem != null)
      {
        if (playlistItem.type.isLiveStream())
        {
          Toast.makeText(Audio373152.this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(type) }), Toast.LENGTH_LONG).show();
        }
        else if ((!hasTelephony()) && (type == 1))
        {
          Toast.makeText(Audio373152.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        }
        else
        {
          Intent setRingtoneIntent = new Intent(Audio373152.this, SetRingtoneService.class);

          setRingtoneIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_ITEM", playlistItem);

          setRingtoneIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

          setRingtoneIntent.putExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_TYPE", type);

          startService(setRingtoneIntent);
        }
      }
      else
      {
        Toast.makeText(Audio373152.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(Audio373152.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's, saves it and shows a toast only
   * when a message is given; the menu passes null.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }

    Playlist audioPlaylist = null;
    if (audioService != null)
    {
      audioPlaylist = audioService.getPlaylist();
    }
    if (audioPlaylist != null)
    {
      audioPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The service list is shuffled only when hasSameOrder says it is not already in the local
        // list's order, so a service that holds the local instance is not shuffled a second time.
        boolean shuffle = true;
        if (playlist != null)
        {
          shuffle = !audioPlaylist.hasSameOrder(playlist);
        }

        if (shuffle)
        {
          audioPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * SHUFFLE keeps the current icon and uses the primary tint; any other mode shows the shuffle
   * icon with the secondary tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

        shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        break;
      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

        shuffleIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * The service gets the mode through its setter and the local playlist through its field, then
   * the mode is saved under "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIndicator(repeatMode);

    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
    {
      showToast(message);
    }
  }

  /**
   * OFF uses the plain repeat icon with the secondary tint, ONE_TRACK the repeat-one icon with the
   * primary tint, and ALL_TRACKS the plain icon with the primary tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      switch (repeatMode)
      {
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

        repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

        // This later call replaces the filter set just above, so the primary tint is the one that
        // shows.
        repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        break;
      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

        repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * A single Toast is reused, so quick mode changes replace its text instead of queueing several
   * toasts.
   */
  private void showToast(String message)
  {
    if ((message == null) || (message.length() <= 0)) {
      return;
    }
    if (toast == null)
    {
      toast = Toast.makeText(Audio373152.this, "", Toast.LENGTH_SHORT);
    }

    if (toast != null)
    {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * The pause button shows only while the service plays and plays this playlist; otherwise play
   * shows, so exactly one of the two is visible.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    if ((isPlaying) && (isPlayingCurrentPlaylist()))
    {
      isPlaying = true;
    }
    else
    {
      isPlaying = false;
    }

    if (playButton == null)
    {
      playButton = ((ImageButton)findViewById(R.id.play));
    }

    if (playButton != null)
    {
      if (isPlaying)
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
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }

    if (pauseButton != null)
    {
      if (isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean cachedFileExists(String fileName)
  {
    // True only with a bound cache service, a non-empty file name and an existing file at the path
    // the service gives for it.
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getItemPath(fileName)).exists());
  }

  private boolean isDifferentFromLastHtml(String trackUrl)
  {
    // A null URI counts as not different, so it never leads to a network lookup.
    return (trackUrl != null) && (!trackUrl.equals(lastBadHtml));
  }

  /**
   * Fills the track-info fields for a live stream: without station info only the item title is
   * used; with it, the song title follows two line separators, and status, listener counts and
   * bitrate form the station text.
   */
  private void fillStreamTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String shoutcast;
    if ((info != null) && (info != ShoutcastInfo.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");

      if (info.getSongTitle().length() > 0)
      {
        trackInfoTitle = new StringBuilder().append(item.title).append(lineSeparator).append(lineSeparator).append(info.getSongTitle()).toString();
      }
      else
      {
        trackInfoTitle = item.title;
      }

      // A status of 0 shows offline and anything else shows online.
      String serverStatusText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

      String listenersText = getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) });

      String peakText = getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) });

      String maxText = getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) });

      String bitRateText = getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });

      shoutcast = new StringBuilder().append(serverStatusText).append(lineSeparator).append(listenersText).append(lineSeparator).append(peakText).append(lineSeparator).append(maxText).append(lineSeparator).append(bitRateText).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    // Artist, album and year are emptied so dialog 2 hides those sections for streams.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the lookup state at once, then on the handler swaps the progress dialog for a filled
   * info sheet scrolled to the top.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);

          fillStreamTrackInfo(item, info);

          trackInfoScrollY = 0;

          showingTrackInfo = true;

          showDialog(2);

          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * Its only call returns a fixed value, so a received broadcast leaves the screen unchanged.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCachingEnabled();
    }
  }

  // Reconciles the cache state of every playlist item with the files on disk and the player
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Has to be set before execute, because doInBackground reads it with no null check.
     */
    Audio373152 activity;

    /**
     * For each cached playlist item it matches the cache flags against the files on disk, starts
     * queued downloads when allowed, marks tracks that are not current as STOPPED, and gives the
     * current track the service's state. It returns whether anything changed, stopping early if
     * cancelled.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean dataChanged = false;

      if ((currentPlaylist != null) && (activity.audioCacheService != null))
      {
        boolean storageReady = NetworkState.isStorageAvailable();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();

        if (activity.audioService != null)
        {
          boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

          // When the service plays another list, an empty item stands in so no row counts as
          // current.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int trackCount = activity.playlist.size();
          dataChanged = false;
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);

              if (activity.audioCacheService.containsItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                // A flagged item whose file is gone, or whose storage is unavailable, loses the
                // flag; a DOWNLOADED item without the flag gets it when the file exists and falls
                // back to NONE otherwise.
                if (cacheItem.cached)
                {
                  boolean stillExists = (storageReady) && (activity.cachedFileExists(cacheItem.fileName));
                  if (!stillExists)
                  {
                    activity.audioCacheService.setItemFlag(uri, false);
                    dataChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean fileExists = (storageReady) && (activity.cachedFileExists(cacheItem.fileName));
                  if (fileExists)
                  {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  dataChanged = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                  {
                    activity.audioCacheService.downloadItem(audioItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
                {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  dataChanged = true;
                }
              }

              if ((isCurrentPlaylist) && (isCurrentItem))
              {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  // A stopped service leaves the current row's state untouched.
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }

                activity.audioCacheService.setItemStatus(uri, newState);
                dataChanged = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run; items whose flags already match the disk
          // are skipped by continue, so they don't count as changed.
          int trackCount = activity.playlist.size();
          dataChanged = false;
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (activity.audioCacheService.containsItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                if (cacheItem.cached)
                {
                  if ((storageReady) && (activity.cachedFileExists(cacheItem.fileName)))
                  {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if ((storageReady) && (activity.cachedFileExists(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                dataChanged = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.audioCacheService;
      }
      return dataChanged;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws the list only when something changed, the task was not cancelled and the list view
     * still exists.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean dataChanged = (Boolean)result;

      if ((isCancelled()) || (!dataChanged.booleanValue()) || (activity.recyclerView == null))
      {
        return;
      }

      RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Turns playback-service broadcasts into UI changes; every broadcast is ignored unless the
   * service plays this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist())
      {
        return;
      }

      if ("com.bravenix.campursari.mp3.populer.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.STATE");
        intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.PLAYER_TYPE", 0);

        // The state name is parsed with valueOf, so it has to be a PlaybackState constant name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state)
        {
        case Preparing:
          if (audioService != null)
          {
            String trackName = audioService.getNowPlayingText();
            setTrackTitle(trackName);
          }

          // While preparing, the pause button shows at once and the progress reads zero until
          // playback begins.
          updatePlayPauseButtons(true);
          stopBlinking();

          if (seekBar != null)
          {
            seekBar.setProgress(0);
          }

          setCurrentTimeText("0:00");
          break;
        case Playing:
          shouldRefreshPlaybackUi();
          refreshPlaybackUi();

          updatePlayPauseButtons(true);
          stopBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);

          startBlinking();
          break;
        case Stopped:
          resetProgress();

          updatePlayPauseButtons(false);
          stopBlinking();

          // On stop the title is blanked, unless it already shows the no-track placeholder.
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            setTrackTitle("");
          }
          break;
        default:
          break;
        }

        // Every state change redraws the list so the rows show the new state.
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
          int seekPosition = intent.getIntExtra("com.bravenix.campursari.mp3.populer.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);

          String timeText = formatTime(seekPosition);
          setCurrentTimeText(timeText);
          return;
        }
        isDebugEnabled();
      }
      else if ("com.bravenix.campursari.mp3.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        shouldShowNowPlayingText();

        String nowPlayingText = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.NOW_PLAYING_TEXT");

        // Empty now-playing text shows the placeholder; real text is blanked while the service is
        // stopped and a real title is on screen.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        {
          nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);
      }
      else if ("com.bravenix.campursari.mp3.populer.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.bravenix.campursari.mp3.populer.broadcast.ERROR".equals(action))
      {
        // Error text from the service replaces the title.
        String errorMessage = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Both result actions are matched, but neither changes the screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if ("com.bravenix.campursari.mp3.populer.SetRingtoneService.ERROR".equals(action));
    }
  }

  /**
   * Installs playlists that the manager loaded or expanded and reacts to its missing-file and
   * error reports.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Despite its name, this local is true when there is no service, or when the service has a
        // playlist that is not the same as the old local one; it is computed before the field is
        // replaced.
        boolean isPlayingCurrentPlaylist = (audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)));

        // The effective modes are read before the field is replaced and are then put onto the new
        // playlist.
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

        Playlist tempPlaylist = Audio373152_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null)
        {
          playlist = tempPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergeWithServicePlaylist(playlist);

          refreshPlaylistView();

          updateModeIndicators();

          // The installed playlist is written back to the manager's file right away.
          savePlaylist();

          // When the flag is false the service exists and its playlist was missing or the same as
          // the old one, so it is handed the new playlist.
          if (!isPlayingCurrentPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          shouldRefreshPlaybackUi();
          refreshPlaybackUi();
          isDebugEnabled();

          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            startBlinking();
          }

          isCachingEnabled();
        }
      }
      else if ("com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable saved file: the playlist is expanded from the resource arrays.
        expandPlaylist();
      }
      else if ("com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same flag as for a loaded playlist; no save follows, since the expand request asked the
        // manager to save afterwards.
        boolean isPlayingCurrentPlaylist = (audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

        Playlist tempPlaylist = Audio373152_PlaylistManager.getCurrentPlaylist();
        if (tempPlaylist != null)
        {
          playlist = tempPlaylist;

          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          mergeWithServicePlaylist(playlist);

          refreshPlaylistView();

          updateModeIndicators();

          if (!isPlayingCurrentPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          isCachingEnabled();
        }
        // The spinner stops even when the manager has no playlist to hand over.
        stopRefreshAnimation();
      }
      else if ("com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.bravenix.campursari.mp3.populer.Audio373152.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.bravenix.campursari.mp3.populer.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // The status extra is parsed with valueOf; only ERROR_EXPANDING has an effect, which is
          // stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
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
