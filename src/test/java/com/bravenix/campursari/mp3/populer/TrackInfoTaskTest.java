/*
 * Tests the background tasks that read a stream's status page, an asset's tags and a remote file's
 * tags. Each test runs its task against a local HTTP server or against canned metadata in the
 * Robolectric media retriever shadow. Both callbacks append whatever they receive to one shared
 * list, so each test can check what arrived and in what order. The task's work runs as soon as
 * execute() is called, and its result only reaches the callback when deliver() drains the main
 * looper.
 */
package com.bravenix.campursari.mp3.populer;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	/**
	 * The body holds six numbers and then the title; the test expects them in the order current
	 * listeners, status, peak, max, unique, bitrate, with everything after the sixth comma kept as
	 * the title, including its own comma.
	 */
	private static final String STATUS_PAGE = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
			+ "<body>5,1,9,100,4,128,Didi Kempot - Stasiun Balapan, Live</body></html>";

	private HttpServer server;
	private String streamUri;
	/** what /7.html answers; null: 404 */
	private volatile String page;
	/**
	 * Both callbacks write here in arrival order; errors become "uri code" strings, so a failure
	 * followed by its fallback compares as a two-element list.
	 */
	private final List<Object> delivered = new ArrayList<Object>();

	private final StreamInfoTask.LoadCallback streamCallback = new StreamInfoTask.LoadCallback() {
		@Override
		public void onLoaded(ShoutcastInfo info) {
			delivered.add(info);
		}

		@Override
		public void onError(String uri, int code) {
			delivered.add(uri + " " + code);
		}
	};

	private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			delivered.add(trackInfo);
		}
	};

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back when building the URIs.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells the server there is no body, so a null page answers 404 with
			// nothing after the headers; a non-null empty page would also send no body.
			exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Only /7.html is served, so the status-page test passes only if the task turns this
		// stream URI into a request for /7.html on the same host and port.
		streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
		// doInBackground runs inside execute(); the result still waits for the main looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Running the looper's queued messages is what invokes onPostExecute and so the callbacks;
	 * without it the list stays empty.
	 */
	private static void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamInfoTaskReadsTheStatusPageBesideTheStream() {
		page = STATUS_PAGE;
		new StreamInfoTask(streamCallback).execute(streamUri);
		deliver();
		assertEquals(1, delivered.size());
		ShoutcastInfo info = (ShoutcastInfo) delivered.get(0);
		assertEquals(Arrays.asList(5, 1, 9, 100, 4, 128), Arrays.asList(info.currentListeners, info.status,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals("Didi Kempot - Stasiun Balapan, Live", info.getSongTitle());
	}

	@Test
	public void aPageThatIsNoStatusPageIsErrorMinusOneThenEmptyInfo() {
		page = "<html><body>It works!</body></html>";
		new StreamInfoTask(streamCallback).execute(streamUri);
		deliver();
		// A 200 page without the status layout gives error -1, and then an empty info object still
		// arrives.
		assertEquals(Arrays.asList(streamUri + " -1", ShoutcastInfo.empty()), delivered);
	}

	@Test
	public void aFailedRequestIsErrorMinusThreeThenEmptyInfo() {
		page = null;
		new StreamInfoTask(streamCallback).execute(streamUri);
		deliver();
		// A 404 gives error -3 instead, again followed by empty info.
		assertEquals(Arrays.asList(streamUri + " -3", ShoutcastInfo.empty()), delivered);
	}

	@Test
	public void aTaskCancelledBeforeItsResultDeliversNothing() {
		page = STATUS_PAGE;
		StreamInfoTask task = new StreamInfoTask(streamCallback);
		task.execute(streamUri);
		// The background work has already finished by this point, but the result is still queued;
		// cancelling now means AsyncTask skips onPostExecute, so no callback runs.
		task.cancel(true);
		deliver();
		assertTrue(delivered.isEmpty());
	}

	@Test
	public void assetInfoTaskReadsTheTagsOfAnAsset() throws IOException {
		File file = File.createTempFile("track", ".mp3");
		file.deleteOnExit();
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		// The shadow looks metadata up by data source, so the key is built from the same
		// descriptor, offset 0 and length that the asset carries.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Didi Kempot");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Campursari");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
		new AssetInfoTask(tagCallback).execute(asset);
		deliver();
		TrackInfo info = (TrackInfo) delivered.get(0);
		assertEquals(Arrays.asList("Didi Kempot", "Campursari", "1999"), Arrays.asList(info.artist, info.album, info.year));
	}

	@Test
	public void htmlFetchTaskReadsARemoteFileForDocument() {
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		// The metadata is keyed by the URI string, so the shadow answers without the server having
		// a /song.mp3 context.
		ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_TITLE, "Stasiun Balapan");
		ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Didi Kempot");
		new HtmlFetchTask(tagCallback).execute(uri);
		deliver();
		Map<String, Object> properties = Document.extractTrackProperties(Document.parse((TrackInfo) delivered.get(0)),
				new AudioItem(uri, "Track 1", "A song", AudioItem.TrackType.REMOTE));
		assertEquals("Stasiun Balapan", properties.get("title"));
		assertEquals("Didi Kempot", properties.get("artist_html"));
		assertEquals("A song", properties.get("description_html"));
	}

	@Test
	public void aFileThatCannotBeReadDeliversNull() {
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3";
		// Setting this source now throws, and the task reports the failure by passing null to the
		// callback.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri), new IllegalArgumentException());
		new HtmlFetchTask(tagCallback).execute(uri);
		deliver();
		assertEquals(Arrays.asList((Object) null), delivered);
	}
}
