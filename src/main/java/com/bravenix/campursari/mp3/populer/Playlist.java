package com.bravenix.campursari.mp3.populer;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current track, shuffle and repeat modes, and the metadata
 * its PlaylistManager keeps with it.
 */
public class Playlist {

	private static final String TAG = "Playlist";

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistCreationMode { AUTOMATIC }

	/**
	 * Why the current track moves on: the user asked for it, or the track came to its end.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/**
	 * An id such as "Audio373090/playlist_2". Asset tracks are looked up in the asset folder of
	 * the same name unless a folder is set.
	 */
	public String id;
	public String title;
	/**
	 * Asset folder of the asset tracks, with no trailing slash.
	 */
	public String folder;
	/**
	 * Class name of the activity that shows this playlist.
	 */
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistCreationMode creationMode = PlaylistCreationMode.AUTOMATIC;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	// Metadata the PlaylistManagers carry over when a playlist is expanded.
	public String description;
	public String source;
	public String category;
	public String options;
	public String genre;
	public String author;
	public String coverArt;
	public String imageUrl;
	public String url;
	public String format;
	public String type;
	public String flags;
	public String artwork;
	public String artist;
	public String album;
	public String icon;
	public String extra;
	public String image;
	public String info;
	public String annotation;
	public String date;
	public String resourceBase;
	public String trackType;
	public String sourceId;
	public String path;
	public String coverArtFilename;
	public String logoIconFilename;
	public String logoUrl;
	public String coverArtUrl;
	public String sourceUrl;
	public String coverUrl;
	public String folderName;
	public String folderPath;

	protected final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	Playlist() {
	}

	/**
	 * A copy of every public field of source, with its items and current index.
	 */
	Playlist(Playlist source) {
		try {
			for (Field f : Playlist.class.getFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					f.set(this, f.get(source));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		items.addAll(source.items);
		currentIndex = source.currentIndex;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * @return the index of the current track, -1 when there is none
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/**
	 * @return the uri of the item at index, which is also its cache key, or null
	 */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Puts the tracks in a random order. The current track stays the current one.
	 */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Moves to the previous track; from the first one to the last when all tracks repeat.
	 */
	public void previous() {
		if (currentIndex > 0) {
			currentIndex--;
		} else if (repeatMode == RepeatMode.ALL_TRACKS || currentIndex == -1) {
			currentIndex = items.size() - 1;
		}
	}

	/**
	 * Moves to the next track. A track that came to its end is played again when it repeats,
	 * and after the last track playback ends (index -1) unless all tracks repeat. The user's next
	 * goes from the last track to the first.
	 */
	public void next(AdvanceReason reason) {
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return;
		}
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = items.isEmpty() ? -1 : 0;
		} else {
			currentIndex = -1;
		}
	}

	/**
	 * @return true when other is a playlist with the same id
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * @return true when other is this playlist, or one with the same id and the same tracks in
	 * the same order
	 */
	public boolean matches(Object other) {
		return other == this
				|| (other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other));
	}

	/**
	 * @return true when other holds the same tracks in the same order
	 */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Logs that a screen is about to sync its playlist with the service's.
	 *
	 * @return true when debug logging is on
	 */
	public static boolean logState() {
		boolean debug = Log.isLoggable(TAG, Log.DEBUG);
		if (debug) {
			Log.d(TAG, "syncing playlist with the service");
		}
		return debug;
	}

	/**
	 * A playlist is expandable when it has a remote file or a live stream: it is then expanded by
	 * its PlaylistManager and kept in a file; a playlist of assets alone is built at once.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
		Resources r = context.getResources();
		if (r.getStringArray(trackFilesResId).length == 0) {
			return false;
		}
		for (String word : r.getStringArray(trackTypesResId)) {
			if (trackTypeOf(word) != AudioItem.TrackType.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The track-type words of the track-types arrays: "asset" (a file in the playlist's asset
	 * folder), "remote" (an audio file at a URL) and "live" (a live stream). Any other word is a
	 * remote file.
	 */
	static AudioItem.TrackType trackTypeOf(String word) {
		String w = word == null ? "" : word.trim();
		if ("asset".equalsIgnoreCase(w)) {
			return AudioItem.TrackType.ASSET;
		}
		if ("live".equalsIgnoreCase(w)) {
			return AudioItem.TrackType.LIVE;
		}
		return AudioItem.TrackType.REMOTE;
	}

