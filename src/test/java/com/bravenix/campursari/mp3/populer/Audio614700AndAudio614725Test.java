/*
 * Drives two list screens from the home screen and records the playlist manager's local
 * broadcasts. Each broadcast is kept as the text after the last dot of its action, so the sequence
 * compares as a list such as "[PLAYLIST_LOADED, PLAYLIST_SAVED]". setUp clears AudioService's
 * static playlist, builds the helper, registers the receiver for the row's four actions and opens
 * the screen, so every test starts on an open activity. The tests cover the first-run expansion
 * and later load, refresh, playback controls and menu, track info, a failed stream lookup, the
 * alarm sound flow, sharing and a recreate.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio614700 and Audio614725 as a user drives each from the home screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio614700AndAudio614725Test {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// The second screen's actions are built as prefix + "broadcast." + name, while the first
		// screen exposes constants. Both sets end in the same four suffixes, so one expected list
		// fits both rows.
		String prefix = Audio614725_PlaylistManager.getActionPrefix() + "broadcast.";
		return Arrays.asList(new Object[][] {
				{ "Audio614700", Audio614700.class, new String[] { Audio614700_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
						Audio614700_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
						Audio614700_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
						Audio614700_PlaylistManager.BROADCAST_PLAYLIST_SAVED } },
				{ "Audio614725", Audio614725.class, new String[] { prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
						prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED" } },
		});
	}

	/**
	 * name is used in the expected URLs, which carry the screen's name as a path segment.
	 */
	private final String name;
	private final Class<? extends Activity> screenClass;
	private final String[] managerActions;
	private ScreenTestHelper screen;
	private final List<String> managerBroadcasts = new ArrayList<String>();
	private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For example, an action ending ".broadcast.PLAYLIST_SAVED" is recorded as
			// "PLAYLIST_SAVED".
			managerBroadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
	};
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public Audio614700AndAudio614725Test(String name, Class<? extends Activity> screenClass, String[] managerActions) {
		this.name = name;
		this.screenClass = screenClass;
		this.managerActions = managerActions;
	}

	@Before
	public void setUp() throws Exception {
		// The playlist is static on AudioService, so clearing it stops one test's playlist from
		// reaching the next.
		AudioService.setPlaylist(null);
		screen = new ScreenTestHelper();
		IntentFilter filter = new IntentFilter();
		// A filter must contain every category an intent carries, so adding DEFAULT lets
		// broadcasts that carry that category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : managerActions) {
			filter.addAction(action);
		}
		// The receiver is registered before open so that the broadcasts from the first run are
		// captured.
		LocalBroadcastManager.getInstance(screen.app).registerReceiver(managerReceiver, filter);
		open();
	}

	@After
	public void tearDown() {
		screen.close();
	}

	private void open() {
		controller = screen.openFromHome(screenClass);
		activity = controller.get();
	}

	private RecyclerView list() {
		return activity.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		screen.runServices();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		screen.runServices();
	}

	/**
	 * Both screens store their shuffle and repeat modes under this one preferences name, as enum
	 * names.
	 */
	private SharedPreferences modes() {
		return activity.getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Long-presses a row and picks the context menu item titled titleRes. */
	private void longPress(int row, int titleRes) {
		// getChildAt counts laid-out children, which matches the row position only while the list
		// is scrolled to the top.
		list().getChildAt(row).performLongClick();
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Items are matched by title rather than index, so the menu's order does not matter.
			// If no item matches, an AssertionError is thrown.
			if (((MenuItem) items.getItem(i)).getTitle().equals(activity.getString(titleRes))) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no menu item " + activity.getString(titleRes));
	}

	/** Waits for the lookup the progress dialog started, then returns the track-info dialog. */
	private Dialog trackInfo(int row) throws InterruptedException {
		longPress(row, R.string.audio_context_menu_track_info);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Polls at most 500 times at 10 ms each, about 5 s, while a progress dialog is still
		// showing. Each round idles the main looper so the lookup's result can replace it.
		for (int i = 0; i < 500 && dialog instanceof ProgressDialog && dialog.isShowing(); i++) {
			Thread.sleep(10);
			ScreenTestHelper.idle();
			dialog = ShadowDialog.getLatestDialog();
		}
		assertTrue(dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing());
		return dialog;
	}

	private static String field(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden field reads as null here, so an absent field is checked with assertEquals(null,
		// ...).
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void thePlaylistIsExpandedOnTheFirstRunLoadedLaterAndRefreshed() {
		// First run: no saved playlist, so it is expanded and then saved.
		assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
		assertEquals(3, list().getAdapter().getItemCount());

		// The full teardown saves the playlist, and runServices lets that save finish before the
		// screen reopens.
		controller.pause().stop().destroy();
		screen.runServices();
		managerBroadcasts.clear();
		open();
		// The second open loads the saved playlist instead of expanding it, and then saves once
		// more.
		assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", managerBroadcasts.toString());
		assertEquals(3, list().getAdapter().getItemCount());

		managerBroadcasts.clear();
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		// The refresh item's action view stays expanded until the expansion run by the services
		// finishes, and then it collapses.
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		screen.runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
		assertEquals(3, list().getAdapter().getItemCount());
	}

	@Test
	public void tappingARowPlaysItOnTheMusicControls() {
		list().getChildAt(1).performClick();
		screen.runServices();
		assertEquals(AudioService.PlaybackState.Playing, screen.audioService.getState());
		assertEquals("Remote track", text(R.id.track_title));
		// A 60000 ms track shows "1:00", and the seek bar's maximum is that same duration in
		// milliseconds.
		assertEquals("1:00", text(R.id.time_total));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(60000, seekBar.getMax());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void theControlsPlayPauseSkipSeekShuffleAndRepeat() {
		list().getChildAt(0).performClick();
		screen.runServices();
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, screen.audioService.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, screen.audioService.getState());
		click(R.id.next);
		assertEquals("Remote track", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone", text(R.id.track_title));

		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		ScreenTestHelper.idle();
		// An exact 30000 is expected here, right after the seek and idle.
		assertEquals(30000, screen.audioService.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audioService.getRepeatMode());
		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		// The repeat indicator's drawable is switched to the repeat-one icon.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theMenuStopsSharesAndSetsTheModes() {
		list().getChildAt(0).performClick();
		screen.runServices();
		menu(R.id.share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is "Listening to " followed by the current title.
		assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, screen.audioService.getState());
		// Stopping clears the title, so the next menu action finds no current track and shows a
		// toast.
		assertEquals("", text(R.id.track_title));
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoShowsTheStreamStatusOrTheTags() throws Exception {
		screen.startMediaServer();
		// the live stream first: Robolectric prepares a managed dialog only when it creates it
		Dialog dialog = trackInfo(2);
		// A stream's title line is the stream name, a blank line, then the song reported by the
		// server.
		assertEquals("Live stream\n\n" + ScreenTestHelper.LIVE_SONG, field(dialog, R.id.title_text));
		// The stream status text includes the bitrate string formatted with 128.
		assertTrue(field(dialog, R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
		dialog.dismiss();

		dialog = trackInfo(0);
		assertEquals("Tone", field(dialog, R.id.title_text));
		assertEquals(ScreenTestHelper.ASSET_ARTIST, field(dialog, R.id.artist_text));
		assertEquals(ScreenTestHelper.ASSET_ALBUM, field(dialog, R.id.album_text));
		assertEquals(ScreenTestHelper.ASSET_YEAR, field(dialog, R.id.year_text));
		assertEquals(null, field(dialog, R.id.shoutcast_text));
		assertEquals("A short tone packaged with the app", field(dialog, R.id.description_text));
		dialog.dismiss();

		dialog = trackInfo(1);
		assertEquals("Remote track", field(dialog, R.id.title_text));
		assertEquals(null, field(dialog, R.id.artist_text));
	}

	@Test
	public void aFailedStreamLookupShowsTheTitleAndIsNotRetried() throws Exception {
		// The stream row points at localhost port 8000, so the server must bind exactly that port.
		// getAddress stays null until the bind succeeds. A BindException is retried every 200 ms,
		// up to 100 tries.
		HttpServer server = HttpServer.create();
		for (int tries = 0; server.getAddress() == null; tries++) {
			try {
				server.bind(new InetSocketAddress("localhost", 8000), 0);
			} catch (BindException e) {
				assertTrue(tries < 100);
				Thread.sleep(200);
			}
		}
		// Every path answers 404 with no body, and the length of -1 sends no body.
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		Dialog dialog;
		// The server is stopped in finally so the port is freed even when trackInfo fails its
		// assertion.
		try {
			dialog = trackInfo(2);
		} finally {
			server.stop(0);
		}
		// With the lookup failed, the title is only the stream name and the status field is
		// hidden.
		assertEquals("Live stream", field(dialog, R.id.title_text));
		assertEquals(null, field(dialog, R.id.shoutcast_text));
		dialog.dismiss();
		// The two classes keep the failed address in differently named fields, so the check picks
		// one by class.
		boolean first = activity instanceof Audio614700;
		assertEquals("http://localhost:8000/" + name + "/live",
				first ? ((Audio614700) activity).lastFailedUrl : ((Audio614725) activity).lastBadHtml);

		// After a failure, asking again starts no lookup task, and the plain info dialog shows
		// after one idle.
		longPress(2, R.string.audio_context_menu_track_info);
		assertEquals(null, first ? ((Audio614700) activity).trackInfoTask : ((Audio614725) activity).trackInfoTask);
		ScreenTestHelper.idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The system settings' "modify system settings" switch of the app. */
	private void writeSettings(int mode) {
		// Sets the app's WRITE_SETTINGS app-op, which is what the system's "modify system
		// settings" switch controls.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
	}

	@Test
	public void aTrackBecomesTheAlarmSoundOnceSettingsAndStorageAreGranted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With the op errored, confirming must send the user to the settings screen instead of
		// setting the sound.
		writeSettings(AppOpsManager.MODE_ERRORED);
		longPress(0, R.string.audio_context_menu_alarm_sound);
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTestHelper.idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The op is flipped to allowed before the result arrives, so the screen moves on to the
		// storage permission request.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requested[0]);
		shadowOf(screen.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission result is delivered by hand with the request code the screen used, since
		// nothing answers the request on its own.
		activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, requested,
				new int[] { PackageManager.PERMISSION_GRANTED });
		screen.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

		// Row 2 is the live stream, which is refused with a toast naming the alarm sound.
		longPress(2, R.string.audio_context_menu_alarm_sound);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRowIsShared() {
		longPress(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// For a remote row, the shared text adds the track's URL after the title.
		assertEquals("Listening to Remote track http://localhost:8000/" + name + "/track_2.mp3",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theTrackInfoDialogAndTheListSurviveARotation() throws Exception {
		trackInfo(0);
		// recreate builds a new activity instance, so activity is read again before any view
		// lookup.
		controller.recreate();
		activity = controller.get();
		screen.runServices();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone", field(dialog, R.id.title_text));
		assertEquals(ScreenTestHelper.ASSET_ARTIST, field(dialog, R.id.artist_text));
		assertEquals(3, list().getAdapter().getItemCount());
		// The list position is saved in the activity's own preferences. The default of -1 makes a
		// missing value fail the check.
		assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));
	}
}
