/*
 * Runs each test twice, once for each screen class that screens() lists, and drives that screen as
 * a user would after opening it from the home screen under Robolectric. openScreen sets
 * AudioService's playlist to null and makes AsyncTask work run inline. It then registers a
 * receiver that records the screen's playlist-manager broadcasts by their short action name, and
 * opens the screen through ScreenTestHelper; closeScreen hands cleanup to the helper. Tests act
 * through the row, click, menu and contextMenu helpers, most of them followed by
 * helper.runServices(), and then check helper.audioService, the views, toasts, started intents and
 * the shared preferences. Track-info tests read the dialog that replaces the progress dialog and
 * close it with closeTrackInfo before they open the next one.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the player screens Audio373151 and Audio373152, as a user does them from the home screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio373151AndAudio373152Test {

	/**
	 * Each row is one run: the first value names the run and builds the broadcast prefix, and the
	 * second is the activity opened from the home screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Audio373151", Audio373151.class },
				{ "Audio373152", Audio373152.class },
		});
	}

	private final String name;
	private final Class<? extends Activity> screenClass;
	/**
	 * Prefix of the screen's playlist-manager actions; the receiver strips it so that
	 * managerBroadcasts holds short names such as PLAYLIST_LOADED.
	 */
	private final String manager;
	private ScreenTestHelper helper;
	private ActivityController<? extends Activity> controller;
	private Activity screen;
	/**
	 * Filled by managerReceiver in arrival order; tests check what it contains, and one test
	 * clears it before reopening the screen.
	 */
	private final List<String> managerBroadcasts = new ArrayList<>();
	private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// For name Audio373151, the action ending in
			// Audio373151.PlaylistManager.broadcast.PLAYLIST_EXPANDED is stored as
			// PLAYLIST_EXPANDED.
			managerBroadcasts.add(intent.getAction().substring(manager.length()));
		}
	};

	public Audio373151AndAudio373152Test(String name, Class<? extends Activity> screenClass) {
		this.name = name;
		this.screenClass = screenClass;
		// Must match the action strings the screen sends, or the filter built in openScreen
		// catches nothing.
		this.manager = "com.bravenix.campursari.mp3.populer." + name + ".PlaylistManager.broadcast.";
	}

	@Before
	public void openScreen() {
		// Sets the playlist AudioService holds to null, so each screen starts as on a first run
		// and has to expand or load its own.
		AudioService.setPlaylist(null);
		// AsyncTask background work then runs on the calling thread inside execute(); results it
		// posts still wait for the main looper, which is why tests call ScreenTestHelper.idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		helper = new ScreenTestHelper();
		// the bind AudioService made of the cache service is no start command
		IntentFilter filter = new IntentFilter(manager + "PLAYLIST_LOADED");
		filter.addAction(manager + "PLAYLIST_NOT_LOADED");
		filter.addAction(manager + "PLAYLIST_EXPANDED");
		// An intent that carries CATEGORY_DEFAULT matches only a filter that lists that category
		// too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(helper.app).registerReceiver(managerReceiver, filter);
		open();
	}

	/** The local broadcasts outlive a test: nothing of this one may still listen. */
	@After
	public void closeScreen() {
		helper.close();
	}

	private void open() {
		// The controller is kept so tests can pause, destroy or recreate the screen; after a
		// recreate, screen must be taken from it again.
		controller = helper.openFromHome(screenClass);
		screen = controller.get();
	}

	private View row(int index) {
		// getChildAt counts the rows laid out in the RecyclerView, so index refers to a visible
		// row; the playlist has three.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	/** The text of the TextView id in a row, the screen or a dialog. */
	private static String text(Object parent, int id) {
		// Anything that is neither a Dialog nor an Activity is cast to View, and any other type
		// throws ClassCastException.
		View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id)
				: parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		// An id that is not found gives a null view, and the test fails here with a
		// NullPointerException.
		return ((TextView) view).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// The click is followed by helper.runServices(), so the asserts after it see the state
		// once the work has run, as the refresh check in the first test shows.
		helper.runServices();
	}

	private void menu(int id) {
		// Selecting goes straight to the screen's own onOptionsItemSelected with the item from the
		// menu Robolectric kept.
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onOptionsItemSelected(menu.findItem(id));
		helper.runServices();
	}

	/** Long-presses a row and picks the context-menu item of that title. */
	private void contextMenu(int index, int titleRes) {
		row(index).performLongClick();
		// The long-press menu is the latest alert dialog, and its adapter lists the item titles.
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			// Titles are compared with the resource string; if none matches, nothing is picked and
			// the asserts that follow fail.
			if (menu.getAdapter().getItem(i).toString().equals(screen.getString(titleRes))) {
				menu.clickOnItem(i);
			}
		}
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void playlistIsExpandedOnFirstRunLoadedLaterAndRefreshed() {
		// On a first run nothing is saved, so the manager reports NOT_LOADED and then expands the
		// built-in list of three tracks.
		assertTrue(managerBroadcasts.contains("PLAYLIST_NOT_LOADED"));
		assertTrue(managerBroadcasts.contains("PLAYLIST_EXPANDED"));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals("Remote track", text(row(1), R.id.audio_row_title));

		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		// The refresh item's action view stays expanded while the refresh runs and collapses once
		// helper.runServices() lets it finish.
		assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
		helper.runServices();
		assertFalse(MenuItemCompat.isActionViewExpanded(refresh));

		// the playlist saved on leaving comes back, with its current track
		row(2).performClick();
		helper.runServices();
		// Destroying the screen leaves the playlist saved, with row 2 as its current track.
		controller.pause().stop().destroy();
		helper.runServices();
		// The playlist is cleared again so the reopened screen has to take it from what was saved,
		// which the PLAYLIST_LOADED broadcast confirms.
		AudioService.setPlaylist(null);
		managerBroadcasts.clear();
		open();
		assertTrue(managerBroadcasts.contains("PLAYLIST_LOADED"));
		assertFalse(managerBroadcasts.contains("PLAYLIST_NOT_LOADED"));
		// The current-track marker on row 2 shows that the saved current track came back with the
		// list.
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.audio_row_current).getVisibility());
	}

	@Test
	public void tappingARowPlaysItOnTheMusicControls() {
		row(0).performClick();
		helper.runServices();
		// The first row is a 60000 ms asset: the total shows 1:00, and the seek bar's maximum is
		// the duration in milliseconds.
		assertEquals(AudioService.PlaybackState.Playing, helper.audioService.getState());
		assertEquals("Tone", text(screen, R.id.track_title));
		assertEquals("1:00", text(screen, R.id.time_total));
		assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		// While a track plays, only pause is shown and play is GONE.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void musicControlsPlayPauseSkipSeekShuffleAndRepeat() {
		row(0).performClick();
		helper.runServices();
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, helper.audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, helper.audioService.getState());
		click(R.id.next);
		assertEquals("Remote track", text(screen, R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone", text(screen, R.id.track_title));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calls the seek bar's listener as a user drag (fromUser true) to 30000 ms; idle() runs
		// what that posted, and 30000 ms shows as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		ScreenTestHelper.idle();
		assertEquals(30000, helper.audioService.getCurrentPosition());
		assertEquals("0:30", text(screen, R.id.time_current));

		// Each toggle on the player bar reports its new mode in a toast.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), toast());
		// Repeat cycles: the first tap repeats the current song and the second moves to
		// ALL_TRACKS, and both modes are written to the shared preferences.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), toast());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, helper.audioService.getRepeatMode());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
	}

	private SharedPreferences prefs() {
		// Both screens keep their modes in this one preferences file, named after AudioActivity,
		// under PLAYLIST_MODE and REPEAT_MODE.
		return screen.getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", Activity.MODE_PRIVATE);
	}

	@Test
	public void menuStopsSharesGoesToCurrentTrackAndSetsModes() {
		row(0).performClick();
		helper.runServices();
		menu(R.id.share);
		Intent share = shadowOf(helper.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// For the asset the share text is only the title; for a remote track the URL is added, as
		// the long-press share later in this file shows.
		assertEquals("Listening to Tone", share.getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, helper.audioService.getState());
		menu(R.id.goto_current_track);
		// After stop there is no current track, so going to it only shows a toast.
		assertEquals(screen.getString(R.string.no_current_track), toast());

		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
		Menu menu = shadowOf(screen).getOptionsMenu();
		// onPrepareOptionsMenu sets the checked states from the current modes; it is called here
		// so the items reflect the two choices made above.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}

	/** Picks Track info on a row; the progress dialog shows until the lookup ends. */
	private Dialog trackInfo(int index) {
		contextMenu(index, R.string.audio_context_menu_track_info);
		// The progress dialog is the latest dialog until idle() delivers the lookup result and the
		// info dialog takes its place.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ScreenTestHelper.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * Taps OK; Robolectric prepares a managed dialog only when it creates it, so the next track
	 * info is shown in a new one.
	 */
	private void closeTrackInfo(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTestHelper.idle();
		screen.removeDialog(2);
	}

	@Test
	public void trackInfoOfAnAssetARemoteTrackAndALiveStream() throws Exception {
		// The remote track and the live stream are looked up on the local media server, at the
		// port 8000 used in the playlist URLs.
		helper.startMediaServer();
		Dialog dialog = trackInfo(0);
		assertEquals("Tone", text(dialog, R.id.title_text));
		assertEquals(ScreenTestHelper.ASSET_ARTIST, text(dialog, R.id.artist_text));
		assertEquals(ScreenTestHelper.ASSET_ALBUM, text(dialog, R.id.album_text));
		assertEquals(ScreenTestHelper.ASSET_YEAR, text(dialog, R.id.year_text));
		closeTrackInfo(dialog);
		dialog = trackInfo(1);
		assertEquals("Remote track", text(dialog, R.id.title_text));
		assertEquals("An audio file on the local server", text(dialog, R.id.description_text));
		// The remote track has no artist, so its artist row is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
		closeTrackInfo(dialog);
		dialog = trackInfo(2);
		// The live stream's title ends with the song reported by the server's status page.
		assertTrue(text(dialog, R.id.title_text).endsWith(ScreenTestHelper.LIVE_SONG));
		assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 12 of 9"));
	}

	@Test
	public void aLiveStreamWithoutStatusPageShowsTheItemAndIsNotAskedAgain() throws Exception {
		HttpServer failing = null;
		// Binding retries every 200 ms while a server from an earlier test still holds port 8000.
		while (failing == null) {
			try {
				failing = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
			} catch (BindException e) {
				Thread.sleep(200);
			}
		}
		failing.createContext("/", exchange -> {
			// Every path answers 404 with no body (length -1), so the stream's status-page lookup
			// fails.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		failing.start();
		try {
			Dialog dialog = trackInfo(2);
			// Without a status page, the dialog shows only the item's own title and hides the
			// status text.
			assertEquals("Live stream", text(dialog, R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			closeTrackInfo(dialog);
		} finally {
			// Stopped in finally, so the port is free for startMediaServer even when an assert
			// above fails.
			failing.stop(0);
		}
		helper.startMediaServer();
		// the stream is remembered as without status page: no second lookup
		contextMenu(2, R.string.audio_context_menu_track_info);
		// No progress check here: with the real server now running, the hidden status text shows
		// that the lookup was not made again.
		ScreenTestHelper.idle();
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void setAsRingtoneAsksForPermissionsAndRefusesALiveStreamAndShare() {
		AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// With WRITE_SETTINGS denied, the screen sends the user to the system's
		// manage-write-settings page before anything else.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Drops the intents started so far from the application's queue before the steps below are
		// checked.
		shadowOf(helper.app).clearNextStartedActivities();
		contextMenu(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTestHelper.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Coming back from settings with the op now allowed leads the screen to ask for storage
		// with request code 1.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(helper.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The test answers the permission request itself, with the same code and a grant.
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// The grant starts SetRingtoneService with a type extra and the item of the pressed row,
		// whose uri is the asset tone.wav.
		Intent set = shadowOf(helper.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(1, set.getIntExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_TYPE", 0));
		AudioItem item = set.getParcelableExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_ITEM");
		assertEquals("tone.wav", item.uri);

		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		// A live stream cannot become a sound: the screen refuses with a toast that names the
		// alarm sound.
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), toast());

		contextMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(helper.app).getNextStartedActivity();
		// The remote row's share text adds its URL, which contains the screen name.
		assertEquals("Listening to Remote track http://localhost:8000/" + name + "/track_2.mp3",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoAndListSurviveARotation() {
		row(1).performClick();
		helper.runServices();
		Dialog dialog = trackInfo(0);
		assertEquals(ScreenTestHelper.ASSET_ARTIST, text(dialog, R.id.artist_text));
		// recreate() runs a configuration change, and screen must be taken from the controller
		// again because the old activity is gone.
		controller.recreate();
		screen = controller.get();
		helper.runServices();
		dialog = ShadowDialog.getLatestDialog();
		// The managed track-info dialog is shown again in the new activity with the same artist,
		// and the playing track and its row marker are restored.
		assertTrue(dialog.isShowing());
		assertEquals(ScreenTestHelper.ASSET_ARTIST, text(dialog, R.id.artist_text));
		assertEquals("Remote track", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.audio_row_current).getVisibility());
	}
}
