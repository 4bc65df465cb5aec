/*
 * When run, closes dialog 3 and the progress indicator on the owner activity, then opens dialog 2
 * with the audio item's title and description and blank artist, album, year and shoutcast fields.
 */
package com.bravenix.campursari.mp3.populer;

final class ShowTrackInfoTask implements Runnable {
	final Audio614667 owner;
	final AudioItem audioItem;
    ShowTrackInfoTask(Audio614667 activity, AudioItem audioItem) {
    	this.owner = activity;
    	this.audioItem = audioItem;
    }

    @Override
	public final void run() {
		owner.removeDialog(3);
		owner.hideTrackInfoProgress();
		// The dialog is prepared here before the fields are filled in, whereas the ready callback
		// prepares it afterwards.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = audioItem.title;
		// no metadata is available, so the metadata fields are cleared.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);	
	}
}
