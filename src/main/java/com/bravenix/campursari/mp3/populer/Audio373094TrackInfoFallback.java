/*
 * Opens dialog 2 for an item with only its title and description; the artist, album, year and
 * Shoutcast fields are left empty.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373094TrackInfoFallback implements Runnable {
	final Audio373094 audio;
	final AudioItem item;

	Audio373094TrackInfoFallback(Audio373094 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Here updateTrackInfoState runs before the fields are set, while
		// Audio373094TrackInfoCallback calls it after.
		audio.updateTrackInfoState();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
}
