/*
 * Tests Audio373090_PlaylistManager by sending it load, expand and cancel intents and collecting
 * every local broadcast it sends. listen installs an empty template playlist with id ID as the
 * manager's current playlist, which expanding fills in. run starts a fresh service instance for
 * each intent; finish idles that instance's worker looper by reflection, then the main looper so
 * the broadcasts arrive. Statuses are read both from the STATUS extra and from readStatus.
 */
package com.bravenix.campursari.mp3.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio373090_PlaylistManager driven through its intents, as its screen drives it; the other
 * fifteen managers share its shape.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The prefix of the manager's extra keys, written out here so the tests also check the key
	 * names.
	 */
	private static final String EXTRA = "com.bravenix.campursari.mp3.populer.PlaylistManager.extra.";
	private static final String FILE = "Audio373090_playlist.json";
	/**
	 * Also expected as the playlist's folder once it is loaded again.
	 */
	private static final String ID = "Audio373090/playlist_2";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept in delivery order; run clears it before each start.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] { Audio373090_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
				Audio373090_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
				Audio373090_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
				Audio373090_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
				Audio373090_PlaylistManager.BROADCAST_ERROR }) {
			filter.addAction(b);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(ID, "Campursari");
		template.ownerClassName = Audio373090.class.getName();
		// The template has no tracks.
		Audio373090_PlaylistManager.setCurrentPlaylist(template.build());
	}

	@Test
	public void loadExpandSaveAndLoadAgain() throws Exception {
		// Nothing has been saved yet, so loading reports NOT_FOUND.
		Intent notLoaded = run(load(0L));
		assertEquals(Audio373090_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, notLoaded.getAction());
		assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

		Intent expand = new Intent(Audio373090_PlaylistManager.ACTION_EXPAND, null, app, Audio373090_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio373090_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio373090_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio373090_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio373090_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Shares the current playlist with AudioService, so the size check below shows whether the
		// service's playlist reflects the expansion too.
		AudioService.setPlaylist(Audio373090_PlaylistManager.getCurrentPlaylist());
		run(expand);
		// EXPANDED comes first and SAVED second, because SAVE_AFTER_EXPANDING is set.
		assertEquals(Audio373090_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
		assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(Audio373090_PlaylistManager.BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio373090_PlaylistManager.readStatus(app));
		Playlist expanded = Audio373090_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, expanded.size());
		assertEquals(3, AudioService.getPlaylist().size());
		// The playlist is static state, so it is cleared before the next test.
		AudioService.setPlaylist(null);
		assertTrue(expanded.getItem(0).isAsset() && expanded.getItem(1).isDownloadable()
				&& expanded.getItem(2).type.isLiveStream());
		// Throws IOException if the first track's asset is missing at folder/uri.
		app.getAssets().open(expanded.folder + "/" + expanded.getItem(0).uri).close();

		// Cleared so the load below has to rebuild the playlist from the file.
		Audio373090_PlaylistManager.setCurrentPlaylist(null);
		// The max age is one day (86,400,000 ms); the file was just written, so its status is
		// FRESH.
		Intent loaded = run(load(24L * 60L * 60L * 1000L));
		assertEquals(Audio373090_PlaylistManager.BROADCAST_PLAYLIST_LOADED, loaded.getAction());
		assertEquals(PlaylistStatus.FRESH, Audio373090_PlaylistManager.readStatus(app));
		assertTrue(Audio373090_PlaylistManager.getCurrentPlaylist().matches(expanded));
		assertEquals(ID, Audio373090_PlaylistManager.getCurrentPlaylist().folder);
		assertEquals(Audio373090.class.getName(), Audio373090_PlaylistManager.getCurrentPlaylist().ownerClassName);
	}

	@Test
	public void anOldFileIsStaleOnlyWithAMaxAge() throws Exception {
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(ID, "Campursari")).save(app, FILE);
		// Backdates the file by two days (172,800,000 ms), which is older than the one-day max age
		// below, so the first load is STALE. A max age of 0 still loads the same file.
		app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2L * 24L * 60L * 60L * 1000L);

		assertEquals("STALE", run(load(24L * 60L * 60L * 1000L)).getStringExtra(EXTRA + "STATUS"));
		assertEquals(Audio373090_PlaylistManager.BROADCAST_PLAYLIST_LOADED, run(load(0L)).getAction());
	}

	@Test
	public void aFileThatIsNoPlaylistIsAnErrorLoading() throws Exception {
		// One string is truncated JSON and the other is valid JSON with only an id; both must give
		// ERROR_LOADING.
		for (String content : new String[] { "{\"id\": \"Audio373090/pla", "{\"id\": \"" + ID + "\"}" }) {
			FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
			out.close();
			assertEquals("ERROR_LOADING", run(load(0L)).getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void cancelEndsTheFollowingWorkCancelled() {
		// The same instance gets the cancel as startId 1, then a load and an expand. Each later
		// piece of work ends cancelled, and the cancel itself broadcasts nothing, so two
		// broadcasts are expected.
		ServiceController<Audio373090_PlaylistManager> service = Robolectric.buildService(
				Audio373090_PlaylistManager.class,
				new Intent(Audio373090_PlaylistManager.ACTION_CANCEL, null, app, Audio373090_PlaylistManager.class));
		service.create().startCommand(0, 1);
		finish(service.withIntent(load(0L)).startCommand(0, 2));
		assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
		// An expand with no extras is enough, since it is cancelled before doing any work.
		finish(service.withIntent(new Intent(Audio373090_PlaylistManager.ACTION_EXPAND)).startCommand(0, 3));
		assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
		assertEquals(ID, broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(2, broadcasts.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio373090_PlaylistManager.readStatus(app));
	}

	private Intent load(long maxAgeMillis) {
		return new Intent(Audio373090_PlaylistManager.ACTION_LOAD, null, app, Audio373090_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
	}

	/**
	 * Starts a new instance with the intent, as the system does after the last one stopped, and
	 * returns the first broadcast it sent.
	 */
	private Intent run(Intent intent) {
		broadcasts.clear();
		// finish must run before reading broadcasts, otherwise the list is still empty.
		finish(Robolectric.buildService(Audio373090_PlaylistManager.class, intent).create().startCommand(0, 1));
		return broadcasts.get(0);
	}

	/**
	 * Lets the worker thread handle the queued intents, then delivers their broadcasts.
	 */
	private static void finish(ServiceController<Audio373090_PlaylistManager> service) {
		// mServiceLooper is the IntentService's private worker looper, and idling it runs the
		// queued intents. The main looper then delivers their broadcasts.
		Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
		shadowOf(worker).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
