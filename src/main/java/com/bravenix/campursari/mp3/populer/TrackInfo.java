package com.bravenix.campursari.mp3.populer;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a field is null when the file has no such tag.
 */
public final class TrackInfo {

	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	/**
	 * Reads the tags of the retriever's data source.
	 */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
