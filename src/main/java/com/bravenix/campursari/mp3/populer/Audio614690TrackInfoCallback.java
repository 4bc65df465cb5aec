/*
 * Closes dialog 3, fills Audio614690's nowPlaying fields from the item's title and description and
 * the read tags, sets nowPlayingShown and opens dialog 2.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio614690TrackInfoCallback implements TrackInfoCallback {
final /* synthetic */ AudioItem item;

Audio614690TrackInfoCallback(Audio614690 activity, final AudioItem audioItem) {
    item = audioItem;
    owner = activity;
}

@Override
public final void onTrackInfo(final TrackInfo result) {
    owner.removeDialog(3);

    owner.endTrackInfoLookup();
    owner.nowPlayingTitle = item.title;
    // A null TrackInfo, as AssetInfoTask gives when reading fails, leaves artist, track and album
    // empty.
    if (result != null) {
        owner.nowPlayingArtist = result.artist;
        // nowPlayingTrack takes the TrackInfo's year.
        owner.nowPlayingTrack = result.year;
        owner.nowPlayingAlbum = result.album;
    } else {
        // No track info: show the item without it
        owner.nowPlayingArtist = ""; //$NON-NLS-1$
        owner.nowPlayingTrack = ""; //$NON-NLS-1$
        owner.nowPlayingAlbum = ""; //$NON-NLS-1$
    }
        owner.nowPlayingInfo = ""; //$NON-NLS-1$
    owner.nowPlayingDescription = item.description;
    owner.completeTrackInfo();
    owner.nowPlayingShown = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
}

final /* synthetic */ Audio614690 owner;
}
