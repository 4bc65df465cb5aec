/*
 * Passes a StreamInfoTask result back to an AudioplayerActivity: loaded stream info is shown with
 * the track it was asked for, and some errors leave their description in the activity's
 * errorMessage field.
 */
package com.bravenix.campursari.mp3.populer;

final class AudioplayerActivityStreamInfoCallback implements StreamInfoTask.LoadCallback {
	
	final AudioplayerActivity owner;
	/**
	 * The track the request was made for; it is handed back with the result.
	 */
	final AudioItem item;
	
	AudioplayerActivityStreamInfoCallback(AudioplayerActivity activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo result) {
		this.owner.showTrackInfo(this.item, result);
	}
	
	@Override
	public final void onError(String errorDescription, int errorCode) {
		// Only these error codes are stored on the activity; any other code is ignored.
		if (errorCode == StreamInfoTask.ERROR_REQUEST_FAILED || errorCode == StreamInfoTask.ERROR_BAD_PAGE) {
			this.owner.errorMessage = errorDescription;
		}
	}

}