	/**
	 * Builds a playlist from the four parallel string arrays of a screen: track files, titles,
	 * descriptions and track types. Fields are set on it before build().
	 */
	public static class PlaylistExpander extends Playlist {
		private volatile boolean cancelled;
		private volatile boolean running;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources r = context.getResources();
			return expand(r.getStringArray(filesResId), r.getStringArray(titlesResId),
					r.getStringArray(descriptionsResId), r.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one item per row of the arrays; a missing title, description or type is empty.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
							trackTypeOf(at(trackTypes, i))));
				}
				if (folder == null) {
					folder = id;
				}
			} finally {
				running = false;
			}
			return this;
		}

		private static String at(String[] array, int i) {
			return array != null && i < array.length ? array[i] : "";
		}

		/**
		 * @return the playlist, or null when cancelled
		 */
		public Playlist build() {
			return cancelled ? null : new Playlist(this);
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * @return true while expand() runs
		 */
		public boolean isRunning() {
			return running;
		}

		/**
		 * @return true while the expander has not yet been built or cancelled
		 */
		public boolean isPending() {
			return !running && !cancelled;
		}
	}

	/**
	 * Reads and writes a playlist file (JSON) in the app's private files.
	 */
	public static class PlaylistLoader {

		public enum FileState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		/**
		 * Set to CANCELLED from another thread to stop a read or write.
		 */
		public volatile FileState state = FileState.IDLE;
		/**
		 * The time the opened file was last modified, in milliseconds since the epoch.
		 */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == FileState.FAILED;
		}

		public boolean isReading() {
			return state == FileState.READING;
		}

		public boolean isWriting() {
			return state == FileState.WRITING;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException, one that is not a
		 * playlist file IOException.
		 */
		public void open(Context context, String filename) throws IOException {
			state = FileState.READING;
			try {
				timestamp = context.getFileStreamPath(filename).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				InputStream in = new FileInputStream(context.getFileStreamPath(filename));
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						if (isCancelled()) {
							return;
						}
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				finish(FileState.DONE);
			} catch (JSONException e) {
				finish(FileState.FAILED);
				throw new IOException("not a playlist file: " + filename, e);
			} catch (IOException e) {
				finish(FileState.FAILED);
				throw e;
			}
		}

		private void finish(FileState end) {
			if (!isCancelled()) {
				state = end;
			}
		}

		/**
		 * @return the playlist of the opened file
		 */
		public Playlist read(Context context) throws IOException {
			if (json == null) {
				throw new IOException("no playlist file open");
			}
			try {
				Playlist p = new Playlist();
				for (Field f : Playlist.class.getFields()) {
					if (!Modifier.isStatic(f.getModifiers()) && json.has(f.getName())) {
						String value = json.getString(f.getName());
						Class<?> t = f.getType();
						f.set(p, t == String.class ? value : Enum.valueOf(t.asSubclass(Enum.class), value));
					}
				}
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"),
							t.optString("description"), AudioItem.TrackType.valueOf(t.getString("type")));
					item.album = t.optString("album");
					item.artist = t.optString("artist");
					item.year = t.optString("year");
					p.items.add(item);
				}
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				return p;
			} catch (JSONException | IllegalArgumentException | IllegalAccessException e) {
				throw new IOException("not a playlist file", e);
			}
		}

		/**
		 * Writes the playlist given to the constructor.
		 */
		public void save(Context context, String filename) throws IOException {
			state = FileState.WRITING;
			try {
				JSONObject o = new JSONObject();
				for (Field f : Playlist.class.getFields()) {
					Object value = Modifier.isStatic(f.getModifiers()) ? null : f.get(playlist);
					if (value != null) {
						o.put(f.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
					}
				}
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("album", item.album).put("artist", item.artist).put("year", item.year));
				}
				o.put("items", tracks);
				o.put("currentIndex", playlist.currentIndex);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(o.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				finish(FileState.DONE);
			} catch (JSONException | IllegalAccessException e) {
				finish(FileState.FAILED);
				throw new IOException("cannot write " + filename, e);
			} catch (IOException e) {
				finish(FileState.FAILED);
				throw e;
			}
		}
	}
}
