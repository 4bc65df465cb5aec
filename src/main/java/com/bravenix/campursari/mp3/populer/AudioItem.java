package com.bravenix.campursari.mp3.populer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: an audio file packaged in the app's assets, a remote audio file, or a
 * live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * Where a track comes from; Playlist reads it from a track-types array word.
	 */
	public enum TrackType {
		ASSET, REMOTE, LIVE;

		public boolean isLiveStream() {
			return this == LIVE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	/**
	 * A URL for remote items and live streams, or a file name inside the playlist's asset folder.
	 * It is also the key of the item in AudioCacheService.
	 */
	public String uri;
	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	public TrackType type;

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * @return the placeholder item that matches no other item
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/**
	 * @return true for a remote item or live stream, whose address can be shared
	 */
	public boolean isRemote() {
		return type != TrackType.ASSET;
	}

	/**
	 * @return true for a remote file that can be downloaded into the cache
	 */
	public boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && this != EMPTY && other != EMPTY
				&& type == other.type && equal(uri, other.uri) && equal(title, other.title);
	}

	/**
	 * @return true when both are null or both are the same track
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
