/*
 * Shows dialog 2 for one item without reading any tags. After dialog 3 is closed and the lookup
 * ends, only the item's title and uri are filled in.
 */
package com.bravenix.campursari.mp3.populer;

final class AudioplayerActivityTrackInfoFallback implements Runnable {
	
	final AudioplayerActivity owner;
	final AudioItem item;
	
	AudioplayerActivityTrackInfoFallback(AudioplayerActivity activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.endTrackInfoLookup();
		// Here prepareTrackInfoDialog runs before the fields are set. In the track-info callback
		// it runs after completeTrackInfo.
		this.owner.prepareTrackInfoDialog();
		this.owner.infoTitle = this.item.title;
		// Fields are blanked so values from an earlier track are not shown.
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoYear = "";
		this.owner.infoComment = "";
		this.owner.infoPath = this.item.uri;
		this.owner.completeTrackInfo();
		this.owner.trackInfoLoaded = true;
		this.owner.showDialog(2);
	}

}
