/*
 * Opens dialog 2 for an item without any tag values: only its title and description are shown, and
 * every other field is empty.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373097TrackInfoFallback implements Runnable {
    final Audio373097 owner;
    final AudioItem item;

    Audio373097TrackInfoFallback(Audio373097 audio, AudioItem audiotrack) {
        owner = audio;
        item = audiotrack;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
        // refreshTrackInfoState runs here before the fields are filled and before showingTrackInfo
        // is set to true.
        owner.refreshTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
