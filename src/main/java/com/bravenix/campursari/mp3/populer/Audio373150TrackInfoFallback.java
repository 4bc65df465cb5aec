/*
 * Opens Audio373150's dialog 2 with just the item's title and description and no tag values,
 * closing dialog 3 first.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373150TrackInfoFallback implements Runnable {
	final Audio373150 audio;
	final AudioItem item;
	
	Audio373150TrackInfoFallback(final Audio373150 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoDialog();
		// prepareTrackInfoDialog runs here before the fields are set and before showingTrackInfo
		// becomes true.
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
