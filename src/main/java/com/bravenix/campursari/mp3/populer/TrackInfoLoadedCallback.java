/*
 * Copies artist, album and year from the loaded tags into Audio373100's track-info fields, always
 * taking the title and description from the item, then removes dialog 3 and shows dialog 2 with
 * its album art.
 */
package com.bravenix.campursari.mp3.populer;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio373100 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio373100 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.onTrackInfoLoadingFinished();
        audio.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with the tag fields set to empty strings rather
        // than left over from an earlier track.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.setTrackInfoDialogStage();
        audio.showingTrackInfo = true;
        audio.loadAndShowTrackAlbumArt();
        audio.showDialog(2);
    }
}
