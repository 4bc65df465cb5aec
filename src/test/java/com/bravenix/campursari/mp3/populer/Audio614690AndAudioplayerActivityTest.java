/*
 * Runs one set of playlist and playback checks against two activity classes, each opened through
 * ScreenTestHelper.openFromHome. Each test gets a fresh helper in setUp and closes it in tearDown.
 * After every user action the helper's runServices or idle drains queued service and looper work,
 * so the assertions see the settled state. Each parameter row gives a playlist id for writing a
 * saved playlist and a manager name. Both the playlist file name and the manager's
 * SharedPreferences name are built from that manager name.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;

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
 * The two screens the first commit lacked, Audio614690 and AudioplayerActivity, each opened from
 * the home screen: its playlist, a tap that plays, the music controls and the track info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio614690AndAudioplayerActivityTest {

	/**
	 * The name pattern labels each parameterized run with the first column of its row.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each row holds the display name, the activity class, the playlist id used by
		// PlaylistExpander and the manager name.
		return Arrays.asList(new Object[][] {
				{ "Audio614690", Audio614690.class, "Audio614690/playlist_13", "Audio614690" },
				{ "AudioplayerActivity", AudioplayerActivity.class, "Audioplayer_1604641081_e15424e41e/playlist_1",
						"Audioplayer_1604641081_e15424e41e" },
		});
	}

	private final Class<? extends Activity> screen;
	private final String playlistId;
	private final String managerName;
	/**
	 * This is derived from managerName, so "Audio614690" gives "Audio614690_playlist.json", the
	 * file that the save and load checks read and write.
	 */
	private final String playlistFile;
	private ScreenTestHelper h;
	private ActivityController<? extends Activity> controller;

	/**
	 * The name argument only feeds the runner's label and is not kept.
	 */
	public Audio614690AndAudioplayerActivityTest(String name, Class<? extends Activity> screen, String playlistId, String managerName) {
		this.screen = screen;
		this.playlistId = playlistId;
		this.managerName = managerName;
		this.playlistFile = managerName + "_playlist.json";
	}

	@Before
	public void setUp() {
		h = new ScreenTestHelper();
	}

	@After
	public void tearDown() {
		h.close();
	}

	private Activity open() {
		// Each open replaces the controller, so the helpers below always read views from the
		// newest activity instance.
		controller = h.openFromHome(screen);
		return controller.get();
	}

	/**
	 * Reads STATUS from the manager's private preferences, named from the package, managerName and
	 * ".PlaylistManager". It returns null when nothing has been written.
	 */
	private String managerStatus() {
		return h.app.getSharedPreferences("com.bravenix.campursari.mp3.populer." + managerName + ".PlaylistManager", Context.MODE_PRIVATE)
				.getString("STATUS", null);
	}

	/**
	 * findViewByPosition returns null for a position that is not laid out, so the row tests depend
	 * on all three rows being on screen.
	 */
	private View row(int position) {
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		return list.getLayoutManager().findViewByPosition(position);
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	/**
	 * Runs services after the click so that playback changes made by the service are done before
	 * the caller asserts.
	 */
	private void click(int id) {
		controller.get().findViewById(id).performClick();
		h.runServices();
	}

	/** Long-presses a row and picks Track info in its context menu. */
	private void trackInfo(int position) {
		// The long press opens the context menu as an AlertDialog, and item 0 of its list is taken
		// to be Track info.
		row(position).performLongClick();
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		shadowOf(menu).performItemClick(0);
	}

	/**
	 * Tapping row 2 makes index 2 current. Stopping the activity saves the playlist, and
	 * runServices lets that save finish before the file is read back. The reopened screen must
	 * report FRESH and still show three rows.
	 */
	@Test
	public void playlistExpandsFirstThenSavesOnStopAndLoads() throws Exception {
		open();
		assertEquals("Remote track", ((TextView) row(1).findViewById(R.id.audio_row_title)).getText().toString());
		assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
		row(2).performClick();
		h.runServices();
		controller.pause().stop();
		h.runServices();
		Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
		saved.open(h.app, playlistFile);
		// The loader reads the same file the screen wrote, so index 2 shows that the tapped row
		// was saved as current.
		assertEquals(2, saved.read(h.app).getCurrentIndex());
		controller.destroy();
		open();
		assertEquals(PlaylistStatus.FRESH.name(), managerStatus());
		assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	@Test
	public void tapOnRowPlaysIt() {
		open();
		// Before anything plays, the title shows the placeholder "No track".
		assertEquals("No track", text(R.id.track_title));
		row(0).performClick();
		h.runServices();
		assertEquals(AudioService.PlaybackState.Playing, h.audioService.getState());
		assertEquals("Tone", text(R.id.track_title));
		// The total is compared through TimeFormatter itself rather than a literal, so it follows
		// that formatter's output for 60000 ms.
		assertEquals(TimeFormatter.format(60000), text(R.id.time_total));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, controller.get().findViewById(R.id.play).getVisibility());
		// The current-row marker is drawn only on the playing row, here row 0.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.audio_row_current).getVisibility());
	}

	@Test
	public void musicControlsWork() {
		open();
		row(0).performClick();
		h.runServices();
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, h.audioService.getState());
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, h.audioService.getState());
		click(R.id.next);
		assertEquals("Remote track", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Tone", text(R.id.track_title));

		SeekBar seekBar = controller.get().findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser set to true, which is the path a user drag
		// takes. 30000 ms then shows as "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		ScreenTestHelper.idle();
		// The check uses at least 30000 because playback may have moved past the seek point by the
		// time it is read.
		assertTrue(h.audioService.getCurrentPosition() >= 30000);
		assertEquals("0:30", text(R.id.time_current));

		// Each indicator tap both changes the service's mode and shows a toast naming the new
		// mode.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audioService.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, h.audioService.getRepeatMode());
	}

	@Test
	public void trackInfoShowsProgressThenTheFilledDialog() throws Exception {
		// The media server answers the remote track and the stream. The inline executor makes the
		// AsyncTask lookup run on the calling thread. Its result still arrives only after idle, so
		// the progress dialog is checked first.
		h.startMediaServer();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		open();
		// Collects title, artist and stream text for rows 0 to 2, which are the asset, the remote
		// file and the live stream.
		String[][] shown = new String[3][];
		for (int position = 0; position < 3; position++) {
			trackInfo(position);
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			ScreenTestHelper.idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			shown[position] = new String[] { shownText(dialog, R.id.title_text), shownText(dialog, R.id.artist_text),
					shownText(dialog, R.id.shoutcast_text) };
			dialog.dismiss();
		}
		// the asset's tags; the remote file's title, it has no tags; the stream's song and status
		assertEquals(Arrays.asList("Tone", ScreenTestHelper.ASSET_ARTIST, ""), Arrays.asList(shown[0]));
		assertEquals(Arrays.asList("Remote track", "", ""), Arrays.asList(shown[1]));
		assertTrue(shown[2][0].startsWith("Live stream") && shown[2][0].endsWith(ScreenTestHelper.LIVE_SONG));
		assertTrue(shown[2][2].startsWith("Status: on air"));
	}

	/**
	 * A hidden field reads as "", so a missing tag compares equal to an empty string.
	 */
	private static String shownText(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void trackInfoOfAMissingAssetToastsTheError() throws Exception {
		// Writes a one-row playlist whose asset file does not exist. It uses the same id and file
		// name the screen loads, so row 0 is that missing asset.
		Playlist saved = new Playlist.PlaylistExpander(playlistId, "saved")
				.expand(new String[] { "missing.wav" }, new String[] { "Missing" }, null, new String[] { "asset" }).build();
		new Playlist.PlaylistLoader(saved).save(h.app, playlistFile);
		open();
		trackInfo(0);
		// Idling lets the failed lookup finish, and it reports the failure with a toast instead of
		// a dialog.
		ScreenTestHelper.idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		// no dialog 2 (Robolectric's removeDialog forgets dialog 3 without dismissing it)
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
