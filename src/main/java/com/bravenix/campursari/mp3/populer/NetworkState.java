package com.bravenix.campursari.mp3.populer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Whether the network and the download storage can be used now. AudioCacheService gives it the
 * application context when it is created.
 */
public final class NetworkState {

	private static Context context;

	private NetworkState() {
	}

	static void init(Context context) {
		NetworkState.context = context.getApplicationContext();
	}

	/**
	 * True when a network is connected.
	 */
	public static boolean isAvailable() {
		NetworkInfo info = connectivity().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True when a connected network is not metered (e.g. Wi-Fi), so queued tracks may be
	 * downloaded without asking.
	 */
	public static boolean isDownloadAllowed() {
		return isAvailable() && !connectivity().isActiveNetworkMetered();
	}

	/**
	 * True when the directory that holds downloaded tracks exists or can be made.
	 */
	public static boolean isStorageAvailable() {
		File directory = getStorageDirectory();
		return directory.isDirectory() || directory.mkdirs();
	}

	/**
	 * The directory downloaded tracks are kept in, in the app's private files.
	 */
	static File getStorageDirectory() {
		return new File(context.getFilesDir(), "audio_cache");
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
