package com.bravenix.campursari.mp3.populer;

final class Audio373150$18 implements Runnable {
	final Audio373150 this$0;
	final AudioItem val$item;
	
	Audio373150$18(final Audio373150 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void run() {
		// This path fills only the title and description. All other fields are blanked, so no
		// earlier values show.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoDialog();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
