/*
 * The parameterised runner runs every test once per row of screens(), each with its own screen
 * class, asset folder and tag expectation. setUp clears the static playlist of AudioService,
 * registers a local receiver for that screen's PlaylistManager broadcasts and only then opens the
 * screen from home, so the broadcasts sent while it opens are recorded. The helpers drive the
 * screen as a user would: rows, row menus, dialogs, permission answers and services run through
 * ScreenTestHelper. The tests check the list, the player bar, the modes saved in preferences, the
 * track-info dialog and recreation.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio373090 and Audio373094 as the home screen opens them: the playlist, the player bar, the
 * options menu, the rows' menu (track info, set as sound, share) and a rotation.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio373090AndAudio373094Test {

	/**
	 * "{0}" puts the screen name into each test's title; the columns follow the constructor: name,
	 * screen class, asset folder, showsAssetTags.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Audio373090", Audio373090.class, "Audio373090/playlist_2", false },
				{ "Audio373094", Audio373094.class, "Audio373094/playlist_3", true },
		});
	}

	/**
	 * Must equal SetRingtoneService's prefix; the extras are read back as this string plus
	 * "RINGTONE_TYPE", "AUDIO_ITEM" and "AUDIO_FOLDER".
	 */
	private static final String RINGTONE_EXTRA = "com.bravenix.campursari.mp3.populer.SetRingtoneService.";
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	private final String name;
	private final Class<? extends Activity> screenClass;
	private final String playlistFolder;
	/** Whether the track info shows an asset's artist, album and year (Audio373090 clears them). */
	private final boolean showsAssetTags;
	/**
	 * Action prefix of this screen's PlaylistManager, built from the screen name in the
	 * constructor.
	 */
	private final String manager;
	private final ScreenTestHelper helper = new ScreenTestHelper();
	/**
	 * Filled in arrival order, so tests compare it as a whole, as in "[PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED]".
	 */
	private final List<String> managerBroadcasts = new ArrayList<>();
	private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only actions that start with manager, so cutting its length leaves
			// just the suffix, e.g. "...PlaylistManager.broadcast.PLAYLIST_LOADED" becomes
			// "PLAYLIST_LOADED".
			managerBroadcasts.add(intent.getAction().substring(manager.length()));
		}
	};
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	public Audio373090AndAudio373094Test(String name, Class<? extends Activity> screenClass, String playlistFolder, boolean showsAssetTags) {
		this.name = name;
		this.screenClass = screenClass;
		this.playlistFolder = playlistFolder;
		this.showsAssetTags = showsAssetTags;
		this.manager = "com.bravenix.campursari.mp3.populer." + name + ".PlaylistManager.broadcast.";
	}

	@Before
	public void setUp() throws Exception {
		// The playlist held by AudioService is static and would otherwise carry over from the
		// previous test.
		AudioService.setPlaylist(null);
		IntentFilter filter = new IntentFilter();
		// Without this category the filter would not match an intent that carries
		// CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
			filter.addAction(manager + name);
		}
		// Registered before open() so that the broadcasts the screen triggers while it opens are
		// caught.
		LocalBroadcastManager.getInstance(helper.app).registerReceiver(managerReceiver, filter);
		open();
	}

	@After
	public void tearDown() {
		helper.close();
	}

	private void open() {
		// The controller is kept so tests can later pause, stop, destroy or recreate the same
		// screen.
		controller = helper.openFromHome(screenClass);
		screen = controller.get();
	}

	/** Taps OK on the confirm dialog showing and returns its message. */
	private String confirm() {
		// The message is read after the click; the dialog's views remain readable once it is
		// dismissed.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTestHelper.idle();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private void allowWriteSettings(boolean allowed) {
		// The screen checks WRITE_SETTINGS through AppOps, so this mode for the app's uid and
		// package decides it; MODE_ERRORED denies.
		shadowOf((AppOpsManager) helper.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), helper.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Running the services lets a button's effect reach AudioService and come back to the
		// screen before the test asserts.
		helper.runServices();
	}

	/** Long-presses a row and picks the entry titled titleRes from its menu. */
	private void chooseFromRowMenu(int row, int titleRes) {
		// Robolectric shows the row's context menu as a platform AlertDialog whose list holds
		// MenuItems; the entry is matched by title, and if none matches nothing is clicked.
		list().getChildAt(row).performLongClick();
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter entries = menu.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(screen.getString(titleRes))) {
				shadowOf(menu).clickOnItem(i);
			}
		}
		ScreenTestHelper.idle();
	}

	/** Waits for the track-info lookup running off the main thread, then returns dialog 2. */
	private Dialog awaitTrackInfo() throws InterruptedException {
		// Polls at most 250 times 20 ms, about 5 s; the ProgressDialog shown meanwhile is a
		// platform AlertDialog, not the support one, so the loop keeps waiting past it.
		for (int i = 0; i < 250 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			Thread.sleep(20);
			ScreenTestHelper.idle();
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		return dialog;
	}

	/** Taps OK; Robolectric prepares a managed dialog only when it creates it, so it is removed too. */
	private void close(Dialog info) {
		((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ScreenTestHelper.idle();
		// Without removing dialog 2 the next showDialog(2) would reuse the dialog already built
		// and show the previous item.
		screen.removeDialog(2);
	}

	private static String field(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden field gives null, so assertNull checks that the dialog hid that tag.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private SharedPreferences modes() {
		// The preferences file where the screen saves PLAYLIST_MODE and REPEAT_MODE by enum name.
		return screen.getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void playlistIsExpandedOnFirstRunLoadedLaterAndRefreshedWithSpinner() {
		// On a first run nothing is saved yet, so the load reports PLAYLIST_NOT_LOADED and the
		// bundled playlist is then expanded into three rows.
		assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED]", managerBroadcasts.toString());
		assertEquals(3, list().getChildCount());
		assertEquals("Live stream", ((TextView) list().getChildAt(2).findViewById(R.id.audio_row_title)).getText().toString());

		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		// The refresh item shows its expanded action view until the services have run and the
		// third broadcast, PLAYLIST_EXPANDED, has arrived.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		helper.runServices();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("PLAYLIST_EXPANDED", managerBroadcasts.get(2));

		// Once the expanded playlist is saved, a fresh open only loads it and sends the single
		// PLAYLIST_LOADED.
		controller.pause().stop().destroy();
		helper.runServices();
		managerBroadcasts.clear();
		open();
		assertEquals("[PLAYLIST_LOADED]", managerBroadcasts.toString());
		assertEquals(3, list().getChildCount());
	}

	@Test
	public void tappingARowPlaysItOnTheMusicControls() {
		// Row 0 is "Tone"; its 60000 ms total formats as 60 s, 1 minute and 0 seconds, hence
		// "1:00".
		list().getChildAt(0).performClick();
		helper.runServices();

		assertEquals(AudioService.PlaybackState.Playing, helper.audioService.getState());
		assertEquals("Tone", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("1:00", text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(60000, seekBar.getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void playerBarPausesPlaysSkipsAndSeeks() {
		list().getChildAt(0).performClick();
		helper.runServices();

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, helper.audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, helper.audioService.getState());

		click(R.id.next);
		assertEquals("Remote track", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone", text(R.id.track_title));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Called with fromUser true, as a drag would, so the screen seeks to 30000 ms, formatted
		// as "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		ScreenTestHelper.idle();
		assertEquals(30000, helper.audioService.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatButtonsToggleIconToastAndSavedMode() {
		ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
		// The filter is compared before and after, so the test needs no knowledge of the exact
		// tint.
		Object sequentialTint = shuffle.getColorFilter();

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertFalse(sequentialTint.equals(shuffle.getColorFilter()));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

		// From the state the screen opens with, three taps go through repeat one, repeat all and
		// off, each with its own icon and toast.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", modes().getString("REPEAT_MODE", null));
	}

	@Test
	public void menuStopsSharesGoesToCurrentTrackAndSetsModes() {
		// Row 1 is the remote track; the share text joins its title and its URI under the screen's
		// folder on localhost:8000.
		list().getChildAt(1).performClick();
		helper.runServices();

		shadowOf(screen).clickMenuItem(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote track http://localhost:8000/" + name + "/track_2.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(screen).clickMenuItem(R.id.stop);
		helper.runServices();
		assertEquals(AudioService.PlaybackState.Stopped, helper.audioService.getState());

		// After stop there is no current track, so the menu item only shows a toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		// Called by hand so that the checked states reflect the modes just chosen.
		screen.onPrepareOptionsMenu(shadowOf(screen).getOptionsMenu());
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void trackInfoShowsAssetRemoteAndLiveStreamAndFallsBackWhenTheLookupFails() throws Exception {
		helper.startMediaServer();
		chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
		Dialog info = awaitTrackInfo();
		// Shown dialog 0 is the row menu and dialog 1 the progress shown during the lookup.
		assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
		assertEquals("Tone", field(info, R.id.title_text));
		if (showsAssetTags) {
			assertEquals(ScreenTestHelper.ASSET_ARTIST, field(info, R.id.artist_text));
			assertEquals(ScreenTestHelper.ASSET_ALBUM, field(info, R.id.album_text));
			assertEquals(ScreenTestHelper.ASSET_YEAR, field(info, R.id.year_text));
		} else {
			assertNull(field(info, R.id.artist_text));
		}
		assertEquals("A short tone packaged with the app", field(info, R.id.description_text));
		assertNull(field(info, R.id.shoutcast_text));
		close(info);

		chooseFromRowMenu(1, R.string.audio_context_menu_track_info);
		info = awaitTrackInfo();
		assertEquals("Remote track", field(info, R.id.title_text));
		assertNull(field(info, R.id.artist_text));
		close(info);

		chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
		info = awaitTrackInfo();
		String eol = System.getProperty("line.separator");
		// For a live stream the title is followed by a blank line and the song the stream plays,
		// joined with the system line separator.
		assertEquals("Live stream" + eol + eol + ScreenTestHelper.LIVE_SONG, field(info, R.id.title_text));
		assertEquals("Status: on air" + eol + "Listeners: 12 of 9" + eol + "Peak listeners: 40" + eol
				+ "Maximum listeners: 100" + eol + "Bit rate: 128 kbit/s", field(info, R.id.shoutcast_text));
		close(info);

		// an asset that cannot be opened shows the item alone
		PlaylistAdapter rows = (PlaylistAdapter) list().getAdapter();
		// Rewrites the row's item in place, so the next lookup opens an asset that does not exist.
		rows.getItem(0).uri = "missing.wav";
		chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
		info = awaitTrackInfo();
		assertEquals("Tone", field(info, R.id.title_text));
		assertNull(field(info, R.id.artist_text));
		close(info);

		// a stream whose server is down shows the item alone, and is not looked up again
		rows.getItem(2).uri = "http://127.0.0.1:9/live";
		// The rewritten stream URI points to a port where no server answers, so the status-page
		// request cannot succeed.
		chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
		info = awaitTrackInfo();
		assertEquals("Live stream", field(info, R.id.title_text));
		assertNull(field(info, R.id.shoutcast_text));
		close(info);
		chooseFromRowMenu(2, R.string.audio_context_menu_track_info);
		// After the failed lookup the stream is not looked up again: no task is running and the
		// dialog is shown at once.
		assertNull(screen instanceof Audio373090 ? ((Audio373090) screen).trackInfoTask : ((Audio373094) screen).trackInfoTask);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void setAsSoundAsksForStorageAndSettingsThenStartsSetRingtoneService() {
		// Mounted storage lets set-as-sound go on to the permission checks.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With a rationale due, the screen first shows the explanation dialog; confirm() taps OK
		// and the permission is then requested with code 2.
		shadowOf(helper.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
		chooseFromRowMenu(1, R.string.audio_context_menu_notification_sound);
		assertEquals(screen.getString(R.string.file_save_permission_request), confirm());
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(helper.app).grantPermissions(STORAGE);
		// Robolectric does not answer permission requests, so the grant is delivered by hand; the
		// service then starts with the three extras.
		screen.onRequestPermissionsResult(2, STORAGE, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent set = shadowOf(helper.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", 0));
		assertEquals("Remote track", ((AudioItem) set.getParcelableExtra(RINGTONE_EXTRA + "AUDIO_ITEM")).title);
		assertEquals(playlistFolder, set.getStringExtra(RINGTONE_EXTRA + "AUDIO_FOLDER"));

		// WRITE_SETTINGS denied makes the screen explain and open the system settings screen; the
		// service only starts once the result arrives with it allowed.
		allowWriteSettings(false);
		chooseFromRowMenu(0, R.string.audio_context_menu_ringtone);
		assertEquals(screen.getString(R.string.write_settings_permission_request), confirm());
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		set = shadowOf(helper.app).getNextStartedService();
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(RINGTONE_EXTRA + "RINGTONE_TYPE", 0));
		assertEquals("Tone", ((AudioItem) set.getParcelableExtra(RINGTONE_EXTRA + "AUDIO_ITEM")).title);

		// The live-stream row is refused with a toast and no service is started.
		chooseFromRowMenu(2, R.string.audio_context_menu_alarm_sound);
		assertNull(shadowOf(helper.app).getNextStartedService());
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareFromTheRowMenuSendsTheTrack() {
		chooseFromRowMenu(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Remote track http://localhost:8000/" + name + "/track_2.mp3", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	@Config(qualifiers = "h300dp")
	public void trackInfoDialogAndListPositionSurviveARotation() throws Exception {
		// The screen is only 300dp high, so scrolling to row 2 makes it the first fully visible
		// row, a position recreation must keep.
		chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
		awaitTrackInfo();
		list().scrollToPosition(2);
		ScreenTestHelper.idle();

		// After recreation the managed track-info dialog is shown again with the same item and the
		// list keeps its scroll position.
		controller.recreate();
		screen = controller.get();
		helper.runServices();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog && info.isShowing());
		assertEquals("Tone", field(info, R.id.title_text));
		assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void aRotationWhileTrackInfoLoadsKeepsTheScreen() {
		// The lookup never runs, so it is still pending when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
		// The executor never runs the lookup, so the screen is recreated while dialog 3, the
		// progress dialog, is still pending.
		chooseFromRowMenu(0, R.string.audio_context_menu_track_info);
		controller.recreate();
		screen = controller.get();
		// Android shows the saved progress dialog again before the playlist has loaded; Robolectric's
		// recreate leaves that to the test.
		screen.showDialog(3);
		helper.runServices();
		// The playlist still loads its three rows even though the lookup was left pending across
		// the recreation.
		assertEquals(3, list().getAdapter().getItemCount());
	}
}
