package com.bravenix.campursari.mp3.populer;

/**
 * Same display as Audio614690TrackInfoCallback but with no track info. Here prepareTrackInfoDialog runs before
 * the fields are filled rather than after.
 */
final class Audio614690TrackInfoFallback implements Runnable {
final /* synthetic */ AudioItem item;

Audio614690TrackInfoFallback(Audio614690 activity, final AudioItem audioItem) {
    item = audioItem;
    owner = activity;
}

@Override
public final void run() {
    owner.removeDialog(3);
    owner.endTrackInfoLookup();
    owner.prepareTrackInfoDialog();
    owner.nowPlayingTitle = item.title;
    owner.nowPlayingArtist = ""; //$NON-NLS-1$
    owner.nowPlayingTrack = ""; //$NON-NLS-1$
    owner.nowPlayingAlbum = ""; //$NON-NLS-1$
    owner.nowPlayingInfo = ""; //$NON-NLS-1$
    owner.nowPlayingDescription = item.description;
    owner.completeTrackInfo();
    owner.nowPlayingShown = true;
    owner.showDialog(2);
}

final /* synthetic */ Audio614690 owner;
}
