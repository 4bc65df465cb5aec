package com.bravenix.campursari.mp3.populer;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries by key (the track's URI), least recently used first. Past its maximum
 * size it drops the least recently used entry, deletes that entry's file and reports it to the
 * DeleteListener. Every state change goes to the StatusListener. It is used from the main thread
 * and from the cache services' worker threads, so every access is synchronized.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * Marks a service that has no map of its own.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public AdHolder.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= maxSize) {
					return false;
				}
				evicted(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void evicted(String key, CacheItem item) {
		if (item.fileName.length() > 0) {
			File file = new File(getDirectory(), item.fileName);
			if (file.exists()) {
				boolean deleted = file.delete();
				if (deleteListener != null) {
					deleteListener.onDelete(key, file.getPath(), deleted);
				}
			}
		}
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public synchronized void setStatus(String key, CacheItem.CacheState status) {
		CacheItem item = entry(key);
		if (item.state != status) {
			item.state = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public synchronized void setFlag(String key, boolean flag) {
		entry(key).cached = flag;
	}

	public synchronized void setPriority(String key, int priority) {
		entry(key).priority = priority;
	}

	public synchronized void updateItem(String key, int priority, CacheItem.CacheState status) {
		setPriority(key, priority);
		setStatus(key, status);
	}

	public synchronized boolean containsKey(String key) {
		return items.containsKey(key);
	}

	/**
	 * True when the key's file was downloaded and is kept.
	 */
	public synchronized boolean isStored(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getState(String key) {
		return getItem(key).state;
	}

	/**
	 * The name of the key's file in the cache directory, or "".
	 */
	public synchronized String getName(String key) {
		return getItem(key).fileName;
	}

	/**
	 * The path of the key's recorded file. A key with no recorded file is taken as a file name in
	 * the cache directory, so a CacheItem's fileName gives its path too.
	 */
	public synchronized String getPath(String key) {
		String name = getName(key);
		return new File(getDirectory(), name.length() > 0 ? name : key).getPath();
	}

	public String getDirectory() {
		return NetworkState.getStorageDirectory().getPath();
	}

	/**
	 * A path in the cache directory for the key's file: the name the URL suggests, after the
	 * key's hash so that two URLs with the same file name don't collide.
	 */
	public String createPath(String key) {
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getDirectory(), name).getPath();
	}

	public synchronized void recordPath(String key, String path) {
		entry(key).fileName = new File(path).getName();
	}

	/**
	 * Takes in every entry of the other map; the other map's entry wins for a key both hold.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> entries;
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}

	/**
	 * Writes the entries, least recently used first, as the cache file holds them.
	 */
	public synchronized void writeTo(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeUTF(item.fileName);
			out.writeBoolean(item.cached);
			out.writeInt(item.priority);
		}
	}

	/**
	 * Adds the entries that writeTo wrote.
	 */
	public synchronized void readFrom(DataInputStream in) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = entry(in.readUTF());
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.fileName = in.readUTF();
			item.cached = in.readBoolean();
			item.priority = in.readInt();
		}
	}
}
