package com.bravenix.campursari.mp3.populer;

/**
 * What the audio cache offers a bound client: AudioCacheService implements it. It has nothing to
 * do with ads.
 */
public interface AdHolder {

	/**
	 * Told whenever an item's cache state changes.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}

	void setItemPriority(String key, int priority);

	void updateItem(String key, int priority, CacheItem.CacheState status);

	void setItemStatus(String key, CacheItem.CacheState status);

	void setItemFlag(String key, boolean flag);

	boolean downloadItem(String key);

	void cancelDownload(String key);

	boolean deleteItem(String key);

	void switchCacheFile(String filename);

	CacheItem getItem(String key);

	boolean containsItem(String key);

	boolean isCached(String key);

	String getItemPath(String key);

	String getItemName(String key);

	String getCacheDirectory();

	void startMergeAndDelete(String filename);
}
