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
		// Only these result codes keep the details. Any other error is dropped with no change
		// to the UI.
		if (result == StreamInfoTask.ERROR_REQUEST_FAILED || result == StreamInfoTask.ERROR_BAD_PAGE) {
			this.audio.lastBadHtml = details;
		}
	}
}
