/*
 * Shows one item's info in Audio373150's dialog 2 after its tags are read: title and description
 * come from the item, and artist, album and year from the TrackInfo.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373150TrackInfoCallback implements TrackInfoCallback {
	final Audio373150 audio;
	final AudioItem item;
	
	Audio373150TrackInfoCallback(final Audio373150 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		// A null TrackInfo, which AssetInfoTask gives when the retriever throws, leaves those
		// three fields as empty strings.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}
}
