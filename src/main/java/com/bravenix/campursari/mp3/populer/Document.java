package com.bravenix.campursari.mp3.populer;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The tags HtmlFetchTask or AssetInfoTask delivered for an item, as Audio373102's track-info
 * dialog lays them out.
 */
final class Document {

	private final TrackInfo trackInfo;

	private Document(TrackInfo trackInfo) {
		this.trackInfo = trackInfo;
	}

	/**
	 * @param trackInfo what the task delivered, null when the file could not be read
	 */
	static Document parse(TrackInfo trackInfo) {
		return new Document(trackInfo);
	}

	/**
	 * @return the dialog's fields under the keys title, artist_html, album_html, year_html and
	 *         description_html (shoutcast_html stays null: a file has no stream status); the title
	 *         tag wins over the item's title, a missing tag is null
	 */
	static Map<String, Object> extractTrackProperties(Document document, AudioItem item) {
		TrackInfo tags = document.trackInfo;
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put("title", item.title);
		if (tags != null) {
			if (!TextUtils.isEmpty(tags.title)) {
				properties.put("title", tags.title);
			}
			properties.put("artist_html", tags.artist);
			properties.put("album_html", tags.album);
			properties.put("year_html", tags.year);
		}
		properties.put("description_html", item.description);
		return properties;
	}
}
