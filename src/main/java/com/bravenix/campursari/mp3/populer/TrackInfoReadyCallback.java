/*
 * Receives the track metadata lookup result, copies the audio item's title and description plus
 * the metadata's artist, album and year onto the owner activity, refreshes its views and shows
 * dialog 2 in place of dialog 3.
 */
package com.bravenix.campursari.mp3.populer;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio614667 owner;
	final AudioItem audioItem;
    TrackInfoReadyCallback(Audio614667 activity, AudioItem audioItem) {
    	this.owner = activity;
    	this.audioItem = audioItem;
    }
	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		owner.trackInfoTitle = audioItem.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		// Called once the fields are set, so a recreation from here on shows dialog 2 with them.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);	
	}
}
