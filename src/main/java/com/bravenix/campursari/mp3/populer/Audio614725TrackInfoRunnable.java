/*
 * Shows track info for an item using only its title and description: it closes dialog 3 and the
 * loading dialog, clears artist, album, year and shoutcast, fills the fields, and opens dialog 2.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio614725TrackInfoRunnable implements Runnable {
	
	final Audio614725 audio;
	final AudioItem item;

	Audio614725TrackInfoRunnable(Audio614725 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.dismissLoadingDialog();
		audio.refreshTrackInfoView();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
