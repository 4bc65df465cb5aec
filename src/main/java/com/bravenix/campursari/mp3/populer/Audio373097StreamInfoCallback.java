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
        // Only error codes -3 and -1 keep the text in lastBadHtml. All other codes are ignored.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
