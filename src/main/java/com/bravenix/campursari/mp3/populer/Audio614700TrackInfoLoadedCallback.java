/*
 * Tied to one Audio614700 and one AudioItem. When the lookup answers, it closes dialog 3, resets
 * the lookup state, copies the item's and the result's fields into the owner, and shows dialog 2.
 */
package com.bravenix.campursari.mp3.populer;

/**
 * Fills the owner's track-info fields from the lookup result, then shows dialog 2.
 */
final class Audio614700TrackInfoLoadedCallback implements TrackInfoCallback
{

	Audio614700TrackInfoLoadedCallback(Audio614700 player, AudioItem item1)
	{
		owner = player;
		item = item1;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = item.title;
		if(info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			// A null result still shows the dialog, with these three fields left blank.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		// The flag is set before the dialog is prepared and shown.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	private final Audio614700 owner;
	private final AudioItem item;
}
