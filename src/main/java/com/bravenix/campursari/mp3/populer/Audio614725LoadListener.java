/*
 * Handles the result of a stream-info request for one item: a successful load shows the track-info
 * dialog for that item with the fetched info, and an error may record the failing URL in
 * lastBadHtml.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio614725LoadListener implements StreamInfoTask.LoadCallback {
	
	final Audio614725 audio;
	final AudioItem item;

	Audio614725LoadListener(Audio614725 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		audio.showTrackInfoDialog(item, info);
	}
	
	@Override
	public final void onError(String url, int error) {
		// Only these errors record the URL. Other codes leave lastBadHtml unchanged.
		if (error == StreamInfoTask.ERROR_REQUEST_FAILED || error == StreamInfoTask.ERROR_BAD_PAGE) {
			audio.lastBadHtml = url;
		}
	}

}
