package com.bravenix.campursari.mp3.populer;

final class Audio373154StreamInfoCallback implements StreamInfoTask.LoadCallback {
    final Audio373154 audio;
    final AudioItem item;

    Audio373154StreamInfoCallback(Audio373154 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Only these reason codes record the URL; any other code leaves lastBadHtml as it was.
     */
    @Override
    public final void onError(String url, int reason) {
        // Remember the URL that failed with one of these errors.
        if (reason == StreamInfoTask.ERROR_REQUEST_FAILED || reason == StreamInfoTask.ERROR_BAD_PAGE) {
            audio.lastBadHtml = url;
        }
    }
}
