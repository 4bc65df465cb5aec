package com.bravenix.campursari.mp3.populer;

final class Audio373155$18 implements Runnable {

	Audio373155$18(Audio373155 layoutName, AudioItem audio) {
	outer = layoutName;
	item = audio;
	}
	private final Audio373155 outer;
	private final AudioItem item;
	@Override
	public final void run() {
	outer.removeDialog(3);
	Audio373155.clearTrackInfo(outer);
	Audio373155.resetPlayback(outer);
	outer.url = item.url;
	outer.artist = "";
	outer.album = "";
	outer.genre = "";
	outer.imageUrl = "";
	outer.title = item.title;
	Audio373155.updateTrackDisplay(outer);
	outer.infoReady = true;
	outer.showDialog(2);
	}	
}
