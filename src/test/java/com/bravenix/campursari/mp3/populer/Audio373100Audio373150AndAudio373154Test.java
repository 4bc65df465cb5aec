/*
 * Runs the same user-level scenarios against three player screens, each opened from the home
 * screen through a helper created fresh for each test. setUp makes each AsyncTask run its
 * background work inside execute(), so a lookup's result is delivered only once the main looper is
 * idled. rowTitles measures and lays out the list so that its rows exist as child views, and the
 * helpers that tap or long-press a row call it first. trackInfo picks the context menu entry,
 * checks that the progress dialog is up, idles the looper and returns whichever dialog the lookup
 * ended with. tearDown closes the helper.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The player screens written anew, each opened from the home screen: its playlist,
 * playing a row, the music controls and the track info of a row.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio373100Audio373150AndAudio373154Test {

	/**
	 * Each row holds only the screen class. The class's string form becomes the test name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audio373100.class },
				{ Audio373150.class },
				{ Audio373154.class },
		});
	}

	private final Class<? extends Activity> screenClass;
	/**
	 * A new helper is created in setUp for each test.
	 */
	private ScreenTestHelper helper;
	private ActivityController<? extends Activity> controller;

	public Audio373100Audio373150AndAudio373154Test(Class<? extends Activity> screenClass) {
		this.screenClass = screenClass;
	}

	@Before
	public void setUp() {
		helper = new ScreenTestHelper();
		// a lookup's doInBackground runs inside execute(); its result waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		helper.close();
	}

	private Activity open() {
		controller = helper.openFromHome(screenClass);
		return controller.get();
	}

	private static List<String> rowTitles(Activity screen) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Until the list is measured and laid out, it may have no child views. A 480 by 800 layout
		// is enough room for all three rows.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
		}
		return titles;
	}

	private void tapRow(Activity screen, int row) {
		// Laid out first so that the row's child view exists before it is clicked.
		rowTitles(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performClick();
		helper.runServices();
	}

	private void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		helper.runServices();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void thePlaylistIsExpandedOnTheFirstRunSavedOnStopAndLoadedLater() {
		Activity screen = open();
		assertEquals(Arrays.asList("Tone", "Remote track", "Live stream"), rowTitles(screen));

		// a shuffled order is saved when the screen stops and is what the next start loads
		click(screen, R.id.indicator_shuffle);
		List<String> shuffled = rowTitles(screen);
		controller.pause().stop();
		helper.runServices();
		controller.destroy();
		assertEquals(shuffled, rowTitles(open()));
	}

	@Test
	public void tappingARowPlaysItWithStateTitleAndTimeOnTheControls() {
		Activity screen = open();
		tapRow(screen, 0);
		assertEquals(AudioService.PlaybackState.Playing, helper.audioService.getState());
		assertEquals("Tone", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("1:00", text(screen, R.id.time_total));

		// Advances the main looper's clock by two seconds while the track plays. The screen's
		// progress updates then show 0:02, and the seek bar is at about 2000 ms, which divides to
		// 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("0:02", text(screen, R.id.time_current));
		assertEquals(2, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);
	}

	@Test
	public void playPausePreviousNextAndSeekDriveTheService() {
		Activity screen = open();
		tapRow(screen, 0);
		click(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, helper.audioService.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, helper.audioService.getState());

		click(screen, R.id.next);
		assertEquals("Remote track", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Tone", text(screen, R.id.track_title));

		// the user moves the seek bar one step (a twentieth of the track)
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// A key step is a twentieth of the seek bar's maximum. For the 60000 ms track that is 3000
		// ms, so the position shows 0:03 after prev has returned to the start of Tone.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		helper.runServices();
		assertEquals(3, helper.audioService.getCurrentPosition() / 1000);
		assertEquals("0:03", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreToldAndKeptForEveryScreen() {
		Activity screen = open();
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// The two arrays line up by index with the three clicks that cycle the repeat mode.
		String[] repeatToasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		String[] repeatModes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
		for (int i = 0; i < repeatToasts.length; i++) {
			click(screen, R.id.indicator_repeat);
			assertEquals(repeatToasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(repeatModes[i], screen.getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", 0)
					.getString("REPEAT_MODE", null));
		}
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.bravenix.campursari.mp3.populer.AudioActivity", 0)
				.getString("PLAYLIST_MODE", null));
	}

	/** Long-presses the row and picks Track info in its context menu. */
	private static void pickTrackInfo(Activity screen, int row) {
		rowTitles(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		AlertDialog menu = (AlertDialog) shown.get(shown.size() - 1);
		// Checks that Track info is the first entry before clicking index 0.
		assertEquals("Track info", ((MenuItem) menu.getListView().getAdapter().getItem(0)).getTitle().toString());
		shadowOf(menu).clickOnItem(0);
	}

	/** Picks Track info of the row: dialog 3 shows, then the dialog the lookup ends with. */
	private static Dialog trackInfo(Activity screen, int row) {
		pickTrackInfo(screen, row);
		// The progress dialog is shown at once. Idling then lets the lookup's result replace it
		// with the info dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		ScreenTestHelper.idle();
		return ShadowDialog.getLatestDialog();
	}

	private static String dialogText(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetAndARemoteFile() {
		Activity screen = open();
		Dialog dialog = trackInfo(screen, 0);
		assertEquals("Tone", dialogText(dialog, R.id.title_text));
		assertEquals(ScreenTestHelper.ASSET_ARTIST, dialogText(dialog, R.id.artist_text));
		assertEquals(ScreenTestHelper.ASSET_YEAR, dialogText(dialog, R.id.year_text));
		dialog.dismiss();

		dialog = trackInfo(screen, 1);
		assertEquals("Remote track", dialogText(dialog, R.id.title_text));
		// No tags are registered for the remote URL in this test, so the artist field stays
		// hidden.
		assertEquals(null, dialogText(dialog, R.id.artist_text));
		assertEquals("An audio file on the local server", dialogText(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
		// The server is started before the screen opens, so the stream's status page can be
		// fetched.
		helper.startMediaServer();
		Dialog dialog = trackInfo(open(), 2);
		// This expects a literal "\n\n" between the row's title and the current song.
		assertEquals("Live stream\n\n" + ScreenTestHelper.LIVE_SONG, dialogText(dialog, R.id.title_text));
		assertTrue(dialogText(dialog, R.id.shoutcast_text).contains("Listeners: 12 of 9"));
	}

	@Test
	public void failedLookupsShowTheRowsOwnFieldsAndALostOneTheErrorToast() throws Exception {
		// a saved list with an asset that is gone and a stream whose server does not answer
		Playlist saved = new Playlist.PlaylistExpander("lost", "Lost").expand(
				new String[] { "gone.wav", "http://127.0.0.1:1/live" }, new String[] { "Gone", "Silent" },
				new String[] { "A lost tone", "" }, new String[] { "asset", "live" }).build();
		new Playlist.PlaylistLoader(saved).save(helper.app, screenClass.getSimpleName() + "_playlist.json");
		Activity screen = open();
		Dialog dialog = trackInfo(screen, 0);
		assertEquals("Gone", dialogText(dialog, R.id.title_text));
		assertEquals("A lost tone", dialogText(dialog, R.id.description_text));
		assertEquals(null, dialogText(dialog, R.id.artist_text));
		dialog.dismiss();
		dialog = trackInfo(screen, 1);
		assertEquals("Silent", dialogText(dialog, R.id.title_text));
		// The status field stays hidden when the stream does not answer.
		assertEquals(null, dialogText(dialog, R.id.shoutcast_text));

		// Android shows dialog 3 again after a rotation, when the lookup it stood for is gone
		// (Robolectric restores no managed dialog)
		screen.showDialog(3);
		// Idling lets the screen handle the dialog request with no lookup behind it, which ends in
		// the error toast instead of a dialog.
		ScreenTestHelper.idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}
}
