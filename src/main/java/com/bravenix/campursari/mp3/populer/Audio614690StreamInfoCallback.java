package com.bravenix.campursari.mp3.populer;

/**
 * Stream-info callback for one item, reporting back to the Audio614690 activity.
 */
final class Audio614690StreamInfoCallback implements StreamInfoTask.LoadCallback {
final /* synthetic */ AudioItem item;

Audio614690StreamInfoCallback(Audio614690 activity, final AudioItem audioItem) {
    item = audioItem;
    owner = activity;
}

@Override
public final void onLoaded(final ShoutcastInfo result) {
    owner.showTrackInfo(item, result);
}

@Override
public final void onError(final String errorMessage, final int responseCode) {
    // Only these response codes keep the message in lastStreamError; all other errors are
    // dropped.
    if (responseCode == StreamInfoTask.ERROR_REQUEST_FAILED || responseCode == StreamInfoTask.ERROR_BAD_PAGE) {
        owner.lastStreamError = errorMessage;
    }
}

final /* synthetic */ Audio614690 owner;
}
