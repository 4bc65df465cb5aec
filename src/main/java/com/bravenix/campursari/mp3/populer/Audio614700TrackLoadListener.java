/*
 * Passes stream-info results for one AudioItem back to its Audio614700 owner: a loaded result
 * opens the owner's track-info dialog for that item, and an error may record the failed URL on the
 * owner.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio614700TrackLoadListener implements StreamInfoTask.LoadCallback
{
	private final Audio614700 owner;
	private final AudioItem item;

	Audio614700TrackLoadListener(Audio614700 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo result)
	{
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only these error codes record the failed URL. Other codes are ignored.
		if(errorCode == StreamInfoTask.ERROR_REQUEST_FAILED || errorCode == StreamInfoTask.ERROR_BAD_PAGE)
			owner.lastFailedUrl = url;
	}
}
