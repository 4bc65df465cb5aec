/*
 * Runs each test for both screen classes that screens() lists, with each screen opened through
 * ScreenTestHelper from the home screen under Robolectric. Each test builds its own screen with
 * open(), and only the playlist test registers a receiver first, through listen(), to record the
 * playlist-manager broadcasts in order. Rows are tapped or long-pressed through list() and
 * longPress(), the player bar is used through click(), and the options menu through the activity
 * shadow. The test then reads the views, toasts, started intents, preferences and
 * helper.audioService. Track-info dialogs are closed with close() so the next lookup gets a fresh
 * dialog, and tearDown leaves cleanup to the helper.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the Audio373155 and Audio614667 screens, each opened from the home screen: its
 * playlist, playback, the player bar, the options menu and the rows' long-press menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio373155AndAudio614667Test {

	/**
	 * Each pair is one run: the name builds the broadcast prefix and the expected share URL, and
	 * the class is the screen that is opened.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Audio373155", Audio373155.class },
				{ "Audio614667", Audio614667.class },
		});
	}

	private final String name;
	private final Class<? extends AndromoActivity> screenClass;
	/**
	 * Prefix of the screen's playlist-manager actions; listen() adds it to each filter action and
	 * strips it from each action it receives.
	 */
	private final String prefix;

	/**
	 * JUnit makes a new test instance for each test, so each test gets its own helper.
	 */
	private final ScreenTestHelper helper = new ScreenTestHelper();

	public Audio373155AndAudio614667Test(String name, Class<? extends AndromoActivity> screenClass) {
		this.name = name;
		this.screenClass = screenClass;
		this.prefix = "com.bravenix.campursari.mp3.populer." + name + ".PlaylistManager.broadcast.";
	}

	@Before
	public void setUp() {
		// a track-info lookup runs inside execute(); its result still waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		helper.close();
	}

	@Test
	public void playlistIsExpandedFirstLoadedLaterAndRefreshed() {
		// Listening starts before the screen opens, so broadcasts sent while it is created are
		// kept.
		List<String> broadcasts = listen("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED");
		ActivityController<? extends AndromoActivity> controller = open();
		assertEquals(3, list(controller.get()).getAdapter().getItemCount());
		// The order is exact: on a first run nothing is loaded, then the built-in list is expanded
		// and its status becomes SAVED.
		assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", broadcasts.toString());
		// readStatus is a static method on each screen's own manager class, so the right one is
		// chosen by the screen's type.
		assertEquals(PlaylistStatus.SAVED, controller.get() instanceof Audio373155
				? Audio373155_PlaylistManager.readStatus(controller.get()) : Audio614667_PlaylistManager.readStatus(controller.get()));

		// Destroying the first screen leaves the playlist saved, so the second open reports only
		// PLAYLIST_LOADED.
		controller.pause().stop().destroy();
		broadcasts.clear();
		AndromoActivity screen = open().get();
		assertEquals("[PLAYLIST_LOADED]", broadcasts.toString());
		assertEquals("Remote track", ((TextView) list(screen).getChildAt(1).findViewById(R.id.audio_row_title)).getText().toString());

		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// The refresh item's action view stays expanded until helper.runServices() lets the
		// refresh finish; the refresh then expands the list again, still with three rows.
		assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
		helper.runServices();
		assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
		assertEquals("[PLAYLIST_LOADED, PLAYLIST_EXPANDED]", broadcasts.toString());
		assertEquals(3, list(screen).getAdapter().getItemCount());
	}

	@Test
	public void tappingARowPlaysIt() {
		AndromoActivity screen = open().get();
		list(screen).getChildAt(0).performClick();
		helper.runServices();
		assertEquals(AudioService.PlaybackState.Playing, helper.audioService.getState());
		assertEquals("Tone", text(screen, R.id.track_title));
		assertEquals("1:00", text(screen, R.id.time_total));
		// A fresh track starts at 0:00 of 1:00, and the seek bar is enabled with its maximum at
		// the 60000 ms duration.
		assertEquals("0:00", text(screen, R.id.time_current));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(60000, seekBar.getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void playerBarControlsPlaybackAndModes() {
		AndromoActivity screen = open().get();
		list(screen).getChildAt(0).performClick();
		helper.runServices();
		click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, helper.audioService.getState());
		click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, helper.audioService.getState());
		click(screen, R.id.next);
		// next and prev are checked on the service's current item rather than on the title view.
		assertEquals("Remote track", helper.audioService.getCurrentItem().title);
		click(screen, R.id.prev);
		assertEquals("Tone", helper.audioService.getCurrentItem().title);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// A user drag to 30000 ms, delivered through the seek bar's listener; after idle(), the
		// service is at 30000 and the view shows 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		ScreenTestHelper.idle();
		assertEquals(30000, helper.audioService.getCurrentPosition());
		assertEquals("0:30", text(screen, R.id.time_current));

		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs(screen).getString("PLAYLIST_MODE", null));
		// One repeat tap from the default selects ONE_TRACK, and the toast, the preference, the
		// service and the repeat icon all agree.
		click(screen, R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals("ONE_TRACK", prefs(screen).getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, helper.audioService.getRepeatMode());
		ImageView repeat = screen.findViewById(R.id.indicator_repeat);
		// The icon is checked by the drawable resource it was created from.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void optionsMenuStopsSharesAndSetsModes() {
		AndromoActivity screen = open().get();
		list(screen).getChildAt(1).performClick();
		helper.runServices();

		// Row 1 is playing, so the share text is the listening_to string for its title, followed
		// by a space and its URL on the local server.
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, "Remote track") + " http://localhost:8000/" + name + "/track_2.mp3",
				share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs(screen).getString("PLAYLIST_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, helper.audioService.getRepeatMode());
		// Stop needs helper.runServices() before the service reports Stopped; the bar then shows
		// play and an empty title.
		shadowOf(screen).clickMenuItem(R.id.stop);
		helper.runServices();
		assertEquals(AudioService.PlaybackState.Stopped, helper.audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("", text(screen, R.id.track_title));
	}

	@Test
	public void trackInfoOfAnAssetARemoteItemAndALiveStream() throws Exception {
		// The remote item and the live stream's status are looked up on the local media server.
		helper.startMediaServer();
		AndromoActivity screen = open().get();

		longPress(screen, 0, R.string.audio_context_menu_track_info);
		// Right after the pick, a ProgressDialog is the latest dialog; idle() delivers the lookup,
		// and the info dialog replaces it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ScreenTestHelper.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Tone", text(info, R.id.title_text));
		assertEquals(ScreenTestHelper.ASSET_ARTIST, text(info, R.id.artist_text));
		assertEquals(ScreenTestHelper.ASSET_ALBUM, text(info, R.id.album_text));
		assertEquals(ScreenTestHelper.ASSET_YEAR, text(info, R.id.year_text));
		assertEquals("A short tone packaged with the app", text(info, R.id.description_text));
		close(screen, info);

		longPress(screen, 1, R.string.audio_context_menu_track_info);
		ScreenTestHelper.idle();
		info = ShadowDialog.getLatestDialog();
		assertEquals("Remote track", text(info, R.id.title_text));
		assertEquals("An audio file on the local server", text(info, R.id.description_text));
		close(screen, info);

		longPress(screen, 2, R.string.audio_context_menu_track_info);
		ScreenTestHelper.idle();
		info = ShadowDialog.getLatestDialog();
		String eol = System.getProperty("line.separator");
		// The live stream's title is its own name, a blank line made of two platform line
		// separators, and then the song the status page reports.
		assertEquals("Live stream" + eol + eol + ScreenTestHelper.LIVE_SONG, text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		// A stream has no artist, so that row is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void trackInfoOfAnUnreachableLiveStreamIsNotLookedUpAgain() throws IOException {
		AndromoActivity screen = open().get();
		String unreachable;
		// Port 0 asks for any free port; the socket closes at the end of the try, so nothing
		// listens at the URL built from it.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
		}
		((PlaylistAdapter) list(screen).getAdapter()).getItem(2).uri = unreachable;
		longPress(screen, 2, R.string.audio_context_menu_track_info);
		ScreenTestHelper.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Live stream", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		// The screen keeps the failed URL in lastBadHtml.
		assertEquals(unreachable, screen instanceof Audio373155 ? ((Audio373155) screen).lastBadHtml : ((Audio614667) screen).lastBadHtml);
		close(screen, info);

		longPress(screen, 2, R.string.audio_context_menu_track_info);
		// The second pick starts no lookup task because the URL is the failure already kept, yet
		// the dialog still shows the title.
		assertEquals(null, screen instanceof Audio373155 ? ((Audio373155) screen).pendingTask : ((Audio614667) screen).trackInfoTask);
		ScreenTestHelper.idle();
		assertEquals("Live stream", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void setAsSoundAsksForWriteSettingsAndStorageThenSetsIt() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) helper.app.getSystemService(Context.APP_OPS_SERVICE);
		// WRITE_SETTINGS is denied before the screen opens, so confirming the sound first sends
		// the user to the system's write-settings page.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), helper.app.getPackageName(), AppOpsManager.MODE_ERRORED);
		AndromoActivity screen = open().get();

		longPress(screen, 0, R.string.audio_context_menu_notification_sound);
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ScreenTestHelper.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), helper.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The result code is 0, the cancel code, yet the screen goes on to ask for storage: it
		// checks the op, which is now allowed, not the result.
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(helper.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The test answers with request code 2 and grant code 0; runServices lets the setting
		// finish so that a default notification sound is set.
		screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		helper.runServices();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

		// A live stream is refused as the alarm sound, with a toast.
		longPress(screen, 2, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareARow() {
		AndromoActivity screen = open().get();
		longPress(screen, 0, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// For the asset row, the share text is only the listening_to string with its title.
		assertEquals(screen.getString(R.string.listening_to, "Tone"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoAndListPositionSurviveARotation() {
		ActivityController<? extends AndromoActivity> controller = open();
		longPress(controller.get(), 0, R.string.audio_context_menu_track_info);
		ScreenTestHelper.idle();

		// After the configuration change, the dialog is shown again with the asset's artist, the
		// list keeps its three rows, and row index 0 is saved in the screen's preferences under
		// listIndex.
		controller.recreate();
		helper.runServices();
		AndromoActivity screen = controller.get();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(ScreenTestHelper.ASSET_ARTIST, text(info, R.id.artist_text));
		assertEquals(3, list(screen).getAdapter().getItemCount());
		assertEquals(0, screen.getPreferences(0).getInt("listIndex", -1));
	}

	/** Closes the track-info dialog with OK. */
	private static void close(AndromoActivity screen, Dialog info) {
		((android.support.v7.app.AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it; Android does on every show
		screen.removeDialog(2);
	}

	private List<String> listen(String... actions) {
		// Filled by the receiver in arrival order; tests compare its toString to check that order.
		final List<String> received = new ArrayList<String>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(prefix + action);
		}
		// An intent with CATEGORY_DEFAULT matches only a filter that lists that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(helper.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// For name Audio373155, the action ending in
				// Audio373155.PlaylistManager.broadcast.PLAYLIST_LOADED is stored as
				// PLAYLIST_LOADED.
				received.add(intent.getAction().substring(prefix.length()));
			}
		}, filter);
		return received;
	}

	private ActivityController<? extends AndromoActivity> open() {
		return helper.openFromHome(screenClass);
	}

	/** Long-presses a row and picks the item titled title from its menu. */
	private static void longPress(AndromoActivity screen, int row, int title) {
		list(screen).getChildAt(row).performLongClick();
		// The long-press menu is a framework AlertDialog, unlike the support-library confirm and
		// info dialogs.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Titles are compared with the resource string; if none matches, nothing is clicked.
			if (items.getItem(i).toString().equals(screen.getString(title))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
	}

	private void click(AndromoActivity screen, int id) {
		screen.findViewById(id).performClick();
		helper.runServices();
	}

	private static RecyclerView list(AndromoActivity screen) {
		// Rows are read with getChildAt, so a row index counts the laid-out rows out of the three.
		return screen.findViewById(R.id.recycler);
	}

	private static SharedPreferences prefs(Context context) {
		// Mode 0 is MODE_PRIVATE; both screens share this file, which is named after
		// AudioActivity.
		return context.getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", 0);
	}

	private static String text(AndromoActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
