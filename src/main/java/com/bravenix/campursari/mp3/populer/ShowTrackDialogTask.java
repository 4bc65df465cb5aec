/*
 * Fills Audio373100's track-info fields from the item alone, leaving artist, album, year and
 * shoutcast empty, then removes dialog 3, loads the album art and shows dialog 2 with
 * showingTrackInfo set.
 */
package com.bravenix.campursari.mp3.populer;

final class ShowTrackDialogTask implements Runnable {

    final Audio373100 audio;
    final AudioItem item;

    ShowTrackDialogTask(Audio373100 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.onTrackInfoLoadingFinished();
        audio.loadAndShowTrackAlbumArt();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoDialogStage();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
