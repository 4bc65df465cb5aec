/*
 * Forwards loaded Shoutcast stream info for one item to Audio373102.showTrackInfoDialog, and
 * stores the error string in lastBadHtml only for StreamInfoTask's request-failed and bad-page
 * codes.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373102StreamInfoCallback implements StreamInfoTask.LoadCallback {
    final Audio373102 owner;
    final AudioItem item;

    Audio373102StreamInfoCallback(Audio373102 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result) {
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(final String badResult, final int errorType) {
        // Keep the raw result for these error types
        if (errorType == StreamInfoTask.ERROR_REQUEST_FAILED || errorType == StreamInfoTask.ERROR_BAD_PAGE) {
            // This overwrites any earlier stored value; other codes change nothing.
            owner.lastBadHtml = badResult;
        }
    }
}
