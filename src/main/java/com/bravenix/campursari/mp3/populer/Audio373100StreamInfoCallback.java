/*
 * Hands a loaded ShoutcastInfo and its item to Audio373100.onTrackMetadataLoaded; on a failed
 * request or bad page it keeps the error string in lastBadHtml.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373100StreamInfoCallback implements StreamInfoTask.LoadCallback {

    final Audio373100 audio;
    final AudioItem item;

    Audio373100StreamInfoCallback(Audio373100 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        audio.onTrackMetadataLoaded(item, info);
    }

    @Override
    public final void onError(String html, int error) {
        // Only these error codes keep the returned html; other errors are ignored.
        if (error == StreamInfoTask.ERROR_REQUEST_FAILED || error == StreamInfoTask.ERROR_BAD_PAGE) {
            // Each qualifying error overwrites the previous value.
            audio.lastBadHtml = html;
        }
    }
}
