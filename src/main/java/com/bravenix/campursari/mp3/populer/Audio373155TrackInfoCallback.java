/*
 * Takes a track info lookup result for an Audio373155 item and closes progress dialog 3. It copies
 * the item's title and description and the result's artist, album and year into the screen's
 * fields, using blanks when the result is null, and then shows dialog 2.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373155TrackInfoCallback implements TrackInfoCallback {

	Audio373155TrackInfoCallback(Audio373155 layoutName, AudioItem audio) {
	outer = layoutName;
	item = audio;
	}
	
	private final Audio373155 outer;
	private final AudioItem item;
	 
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
	outer.removeDialog(3);
	outer.clearTrackInfoTask();
	outer.trackInfoTitle = item.title;
	if (info!=null) {
	    outer.trackInfoArtist = info.artist;
	    outer.trackInfoAlbum = info.album;
	    outer.trackInfoYear = info.year;
	} else {
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	}
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	outer.resetTrackInfoScroll();
	// Set only after the display has been updated with the new fields.
	outer.showingTrackInfo = true;
	outer.clearPendingItem();
	outer.showDialog(2);
	}
}
