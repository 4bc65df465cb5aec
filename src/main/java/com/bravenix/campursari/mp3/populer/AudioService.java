/*
 * Keeps one static Playlist, shared with the PlaylistManagers' threads, and creates a fresh
 * MediaPlayer for each track. playCurrent chooses the data source (asset descriptor, cached copy
 * from the bound AudioCacheService, or the URL) and prepares asynchronously; onPrepared starts
 * playback, and onCompletion advances the playlist and plays the next track. Every state change
 * goes through setState, which mirrors it onto the playlist, moves the service into or out of the
 * foreground, and broadcasts it. A PLAY for a playlist the service doesn't hold sends its load
 * PendingIntent and waits on a one-shot receiver for the load to finish.
 */
package com.bravenix.campursari.mp3.populer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's player: plays the tracks of one playlist with a MediaPlayer, in the order, shuffle
 * and repeat modes of the playlist, and tells the screens what it does through local broadcasts.
 * Remote tracks that AudioCacheService has downloaded are played from their copy.
 * Screens bind it, and send it the actions below with startService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Moves Stopped to Preparing in playCurrent, Preparing to Playing in onPrepared, and Playing
	 * to Paused in pause; stop and player errors return it to Stopped.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PACKAGE_NAME = "com.bravenix.campursari.mp3.populer.";
	public static final String ACTION_START = PACKAGE_NAME + "audio.action.START";
	public static final String ACTION_PLAY = PACKAGE_NAME + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PACKAGE_NAME + "audio.action.PAUSE";
	public static final String ACTION_STOP = PACKAGE_NAME + "audio.action.STOP";
	public static final String ACTION_NEXT = PACKAGE_NAME + "audio.action.NEXT";
	public static final String ACTION_PREVIOUS = PACKAGE_NAME + "audio.action.PREVIOUS";

	/**
	 * broadcast() adds CATEGORY_DEFAULT to every one of these, so a receiver's IntentFilter must
	 * list that category to match.
	 */
	public static final String BROADCAST_STATE_CHANGED = PACKAGE_NAME + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PACKAGE_NAME + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PACKAGE_NAME + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME + "broadcast.ERROR";

	/**
	 * TRACK_INDEX, PLAYLIST_ID, PLAYLIST_MANAGER_PREFIX, TITLE and PLAYLIST_LOAD_INTENT are read
	 * from PLAY intents. STATE, PLAYER_TYPE, SEEK_POSITION, NOW_PLAYING_TEXT and ERROR_MESSAGE are
	 * put on outgoing broadcasts.
	 */
	public static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE_NAME + "extra.PLAYLIST_MANAGER_PREFIX";
	public static final String EXTRA_TITLE = PACKAGE_NAME + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_NAME + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PACKAGE_NAME + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PACKAGE_NAME + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_NAME + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + "extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The playlist being played. Static, as the PlaylistManagers hand playlists over from their
	 * worker threads without a bound service.
	 */
	private static Playlist playlist;
	/**
	 * Id of a playlist whose load a PLAY request started: the loaded playlist is adopted.
	 */
	private static String pendingPlaylistId;

	/**
	 * Position in milliseconds at which the next track that PLAY starts begins.
	 */
	public int startPosition;
	/**
	 * Whether the next PLAY of the paused current track resumes it instead of starting it anew.
	 */
	private boolean resumePlayback = true;

	/**
	 * A new player is made for every track; releasePlayer sets this back to null. Readers check
	 * hasTrack() before touching it.
	 */
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	/**
	 * True only when the track is read straight from its URL, with no asset and no cached copy.
	 */
	private boolean streaming;
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcastManager;
	private BroadcastReceiver playlistLoadedReceiver;
	/**
	 * The track index and title of the PLAY request that waits for a playlist load, read by the
	 * receiver in awaitPlaylist.
	 */
	private int pendingTrackIndex;
	private String pendingTitle;
	/**
	 * Null until the bind completes and after a disconnect; while it is null, remote tracks are
	 * streamed from their URL.
	 */
	private AudioCacheService cacheService;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * These static methods share the class lock with onPlaylistLoaded and replaceSamePlaylist, so
	 * swaps from worker threads don't interleave with reads.
	 */
	public static synchronized void setPlaylist(Playlist p) {
		playlist = p;
	}

	public static synchronized Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * A PlaylistManager loaded p: it replaces the service's playlist of the same id, or the one
	 * a PLAY request waits for.
	 */
	public static synchronized void onPlaylistLoaded(Playlist p) {
		// For example, with pendingPlaylistId "a" a loaded playlist whose id is "a" is adopted
		// even if another playlist is playing. The id is cleared only by the receiver in
		// awaitPlaylist.
		if (p != null && p.id != null && p.id.equals(pendingPlaylistId)) {
			playlist = p;
		} else {
			replaceSamePlaylist(p);
		}
	}

	/**
	 * A PlaylistManager expanded p: it replaces the service's playlist of the same id once it
	 * holds tracks.
	 */
	public static void onPlaylistExpanded(Playlist p) {
		replaceSamePlaylist(p);
	}

	private static synchronized void replaceSamePlaylist(Playlist p) {
		// An expansion or load with no tracks never replaces the held list. The replacement takes
		// over the old current item's position in the new list.
		if (p != null && p.size() > 0 && p.isSameAs(playlist)) {
			p.setCurrentIndex(p.indexOf(playlist.getCurrentItem()));
			playlist = p;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Remote tracks are played from the audio cache when it holds a copy.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent falls through every branch and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action) && getPlaylist() != null) {
			getPlaylist().next(Playlist.AdvanceReason.MANUAL);
			playCurrent();
		} else if (ACTION_PREVIOUS.equals(action) && getPlaylist() != null) {
			getPlaylist().previous();
			playCurrent();
		}
		// The system won't recreate the service after killing it, so there are no null-intent
		// restarts.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player and leaves the foreground before the cache binding and receiver go.
		stop();
		unbindService(cacheConnection);
		if (playlistLoadedReceiver != null) {
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		}
		super.onDestroy();
	}

	private void play(Intent intent) {
		Playlist p = getPlaylist();
		// Without a TRACK_INDEX extra the playlist's current index is used, or 0 when there is no
		// playlist.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, p != null ? p.getCurrentIndex() : 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (playlistId != null && loadIntent != null && (p == null || !playlistId.equals(p.id))) {
			// Download-then-play for a playlist the service doesn't hold: its file is loaded
			// first, and the track is played once its manager broadcasts PLAYLIST_LOADED.
			awaitPlaylist(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), index,
					intent.getStringExtra(EXTRA_TITLE));
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				broadcastError(e.toString());
			}
			return;
		}
		// No playlist or an out-of-range index makes PLAY a silent no-op.
		if (p == null || !p.isValidIndex(index)) {
			return;
		}
		// resumePlayback lasts for one PLAY: it is read, then reset to true.
		// setResumePlayback(false) followed by two PLAYs restarts the track once, and the second
		// PLAY may resume.
		boolean resume = resumePlayback;
		resumePlayback = true;
		// Resuming needs a paused player on the same index and the same track; anything else
		// prepares the track anew.
		if (resume && state == PlaybackState.Paused && index == p.getCurrentIndex()
				&& AudioItem.areSame(currentItem, p.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		p.setCurrentIndex(index);
		playCurrent();
	}

	private synchronized void awaitPlaylist(String playlistId, String managerPrefix, int index, String title) {
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		pendingTitle = title;
		// A newer request replaces the older waiting receiver, so only the latest one plays.
		if (playlistLoadedReceiver != null) {
			broadcastManager.unregisterReceiver(playlistLoadedReceiver);
		}
		playlistLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Unregistered first, so the receiver acts on at most one PLAYLIST_LOADED.
				broadcastManager.unregisterReceiver(this);
				playlistLoadedReceiver = null;
				Playlist p = getPlaylist();
				// If the held playlist isn't the awaited one, nothing plays and pendingPlaylistId
				// stays set.
				if (p == null || p.id == null || !p.id.equals(pendingPlaylistId)) {
					return;
				}
				pendingPlaylistId = null;
				int index = pendingTrackIndex;
				// A title match overrides the requested index. The loop doesn't stop at the first
				// match, so with the title at 2 and 5 the index becomes 5.
				for (int i = 0; pendingTitle != null && i < p.size(); i++) {
					if (pendingTitle.equals(p.getItem(i).title)) {
						index = i;
					}
				}
				if (p.isValidIndex(index)) {
					p.setCurrentIndex(index);
					playCurrent();
				}
			}
		};
		// For a manager prefix "p." the action is "p.broadcast.PLAYLIST_LOADED", and it must carry
		// CATEGORY_DEFAULT.
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
	}

	/**
	 * Prepares and plays the playlist's current track; stops when there is none.
	 */
	private void playCurrent() {
		Playlist p = getPlaylist();
		AudioItem item = p != null ? p.getCurrentItem() : null;
		// The previous player is released before anything else, so two players never play at once.
		releasePlayer();
		if (item == null) {
			stop();
			return;
		}
		currentItem = item;
		// Falls back to the URI when the title is null or empty.
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Folder "songs" with URI "a.mp3" gives "songs/a.mp3"; with an empty or null
				// folder the URI alone is used.
				String path = p.folder == null || p.folder.length() == 0 ? item.uri : p.folder + "/" + item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
				streaming = false;
			} else if (cacheService != null && cacheService.isCached(item.uri)) {
				player.setDataSource(cacheService.getItemPath(item.uri));
				streaming = false;
			} else {
				player.setDataSource(item.uri);
				streaming = true;
			}
			// Set before prepareAsync so the service is already in the foreground while it
			// prepares.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startPosition applies to one prepared track only and is reset to 0 after the seek.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Playlist p = getPlaylist();
		if (p == null) {
			stop();
			return;
		}
		// The playlist picks the next track from its modes. If it leaves no current item,
		// playCurrent stops.
		p.next(Playlist.AdvanceReason.COMPLETED);
		playCurrent();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AudioItem item = currentItem;
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastError("Unable to play " + (item != null ? item.title : "") + " (" + what + ", " + extra + ")");
		// Returning true tells MediaPlayer the error is handled, so onCompletion isn't called and
		// the playlist doesn't advance.
		return true;
	}

	private void pause() {
		// PAUSE is ignored unless playing, which includes while preparing.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// Avoids a second Stopped broadcast and foreground change when already stopped.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		Playlist p = getPlaylist();
		if (p != null) {
			// Mirrors the state onto the playlist so its screens can read it.
			p.playerState = newState;
		}
		// Preparing and Playing keep the foreground notification. Paused leaves the foreground but
		// keeps the notification; Stopped removes it.
		if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			stopForeground(newState == PlaybackState.Stopped);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		// Null becomes "", so getNowPlayingText never returns null.
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcast(intent);
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The media-playback notification: it opens the playlist's screen.
	 */
	private Notification buildNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true);
		Playlist p = getPlaylist();
		// Without an owner class name the notification opens nothing when tapped.
		if (p != null && p.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, p.ownerClassName);
			open.putExtra("fromNotification", true);
			open.putExtra("AutoPlayTrack", -1);
			// NEW_TASK is needed to start an activity from a service; SINGLE_TOP reuses the screen
			// if it is on top.
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
		}
		return builder.build();
	}

	/**
	 * Affects only the next PLAY; see play().
	 */
	public void setResumePlayback(boolean resume) {
		resumePlayback = resume;
	}

	/**
	 * @return the state, never null
	 */
	public PlaybackState getState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * @return true when a track is prepared: playing or paused
	 */
	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * @return true when the track comes from a URL, not from an asset or a file
	 */
	public boolean isStreaming() {
		// The flag outlives playback, so it is combined with the state: false once stopped.
		return streaming && state != PlaybackState.Stopped;
	}

	/**
	 * @return the position in milliseconds, -1 without a prepared track
	 */
	public int getCurrentPosition() {
		// While preparing or stopped this returns -1 without touching the player.
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/**
	 * @return the duration in milliseconds, -1 when unknown
	 */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		// Ignored while preparing or stopped; a seek is broadcast only when applied.
		if (hasTrack()) {
			player.seekTo(millis);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, millis);
			broadcast(intent);
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		Playlist p = getPlaylist();
		// Without a playlist these report SEQUENTIAL and OFF, and setRepeatMode does nothing.
		return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		Playlist p = getPlaylist();
		return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		Playlist p = getPlaylist();
		if (p != null) {
			p.repeatMode = mode;
		}
	}
}
