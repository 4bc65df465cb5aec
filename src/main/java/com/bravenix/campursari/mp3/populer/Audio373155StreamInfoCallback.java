package com.bravenix.campursari.mp3.populer;

final class Audio373155StreamInfoCallback implements StreamInfoTask.LoadCallback {
    Audio373155StreamInfoCallback(Audio373155 layoutName, AudioItem audio) {
        this.outer = layoutName;
        this.item = audio;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }
    
    @Override
    public final void onError(String msg, int err) {
				// Only these codes keep the message on the outer object. Any other error is
				// dropped.
				if (err == StreamInfoTask.ERROR_REQUEST_FAILED
						|| err == StreamInfoTask.ERROR_BAD_PAGE) {
					outer.lastBadHtml = msg;
                }
    }


	private final Audio373155 outer;
	private final AudioItem item;
    
}
