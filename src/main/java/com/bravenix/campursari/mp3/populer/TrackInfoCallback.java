package com.bravenix.campursari.mp3.populer;

/**
 * Receives the tags AssetInfoTask or HtmlFetchTask read, on the main thread.
 */
public interface TrackInfoCallback {

	/**
	 * @param trackInfo the tags, or null when the file could not be read
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
