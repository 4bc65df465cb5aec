package com.bravenix.campursari.mp3.populer;

/**
 * One entry of the audio cache: the track's state, the name of its file in the cache directory,
 * whether that file is kept, and its priority.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public CacheState state = CacheState.NONE;
	/**
	 * The file's name in the cache directory; "" when none was recorded.
	 */
	public String fileName = "";
	public boolean cached;
	public int priority;

	/**
	 * A new item for a key the cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
