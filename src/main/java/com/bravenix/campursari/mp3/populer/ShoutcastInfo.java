package com.bravenix.campursari.mp3.populer;

/**
 * What a SHOUTcast server's status page (7.html) tells of a live stream.
 */
public final class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/**
	 * 1 while the stream is on the air, 0 when it is down.
	 */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/**
	 * @return the "no info" value; callers compare with it by identity
	 */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * @return the title the stream plays now, "" if none
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
