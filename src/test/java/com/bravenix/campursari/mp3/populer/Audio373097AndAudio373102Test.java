/*
 * Runs the same user-level scenarios against two player screens, one parameter row per screen,
 * with a playlist of an asset, a remote track and a live stream. The constructor builds the remote
 * track's URL and the prefix of the screen's playlist broadcast actions from the screen name.
 * Before each test, setUp clears the playlists set through static setters and registers a local
 * receiver that records each playlist broadcast's bare action name. Tests open the screen through
 * the helper, press rows, buttons, options menu items and context menu entries, and call
 * helper.runServices before asserting so that queued service work has finished. The helper is
 * closed after each test.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio373097 and Audio373102 as the user drives them from the home screen; the playlist holds an
 * asset, a remote track and a live stream.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio373097AndAudio373102Test {

	/**
	 * Each row holds the display name, the screen class and the title that the track info dialog
	 * should show for the remote row.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				// Audio373097 keeps a remote track's own title, Audio373102 shows the file's title tag
				{ "Audio373097", Audio373097.class, "Remote track" },
				{ "Audio373102", Audio373102.class, "Remote Title" },
		});
	}

	private final String name;
	private final Class<? extends AndromoActivity> screenClass;
	private final String remoteTitle;
	private final String remote;
	/**
	 * Every playlist broadcast action this test listens for starts with this prefix, such as the
	 * prefix followed by "PLAYLIST_LOADED".
	 */
	private final String manager;
	private final ScreenTestHelper helper = new ScreenTestHelper();
	/**
	 * Kept in the order of arrival, because a test reads the last element to see the most recent
	 * broadcast.
	 */
	private final List<String> playlistBroadcasts = new ArrayList<>();
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The prefix can be cut by length only because the filter registers no action without
			// it, so the list holds "PLAYLIST_LOADED" rather than the full action.
			playlistBroadcasts.add(intent.getAction().substring(manager.length()));
		}
	};
	private ActivityController<? extends AndromoActivity> controller;
	private AndromoActivity screen;

	public Audio373097AndAudio373102Test(String name, Class<? extends AndromoActivity> screenClass, String remoteTitle) {
		this.name = name;
		this.screenClass = screenClass;
		this.remoteTitle = remoteTitle;
		this.remote = "http://localhost:8000/" + name + "/track_2.mp3";
		this.manager = "com.bravenix.campursari.mp3.populer." + name + ".PlaylistManager.broadcast.";
	}

	@Before
	public void setUp() {
		// Clears the playlists set through static setters so that each test starts from a first
		// run with nothing already in memory.
		AudioService.setPlaylist(null);
		// The two screens use different manager classes, and their setters have different names.
		if (screenClass == Audio373097.class) {
			Audio373097_PlaylistManager.setCurrentPlaylist(null);
		} else {
			Audio373102_PlaylistManager.setLoadedPlaylist(null);
		}
		// the helper's own bind of AudioCacheService (from AudioService.onCreate) is no start command
		IntentFilter filter = new IntentFilter();
		// Every category an intent carries must be in the filter for the intent to match, so the
		// default category is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED" }) {
			filter.addAction(manager + action);
		}
		// Registered before open() so the broadcasts sent while the screen is first created are
		// recorded.
		LocalBroadcastManager.getInstance(helper.app).registerReceiver(playlistReceiver, filter);
	}

	@After
	public void tearDown() {
		helper.close();
	}

	/**
	 * Keeps the controller so tests can later pause, destroy or recreate the same screen, and
	 * keeps the screen for view lookups.
	 */
	private void open() {
		controller = helper.openFromHome(screenClass);
		screen = controller.get();
	}

	/**
	 * Child index equals adapter position only while the rows are laid out from the top. All three
	 * rows are on screen here.
	 */
	private View row(int position) {
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
	}

	private AudioItem adapterItem(int position) {
		return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null for a field the dialog hid, so assertNull checks that a field was hidden, not
	 * that it was empty.
	 */
	private String dialogText(int id) {
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Long-presses a row and picks an entry of its context menu. */
	private void contextMenu(int position, int entry) {
		row(position).performLongClick();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String title = screen.getString(entry);
		// Clicks every entry whose text matches the string resource. If nothing matches, no entry
		// is clicked and the assertions that follow fail.
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getItemAtPosition(i).toString().equals(title)) {
				shadowOf(entries).performItemClick(i);
			}
		}
		helper.runServices();
	}

	/**
	 * Asks for the track info of a row and waits until its lookup has shown the info dialog.
	 * Android prepares a dialog on every showDialog, Robolectric only when it creates it: the info
	 * dialog (2 on both screens) is dropped first, as the stream and page lookups show it again
	 * without rebuilding it.
	 */
	private void trackInfo(int position) throws InterruptedException {
		screen.removeDialog(2);
		contextMenu(position, R.string.audio_context_menu_track_info);
		// Polls at most 500 times, 10 ms apart, which is about 5 seconds, while a lookup is still
		// pending. Each idle runs the main looper so that a posted result can reach the screen. If
		// the lookup never ends, the loop gives up and the dialog assertions fail.
		for (int i = 0; i < 500 && pendingItem() != null; i++) {
			Thread.sleep(10);
			ScreenTestHelper.idle();
		}
		ScreenTestHelper.idle();
	}

	private AudioItem pendingItem() {
		// The two screens name the field for the pending lookup differently.
		return screen instanceof Audio373097 ? ((Audio373097) screen).pendingTrackInfoItem : ((Audio373102) screen).pendingItem;
	}

	/**
	 * Holds the URI of a stream lookup that failed, as the failure test checks.
	 */
	private String lastBadHtml() {
		return screen instanceof Audio373097 ? ((Audio373097) screen).lastBadHtml : ((Audio373102) screen).lastBadHtml;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		helper.runServices();
	}

	private void menu(int id) {
		// The shadow calls the screen's options item handler directly; runServices then lets the
		// resulting service work finish.
		shadowOf(screen).clickMenuItem(id);
		helper.runServices();
	}

	private SharedPreferences modes() {
		// The preferences file where the screens store PLAYLIST_MODE and REPEAT_MODE.
		return screen.getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", 0);
	}

	@Test
	public void playlistIsExpandedOnFirstRunLoadedLaterAndRefreshedWithSpinner() {
		open();
		// A first run has no saved playlist, so the screen reports NOT_LOADED, expands the three
		// rows and writes the name-based JSON file.
		assertTrue(playlistBroadcasts.contains("PLAYLIST_NOT_LOADED"));
		assertFalse(playlistBroadcasts.contains("PLAYLIST_LOADED"));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
		assertEquals("Remote track", ((TextView) row(1).findViewById(R.id.audio_row_title)).getText().toString());
		assertTrue(screen.getFileStreamPath(name + "_playlist.json").exists());

		// Called without runServices so that the refresh action view can be seen still expanded
		// while the refresh is pending. runServices then ends the refresh, which collapses the
		// view, and PLAYLIST_EXPANDED is the last broadcast.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		helper.runServices();
		assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
		assertEquals("PLAYLIST_EXPANDED", playlistBroadcasts.get(playlistBroadcasts.size() - 1));

		// After a full teardown, the JSON file written by the first run exists, so the reopened
		// screen only reports LOADED.
		controller.pause().stop().destroy();
		helper.runServices();
		playlistBroadcasts.clear();
		open();
		assertTrue(playlistBroadcasts.contains("PLAYLIST_LOADED"));
		assertFalse(playlistBroadcasts.contains("PLAYLIST_NOT_LOADED") || playlistBroadcasts.contains("PLAYLIST_EXPANDED"));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
	}

	@Test
	public void tappingRowPlaysItAndPlayerBarControlsPlayback() {
		open();
		// Row 0 is the one-minute asset "Tone". Its length of 60000 ms gives the seek bar's
		// maximum and shows as 1:00.
		row(0).performClick();
		helper.runServices();
		assertEquals(AudioService.PlaybackState.Playing, helper.audioService.getState());
		assertEquals(helper.audioService.getNowPlayingText(), text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(60000, seekBar.getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		// fromUser is true, so the screen seeks the service. 30000 ms then shows as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		ScreenTestHelper.idle();
		assertEquals(30000, helper.audioService.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, helper.audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, helper.audioService.getState());

		// Next moves from row 0 to row 1, and prev moves back to row 0.
		click(R.id.next);
		assertEquals("Remote track", helper.audioService.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Tone", helper.audioService.getCurrentItem().title);

		// Stopping also resets the current time display to 0:00.
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, helper.audioService.getState());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatButtonsAndMenuItemsSetTheModes() {
		open();
		// Shuffle toggles on and off. Repeat cycles through one track, all tracks and off, one
		// step per click, and each step shows its toast.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, helper.audioService.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", modes().getString("REPEAT_MODE", null));

		// The menu items set a mode directly rather than cycling. No track has been played in this
		// test, so going to the current track only shows a toast.
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		menu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareMenuItemAndShareEntrySendTheTrack() {
		open();
		// Row 1 is the remote track, so the share text ends with its URL. Sharing row 0 from the
		// context menu gives only the asset's title.
		row(1).performClick();
		helper.runServices();
		menu(R.id.share);
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to " + helper.audioService.getNowPlayingText() + " " + remote,
				send.getStringExtra(Intent.EXTRA_TEXT));

		contextMenu(0, R.string.audio_context_menu_share);
		assertEquals("Listening to Tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTagsOfAssetAndOfRemoteThroughDocumentAndStatusOfLiveStream() throws Exception {
		// Tags are registered for the remote URL before the server starts. Only Audio373102 is
		// expected to show the tag title; Audio373097 keeps the row's own title, as the parameter
		// rows say.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Title");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
		helper.startMediaServer();
		open();
		trackInfo(0);
		// A progress dialog is shown while the lookup runs.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
		assertEquals("Tone", dialogText(R.id.title_text));
		assertEquals(ScreenTestHelper.ASSET_ARTIST, dialogText(R.id.artist_text));
		assertEquals(ScreenTestHelper.ASSET_ALBUM, dialogText(R.id.album_text));
		assertEquals(ScreenTestHelper.ASSET_YEAR, dialogText(R.id.year_text));
		assertEquals("A short tone packaged with the app", dialogText(R.id.description_text));

		trackInfo(1);
		assertEquals(remoteTitle, dialogText(R.id.title_text));
		assertEquals("Remote Artist", dialogText(R.id.artist_text));
		// No album tag is registered for the remote file, so the field is hidden.
		assertNull(dialogText(R.id.album_text));
		assertEquals("An audio file on the local server", dialogText(R.id.description_text));

		trackInfo(2);
		// For a live stream, the title joins the row's title and the current song with two line
		// separators. The status field starts with the online string and the listener line from
		// the server's status page.
		String separator = System.getProperty("line.separator");
		assertEquals("Live stream" + separator + separator + ScreenTestHelper.LIVE_SONG, dialogText(R.id.title_text));
		assertTrue(dialogText(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online) + separator + "Listeners: 12 of 9"));
		assertNull(dialogText(R.id.artist_text));
	}

	@Test
	public void trackInfoFailuresShowTheItemsOwnFields() throws Exception {
		open();
		// a stream whose server does not answer: the item is shown without status and remembered
		adapterItem(2).uri = "http://127.0.0.1:1/live";
		trackInfo(2);
		assertEquals("Live stream", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertEquals("http://127.0.0.1:1/live", lastBadHtml());

		// an asset that cannot be opened
		adapterItem(0).uri = "missing.wav";
		trackInfo(0);
		assertEquals("Tone", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.artist_text));
		assertEquals("A short tone packaged with the app", dialogText(R.id.description_text));

		// a remote file whose tags cannot be read
		adapterItem(1).uri = "http://127.0.0.1:1/track.mp3";
		trackInfo(1);
		assertEquals("Remote track", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.artist_text));
		assertEquals("An audio file on the local server", dialogText(R.id.description_text));
	}

	/** The write-settings grant, which Robolectric always gives. */
	@Implements(Settings.System.class)
	public static class WriteSettings {
		/**
		 * Read by canWrite below. Each test that installs this shadow sets it before the screen
		 * checks it.
		 */
		static boolean allowed;

		@Implementation
		protected static boolean canWrite(Context context) {
			return allowed;
		}
	}

	@Test
	@Config(shadows = WriteSettings.class)
	public void setAsRingtoneAsksForSettingsAndStorageThenStartsTheServiceButRefusesLiveStream() {
		// External storage is reported as mounted before the screen opens, ahead of the ringtone
		// flow.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open();
		// While canWrite is false, the ringtone entry first shows a request dialog. Its positive
		// button starts the write-settings screen for a result.
		WriteSettings.allowed = false;
		contextMenu(0, R.string.audio_context_menu_ringtone);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		((android.support.v7.app.AlertDialog) ask).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ScreenTestHelper.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

		WriteSettings.allowed = true;
		// With the grant now allowed, returning from settings moves the screen on to asking for
		// the storage permission.
		shadowOf(screen).receiveResult(settings, 0, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(helper.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A grant result of 0 is PERMISSION_GRANTED. The screen then starts SetRingtoneService
		// with ringtone type 1 and the row's item as extras.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		Intent set = shadowOf(helper.app).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(1, set.getIntExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals("Tone", ((AudioItem) set.getParcelableExtra("com.bravenix.campursari.mp3.populer.SetRingtoneService.AUDIO_ITEM")).title);

		// A live stream is refused with a toast. Null from getNextStartedService shows that no
		// service was started after the earlier one was taken.
		contextMenu(2, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(helper.app).getNextStartedService());
	}

	@Test
	public void trackInfoDialogAndListPositionSurviveRotation() throws Exception {
		open();
		trackInfo(0);
		// Recreating builds a new activity instance, so the screen field is fetched again. The
		// track info dialog is shown again with the same fields, and the list position 0 is found
		// in the activity's own preferences.
		controller.recreate();
		screen = controller.get();
		helper.runServices();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Tone", dialogText(R.id.title_text));
		assertEquals(ScreenTestHelper.ASSET_ARTIST, dialogText(R.id.artist_text));
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
		assertEquals(0, screen.getPreferences(0).getInt("listIndex", -1));
	}
}
