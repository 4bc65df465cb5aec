/*
 * Runnable that closes dialog 3 of an Audio373155, calls clearTrackInfoTask and clearPendingItem,
 * and then shows dialog 2 with only the item's title and description and every metadata field
 * blank.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373155TrackInfoFallback implements Runnable {

	Audio373155TrackInfoFallback(Audio373155 layoutName, AudioItem audio) {
	outer = layoutName;
	item = audio;
	}
	private final Audio373155 outer;
	private final AudioItem item;
	@Override
	public final void run() {
	outer.removeDialog(3);
	outer.clearTrackInfoTask();
	outer.clearPendingItem();
	outer.trackInfoTitle = item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	outer.resetTrackInfoScroll();
	outer.showingTrackInfo = true;
	outer.showDialog(2);
	}	
}
