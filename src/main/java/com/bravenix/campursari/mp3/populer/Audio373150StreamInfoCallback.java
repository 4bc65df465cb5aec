package com.bravenix.campursari.mp3.populer;

final class Audio373150StreamInfoCallback implements StreamInfoTask.LoadCallback {
	final Audio373150 audio;
	final AudioItem item;
	
	Audio373150StreamInfoCallback(final Audio373150 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final ShoutcastInfo info) {
		this.audio.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(final String details, final int result) {
		// Only result codes -3 and -1 keep the details. Any other error is dropped with no change
		// to the UI.
		if (result == -3 || result == -1) {
			this.audio.lastBadHtml = details;
		}
	}
}
