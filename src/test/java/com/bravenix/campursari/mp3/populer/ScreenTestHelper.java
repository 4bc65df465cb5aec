package com.bravenix.campursari.mp3.populer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What every screen test needs: the screen opened from the home screen, the real AudioService
 * and AudioCacheService bound, the services a screen starts run, shadowed media, and the media
 * server on this machine that the playlists' remote and live tracks point at (localhost:8000).
 */
final class ScreenTestHelper {

	/** Tags of every packaged asset, as the shadowed retriever reports them. */
	static final String ASSET_ARTIST = "Asset Artist";
	static final String ASSET_ALBUM = "Asset Album";
	static final String ASSET_YEAR = "2001";
	/** The song title of the live streams' SHOUTcast status page. */
	static final String LIVE_SONG = "Live, Song";

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService audioService;
	final AudioCacheService cacheService;
	private HttpServer server;
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	ScreenTestHelper() {
		resetLocalBroadcastManager();
		AudioService.setPlaylist(null);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, ASSET_ARTIST);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, ASSET_ALBUM);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, ASSET_YEAR);
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
		// Robolectric records AudioService's bind of AudioCacheService as a start; Android starts nothing
		shadowOf(app).clearStartedServices();
	}

	/**
	 * Starts the home screen, taps the cell of screenClass and starts the screen that opens, as
	 * Android would; the playlist it loads or expands is in place when this returns.
	 */
	<T extends Activity> ActivityController<T> openFromHome(Class<T> screenClass) {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		String[] classes = home.getResources().getStringArray(R.array.home_screen_classes);
		RecyclerView grid = home.findViewById(R.id.home_grid);
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].equals(screenClass.getName())) {
				grid.scrollToPosition(i);
				idle();
				grid.findViewHolderForAdapterPosition(i).itemView.performClick();
			}
		}
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(screenClass, intent).setup();
		screens.add(controller);
		runServices();
		return controller;
	}

	/**
	 * Runs every service start the app asked for, as Android would, until none is left: the bound
	 * AudioService and AudioCacheService get their commands, the IntentServices handle theirs.
	 */
	@SuppressWarnings("unchecked")
	void runServices() {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cacheService.onStartCommand(intent, 0, 1);
			} else {
				try {
					Class<? extends Service> service = (Class<? extends Service>) Class.forName(name);
					if (IntentService.class.isAssignableFrom(service)) {
						// handleIntent runs onHandleIntent here; startCommand would also queue it
						// on the service's worker thread, which handles it a second time
						Robolectric.buildIntentService((Class<? extends IntentService>) service, intent).create()
								.handleIntent().destroy();
					} else {
						Robolectric.buildService(service, intent).create().startCommand(0, 1);
					}
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	/**
	 * Ends the screens this helper opened, its services and the media server. Call it after each
	 * test: LocalBroadcastManager outlives the test, and with it every receiver still registered.
	 */
	void close() {
		for (ActivityController<?> screen : screens) {
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		audioService.onDestroy();
		cacheService.onDestroy();
		stopMediaServer();
		resetLocalBroadcastManager();
	}

	/**
	 * Drops LocalBroadcastManager's process-wide instance, which would else keep the receivers
	 * and the application of an earlier test.
	 */
	private static void resetLocalBroadcastManager() {
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the media server the playlists point at: each live stream's SHOUTcast status page
	 * (/7.html) and, on any other path, a few bytes of audio.
	 */
	void startMediaServer() throws IOException, InterruptedException {
		for (int tries = 0; server == null; tries++) {
			try {
				server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
			} catch (BindException e) {
				if (tries == 50) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
		server.createContext("/", exchange -> {
			boolean status = exchange.getRequestURI().getPath().endsWith("/7.html");
			byte[] body = (status ? "<html><body>12,1,40,100,9,128," + LIVE_SONG + "</body></html>" : "ID3 audio").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", status ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	void stopMediaServer() {
		if (server != null) {
			server.stop(0);
		}
	}
}
