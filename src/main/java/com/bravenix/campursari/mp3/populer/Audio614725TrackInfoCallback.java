/*
 * Shows track info for an item from a TrackInfo result: it closes dialog 3 and the loading dialog,
 * stores the item's title and description with the artist, album and year, fills the fields, and
 * opens dialog 2.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio614725TrackInfoCallback implements TrackInfoCallback {
	
	final Audio614725 audio;
	final AudioItem item;

	Audio614725TrackInfoCallback(Audio614725 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.dismissLoadingDialog();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";			
		}
		// The shoutcast field is always emptied here, since this path has no stream info.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.fillTrackInfoFields();
		audio.showingTrackInfo = true;
		audio.refreshTrackInfoView();
		audio.showDialog(2);
	}

}
