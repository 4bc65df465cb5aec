package com.bravenix.campursari.mp3.populer;

final class Audio373155$17 implements TrackInfoCallback {

	Audio373155$17(Audio373155 layoutName, AudioItem audio) {
	outer = layoutName;
	item = audio;
	}
	
	private final Audio373155 outer;
	private final AudioItem item;
	 
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
	outer.removeDialog(3);
	Audio373155.clearTrackInfo(outer);
	outer.url = item.url;
	if (info!=null) {
	    outer.artist = info.artist;
	    outer.album = info.album;
	    outer.genre = info.genre;
	} else {
	    outer.artist = "";
	    outer.album = "";
	    outer.genre = "";
	}
	outer.imageUrl = "";
	outer.title = item.title;
	Audio373155.updateTrackDisplay(outer);
	// Set only after the display has been updated with the new fields.
	outer.infoReady = true;
	Audio373155.resetPlayback(outer);
	outer.showDialog(2);
	}
}
