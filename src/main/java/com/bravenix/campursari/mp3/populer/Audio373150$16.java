package com.bravenix.campursari.mp3.populer;

final class Audio373150$16 implements StreamInfoTask.LoadCallback {
	final Audio373150 this$0;
	final AudioItem val$item;
	
	Audio373150$16(final Audio373150 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onLoaded(final ShoutcastInfo info) {
		this.this$0.showTrackInfo(this.val$item, info);
	}
	
	@Override
	public final void onError(final String details, final int result) {
		// Only result codes -3 and -1 keep the details. Any other error is dropped with no change
		// to the UI.
		if (result == -3 || result == -1) {
			this.this$0.lastBadHtml = details;
		}
	}
}
