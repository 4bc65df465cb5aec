package com.bravenix.campursari.mp3.populer;

/**
 * Listener bound to one activity and one AudioItem.
 */
final class AudioplayerActivityStreamInfoCallback implements StreamInfoTask.LoadCallback {
	
	final AudioplayerActivity owner;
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
		// Only error codes -3 and -1 are stored on the activity; any other code is ignored.
		if (errorCode == -3 || errorCode == -1) {
			this.owner.errorMessage = errorDescription;
		}
	}

}
