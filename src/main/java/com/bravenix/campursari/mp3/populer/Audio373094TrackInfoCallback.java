/*
 * Fills Audio373094's track-info fields from a file's tags and the item's own title and
 * description, refreshes the views and opens dialog 2 in place of dialog 3.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373094TrackInfoCallback implements TrackInfoCallback {
	final Audio373094 audio;
	final AudioItem item;

	Audio373094TrackInfoCallback(Audio373094 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null result, as AssetInfoTask gives when reading the tags throws, still opens the
		// dialog with empty artist, album and year.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.trackInfoShowing = true;
		audio.updateTrackInfoState();
		audio.showDialog(2);
	}
}
