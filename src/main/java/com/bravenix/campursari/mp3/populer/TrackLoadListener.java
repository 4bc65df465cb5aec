package com.bravenix.campursari.mp3.populer;

/**
 * Forwards stream info results for one audio item to the owning activity.
 */
final class TrackLoadListener implements StreamInfoTask.LoadCallback {
	final Audio614667 owner;
	final AudioItem audioItem;

	TrackLoadListener(Audio614667 activity, AudioItem audioItem) {
		this.owner = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(ShoutcastInfo xtra) {
		owner.showTrackInfo(audioItem, xtra);
		
	}

	@Override
	public final void onError(String page, int error) {
		// Only these error codes keep the returned page in lastBadHtml. Other errors are
		// ignored.
		if (error == StreamInfoTask.ERROR_REQUEST_FAILED || error == StreamInfoTask.ERROR_BAD_PAGE) {
			owner.lastBadHtml = page;
		}
	}
}
