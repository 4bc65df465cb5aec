/*
 * Passes a stream's loaded ShoutcastInfo to Audio373094 to show with its item, and for two
 * StreamInfoTask error codes stores the failing string in the activity's lastFailedUri.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373094StreamInfoCallback implements StreamInfoTask.LoadCallback {
	final Audio373094 audio;
	final AudioItem item;

	Audio373094StreamInfoCallback(Audio373094 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		// The item fixed at construction is passed along, so the info is shown against the track
		// the lookup was started for.
		audio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String streamUri, int errorCode) {
		// only these error codes record the stream as the last failed one
		if (errorCode == StreamInfoTask.ERROR_REQUEST_FAILED || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
			audio.lastFailedUri = streamUri;
		}
	}
}
