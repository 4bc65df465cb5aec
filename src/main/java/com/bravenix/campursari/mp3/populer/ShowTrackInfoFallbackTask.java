/*
 * Runnable that replaces the owner's dialog 3 with dialog 2, filling track info only from the
 * item's title and description, blanking artist, album, year and shoutcast, and setting
 * showingTrackInfo.
 */
package com.bravenix.campursari.mp3.populer;

final class ShowTrackInfoFallbackTask
	implements Runnable
{

	final Audio614700 owner;
	final AudioItem item;

	ShowTrackInfoFallbackTask(Audio614700 player, AudioItem item)
	{
		owner = player;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		// Unlike Audio614700TrackInfoLoadedCallback, the dialog is prepared before the fields are assigned.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
