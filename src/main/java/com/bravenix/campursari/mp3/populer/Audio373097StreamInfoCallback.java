package com.bravenix.campursari.mp3.populer;

final class Audio373097StreamInfoCallback implements StreamInfoTask.LoadCallback {
    final Audio373097 owner;
    final AudioItem item;

    Audio373097StreamInfoCallback(Audio373097 audio, AudioItem audiotrack) {
        owner = audio;
        item = audiotrack;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo) {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only these error codes keep the text in lastBadHtml. All other codes are ignored.
        if (i == StreamInfoTask.ERROR_REQUEST_FAILED || i == StreamInfoTask.ERROR_BAD_PAGE) {
            owner.lastBadHtml = s;
        }
    }
}
