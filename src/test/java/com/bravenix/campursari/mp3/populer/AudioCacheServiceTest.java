/*
 * Tests the cache service's download, delete, save and load jobs, FileDownloader's cancel and
 * AudioCacheMap's eviction against a local HttpServer. Commands reach the service through direct
 * onStartCommand calls. runStartedService then builds whichever IntentService Robolectric recorded
 * as started and drains its worker looper and the main looper, so results and local broadcasts are
 * in place before assertions. Three latches coordinate the /long.mp3 handler thread with the
 * cancel test.
 */
package com.bravenix.campursari.mp3.populer;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * AudioCacheService's jobs as its callers start them, with FileDownloader and the cache services
 * run as Robolectric records their starts, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String PKG = "com.bravenix.campursari.mp3.populer.";
	private static final String EXTRA = PKG + "extra.";
	/**
	 * The body served for every path that is not .html, compared byte for byte with the downloaded
	 * file.
	 */
	private static final byte[] SONG = {1, 2, 3, 4, 5};

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * firstPartSent is released once 1 MiB has been flushed. resume lets the handler continue.
	 * serverStopped is released when writing fails after the client is gone.
	 */
	private final CountDownLatch firstPartSent = new CountDownLatch(1);
	private final CountDownLatch resume = new CountDownLatch(1);
	private final CountDownLatch serverStopped = new CountDownLatch(1);
	/**
	 * Written on a server thread and read on the test thread, so it is volatile.
	 */
	private volatile String acceptHeader;
	private HttpServer server;
	private String base;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		// Port 0 takes any free port, and base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool keeps a /long.mp3 handler that is blocked on resume from stalling other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
			// Paths ending in .html answer text/html so that the service's refusal of non-audio
			// content can be checked.
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			byte[] body = html ? "<html></html>".getBytes() : SONG;
			exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// 1 MiB, a pause until the test has cancelled, then up to 64 MiB more.
		server.createContext("/long.mp3", exchange -> {
			// A length of 0 sends a chunked body of unknown size.
			exchange.sendResponseHeaders(200, 0);
			// Each piece is 65536 bytes, so 16 pieces make 1 MiB and 1024 pieces make 64 MiB.
			byte[] piece = new byte[1 << 16];
			try (OutputStream body = exchange.getResponseBody()) {
				for (int i = 0; i < 16; i++) body.write(piece);
				body.flush();
				firstPartSent.countDown();
				// Waits at most 5 s for the test to cancel before writing the rest.
				resume.await(5, SECONDS);
				for (int i = 0; i < 1024; i++) body.write(piece);
			} catch (IOException | InterruptedException e) {
				// Reached when a write fails because the downloader closed the connection, or when
				// the wait is interrupted.
				serverStopped.countDown();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		IntentFilter filter = new IntentFilter();
		for (String action : Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "SAVED", "ERROR")) {
			filter.addAction(PKG + "AudioCache.broadcast." + action);
		}
		filter.addAction(PKG + "FileDownloader.broadcast.CANCELLED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// Only created here. Each test delivers its commands by calling onStartCommand itself.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager outlives the test's application: leave no receiver on it.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		controller.destroy();
		// Releasing resume lets a handler still blocked on the latch end before the server stops.
		resume.countDown();
		server.stop(0);
	}

	@Test
	public void downloadFillsTheCacheAndPlaysThenIsAlreadyInCacheThenDeletes() throws Exception {
		String key = base + "/song.mp3";
		// The autoplay target is an immutable broadcast PendingIntent, so autoplay shows up as a
		// "test.PLAY" broadcast.
		Intent download = command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(download, 0, 1);
		// The foreground notification is posted in onStartCommand, before the worker service runs.
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		runStartedService();

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
		assertEquals("audio/*", acceptHeader);
		File file = new File(service.getItemPath(key));
		assertEquals(service.getCacheDirectory(), file.getParent());
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		// Repeating the same download starts no service and only reports ALREADY_IN_CACHE.
		service.onStartCommand(download, 0, 2);
		shadowOf(getMainLooper()).idle();
		assertNull(shadowOf(app).peekNextStartedService());
		assertTrue(received("AudioCache.broadcast.ALREADY_IN_CACHE"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// The inline executor makes the delete's AsyncTask run on the calling thread, and the main
		// looper idle then delivers its broadcast.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service.onStartCommand(command("DELETE").putExtra(EXTRA + "FROM_URI", key), 0, 3);
		shadowOf(getMainLooper()).idle();
		assertTrue(received("AudioCache.broadcast.DELETED"));
		assertFalse(file.exists());
	}

	@Test
	public void anHtmlAnswerIsRefusedWithError() throws Exception {
		String key = base + "/page.html";
		service.onStartCommand(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key), 0, 1);
		runStartedService();

		// The text/html answer leaves the item in ERROR. The broadcast names the key and the
		// content type, and no file is written.
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(key).state);
		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals(PKG + "AudioCache.broadcast.ERROR", error.getAction());
		assertEquals(key, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(service.getItemPath(key)).exists());
	}

	@Test
	public void saveCacheThenLoadCacheRoundTripsTheFile() throws Exception {
		String key = base + "/a.mp3";
		// Priority 7 and QUEUED must both survive the save and load round trip.
		service.updateItem(key, 7, CacheItem.CacheState.QUEUED);
		service.onStartCommand(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat"), 0, 1);
		Service saver = runStartedService();
		assertNotNull(shadowOf(saver).getLastForegroundNotification());
		assertTrue(received("AudioCache.broadcast.SAVED"));

		AudioCacheService.registerCache("cache.dat", null);
		service.onStartCommand(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat"), 0, 2);
		runStartedService();

		CacheItem loaded = AudioCacheService.getCache("cache.dat").getItem(key);
		assertEquals(CacheItem.CacheState.QUEUED, loaded.state);
		assertEquals(7, loaded.priority);
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String from = base + "/long.mp3";
		File to = new File(app.getFilesDir(), "long.mp3");
		// Builds the downloader directly with source and target extras, then waits until 1 MiB has
		// reached it so the cancel lands mid-download.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, new Intent(app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", from).putExtra(EXTRA + "TO_PATH", to.getPath())).create().startCommand(0, 1);
		assertTrue(firstPartSent.await(5, SECONDS));

		// The system destroys the service after its stopSelf.
		downloader.withIntent(new Intent(PKG + "FileDownloader.action.CANCEL").putExtra(EXTRA + "FROM_URI", from)).startCommand(0, 2).destroy();
		// Letting the server write again makes it hit the closed connection, which releases
		// serverStopped.
		resume.countDown();

		assertTrue(serverStopped.await(10, SECONDS));
		// A cancelled download leaves no partial file at the target path.
		assertFalse(to.exists());
		shadowOf(getMainLooper()).idle();
		assertTrue(received("FileDownloader.broadcast.CANCELLED"));
	}

	@Test
	public void aCancelWithoutExtrasCancelsWhateverRuns() {
		// A cancel with no FROM_URI extra still broadcasts CANCELLED.
		Robolectric.buildService(FileDownloader.class, new Intent(PKG + "FileDownloader.action.CANCEL")).create().startCommand(0, 1);
		shadowOf(getMainLooper()).idle();
		assertTrue(received("FileDownloader.broadcast.CANCELLED"));
	}

	@Test
	public void aFullMapDropsItsOldestEntryAndDeletesItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// The capacity is 1, and the listener records each removal as key, then success.
		AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));
		File old = new File(map.createPath("old"));
		old.getParentFile().mkdirs();
		old.createNewFile();
		map.recordPath("old", old.getPath());
		// Adding "new" to the full map evicts "old", deletes its file and reports "old true".
		map.setStatus("new", CacheItem.CacheState.QUEUED);

		assertFalse(map.containsKey("old"));
		assertFalse(old.exists());
		assertEquals(Collections.singletonList("old true"), deleted);
	}

	private static Intent command(String action) {
		return new Intent(PKG + "AudioCache.action." + action);
	}

	/**
	 * Runs the IntentService whose start Robolectric recorded next, then delivers its broadcasts.
	 */
	private Service runStartedService() throws Exception {
		// getNextStartedService removes the start it returns, so successive calls handle starts in
		// the order they were made.
		Intent intent = shadowOf(app).getNextStartedService();
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Service started = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		// IntentService runs onHandleIntent on the looper kept in its private mServiceLooper
		// field, so reflection reaches that looper to drain it.
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		shadowOf((Looper) looper.get(started)).idle();
		shadowOf(getMainLooper()).idle();
		return started;
	}

	/**
	 * Collects the STATUS extra of each status-change broadcast in the order it arrived.
	 */
	private List<String> statuses() {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATUS_CHANGE")) {
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return statuses;
	}

	/**
	 * Matches the full action, so the argument is the part after the package prefix.
	 */
	private boolean received(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(PKG + action)) {
				return true;
			}
		}
		return false;
	}
}
