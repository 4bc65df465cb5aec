/*
 * Tests AudioService by handing it start-command intents under Robolectric. The shadowed media
 * players treat both URLs as 1000 ms tracks, and every state or error broadcast is recorded in
 * events, so each test compares the order of states. setUp builds a two-track playlist and makes
 * it the service's static playlist. It then registers a real AudioCacheService's binder for
 * binding and only after that creates the service. send delivers one intent and idles the main
 * looper so the broadcasts arrive, and finishTrack moves the clock past one track's length.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Neither URL is fetched here; the shadowed player recognises both by the media info that
	 * setUp registers for them.
	 */
	private static final String A = "http://localhost:8000/a.mp3";
	private static final String B = "http://localhost:8000/b.mp3";

	/**
	 * Holds one entry per broadcast in the order received: the state name, or "ERROR " plus the
	 * message. It is never cleared inside a test, so each assertion sees the whole history.
	 */
	private final List<String> events = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		// MediaInfo(1000, 0) gives a 1000 ms duration with no preparation delay, so preparing
		// finishes on the next looper idle.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		// A broadcast that carries categories only matches a filter that lists each of them, so
		// DEFAULT is added to avoid missing broadcasts tagged with it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				String state = intent.getStringExtra(AudioService.EXTRA_STATE);
				// A broadcast with no state extra is taken to be the error broadcast.
				events.add(state != null ? state : "ERROR " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			}
		}, filter);
		// The four arrays run in parallel (files, titles, descriptions, types), and index i of
		// each forms one track.
		playlist = new Playlist.PlaylistExpander("Test/playlist_1", "Test")
				.expand(new String[] {A, B}, new String[] {"First", "Second"}, new String[] {"", ""},
						new String[] {"remote", "remote"}).build();
		// The notification's content intent opens this class; playsPausesResumesAndSkips checks
		// that.
		playlist.ownerClassName = Audio373090.class.getName();
		// Installed as the service's static playlist before the service is created.
		AudioService.setPlaylist(playlist);
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// When the service binds AudioCacheService it receives this cache's binder, not a new
		// instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(context, AudioCacheService.class), cache.onBind(null));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Robolectric records the service's bind of AudioCacheService as a start
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A negative index leaves out the track-index extra, which the pause, next, previous and stop
	 * actions do.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, service, AudioService.class);
		if (index >= 0) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		}
		service.onStartCommand(intent, 0, 1);
		// Runs posted work, including LocalBroadcastManager's deliveries, so events is up to date
		// when send returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishTrack() {
		// 1100 ms is more than the 1000 ms duration, so exactly one completion fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playsPausesResumesAndSkips() {
		send(service.getPlayAction(), 0);
		assertEquals("[Preparing, Playing]", events.toString());
		assertEquals("First", service.getNowPlayingText());
		assertTrue(service.hasTrack());
		assertEquals(1000, service.getDuration());
		// getSavedIntent unwraps the notification's PendingIntent into the Intent it will start.
		Intent open = shadowOf(shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Audio373090.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		// The default passed is 0, so a result of -1 proves the extra was set.
		assertEquals(-1, open.getIntExtra("AutoPlayTrack", 0));

		send(service.getPauseAction(), -1);
		// Resuming after a pause adds only "Playing", with no "Preparing", so the paused track is
		// not prepared again.
		send(service.getPlayAction(), 0);
		assertEquals("[Preparing, Playing, Paused, Playing]", events.toString());

		send(service.getNextAction(), -1);
		assertEquals("Second", service.getNowPlayingText());
		send(service.getPreviousAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("First", service.getCurrentItem().title);

		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		// Starts on the last track (index 1), so the repeat modes below can be told apart.
		send(service.getPlayAction(), 1);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		finishTrack();
		// ONE_TRACK replays "Second" instead of moving on.
		assertEquals("Second", service.getCurrentItem().title);

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		// ALL_TRACKS wraps from the last track back to index 0.
		assertEquals("First", service.getCurrentItem().title);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		finishTrack();
		// With OFF, the first completion moves from "First" to "Second", and the second completion
		// runs off the end and stops.
		finishTrack();
		assertTrue(service.isStopped());
		assertEquals("Stopped", events.get(events.size() - 1));
	}

	@Test
	public void playForAnotherPlaylistLoadsItFirstThenPlaysTheTitledTrack() throws Exception {
		Playlist saved = new Playlist.PlaylistExpander("Audio373090/playlist_2", "Saved")
				.expand(new String[] {B, A}, new String[] {"Second", "First"}, new String[] {"", ""},
						new String[] {"remote", "remote"}).build();
		new Playlist.PlaylistLoader(saved).save(context(), "Audio373090_playlist.json");
		Intent load = Audio373090_PlaylistManager.createLoadIntent(context(), "Audio373090_playlist.json");
		Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
				.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio373090_PlaylistManager.getActionPrefix())
				.putExtra(AudioService.EXTRA_TITLE, "First")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context(), 1, load, 0));
		// No idle yet. The service fires the load PendingIntent, which Robolectric records as a
		// started service.
		service.onStartCommand(play, 0, 1);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Audio373090_PlaylistManager.ACTION_LOAD, started.getAction());
		// handleIntent runs the manager's handler directly on the test thread.
		Robolectric.buildIntentService(Audio373090_PlaylistManager.class, started).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(saved.id, AudioService.getPlaylist().id);
		assertEquals(1, AudioService.getPlaylist().getCurrentIndex());
		assertEquals("First", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatCannotBePreparedBroadcastsAnError() {
		// Makes the shadowed player throw this IOException when B is set as its data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("no such file"));
		send(service.getPlayAction(), 1);
		assertEquals("ERROR no such file", events.get(events.size() - 1));
		assertTrue(service.isStopped());
	}
}
