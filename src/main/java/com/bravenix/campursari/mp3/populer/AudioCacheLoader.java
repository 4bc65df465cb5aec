/*
 * Runs each request on the IntentService worker thread. It reads the named private file into a
 * fresh AudioCacheMap and registers that map with AudioCacheService only if the whole read
 * succeeded. It then sends a local broadcast that names the outcome and carries the request's file
 * name and merge flag.
 */
package com.bravenix.campursari.mp3.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files, registers its map with AudioCacheService and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME");
		// The merge flag is not acted on here; it is only copied into the result broadcast.
		boolean mergeAndDelete = intent.getBooleanExtra("com.bravenix.campursari.mp3.populer.extra.MERGE_AND_DELETE", false);
		String result;
		try {
			AudioCacheService.registerCache(filename, read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// After a successful read the action is
		// com.bravenix.campursari.mp3.populer.AudioCacheLoader.broadcast.LOADED.
		Intent resultIntent = new Intent("com.bravenix.campursari.mp3.populer.AudioCacheLoader.broadcast." + result);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.FILENAME", filename);
		resultIntent.putExtra("com.bravenix.campursari.mp3.populer.extra.MERGE_AND_DELETE", mergeAndDelete);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	/**
	 * Reads the private cache file into a new map; FileNotFoundException when there is none.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			cache.readFrom(in);
			return cache;
		} finally {
			in.close();
		}
	}
}
