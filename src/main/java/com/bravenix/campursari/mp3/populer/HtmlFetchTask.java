/*
 * Runs MediaMetadataRetriever on the URI in the background and hands a TrackInfo, or null, to the
 * callback on the main thread.
 */
package com.bravenix.campursari.mp3.populer;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class HtmlFetchTask extends TrackInfoTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	public HtmlFetchTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		callback.onTrackInfo(trackInfo);
	}
}
