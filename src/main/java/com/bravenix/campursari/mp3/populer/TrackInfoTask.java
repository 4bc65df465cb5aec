package com.bravenix.campursari.mp3.populer;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base type of the track-info lookups (StreamInfoTask, AssetInfoTask, HtmlFetchTask): each looks
 * its item up off the main thread and calls its callback on the main thread, never after
 * cancel(boolean).
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// the tags are read; a failed release does not change them
		}
	}
}
