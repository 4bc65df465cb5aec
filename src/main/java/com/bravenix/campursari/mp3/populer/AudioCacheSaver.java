package com.bravenix.campursari.mp3.populer;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under a file name to that private file, in the
 * foreground, and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(R.id.audio_cache_notification, buildNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (cache != null) {
			try {
				write(this, filename, cache);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent resultIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCacheSaver.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	/**
	 * Writes the map to the private cache file, replacing it.
	 */
	static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			cache.writeTo(out);
		} finally {
			out.close();
		}
	}

	/**
	 * The notification the saver and the updater show while they write, on AudioCacheService's
	 * "audio_cache" channel.
	 */
	static Notification buildNotification(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("audio_cache", context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}
}
