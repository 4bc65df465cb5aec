package com.bravenix.campursari.mp3.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED for a download that finished after its cache file stopped being the
 * current one: marks the key as downloaded at its path in that file's map (registered, read from
 * the file, or new), registers and saves it, in the foreground, and broadcasts SAVED or ERROR with
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.KEY");
		String path = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.PATH");
		String result = "SAVED";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				try {
					cache = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			cache.recordPath(key, path);
			cache.setFlag(key, true);
			cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheService.registerCache(filename, cache);
			AudioCacheSaver.write(this, filename, cache);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent resultIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCacheUpdater.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
}
