/*
 * Runnable that shows dialog 2 of an Audio373154 for one item when there is no lookup result,
 * after it closes progress dialog 3.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373154TrackInfoFallback implements Runnable {
    final Audio373154 audio;
    final AudioItem item;

    Audio373154TrackInfoFallback(Audio373154 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description; every metadata field is
        // cleared.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.hideTrackInfoPanel();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.applyTrackInfoFields();
        // The flag is set after applyTrackInfoFields has copied the fields and just before
        // showDialog(2) opens the dialog.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
