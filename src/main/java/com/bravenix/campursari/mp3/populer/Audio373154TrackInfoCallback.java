/*
 * When the tags are read, closes dialog 3 and shows dialog 2 with the item's title and description
 * and the TrackInfo's artist, album and year in Audio373154's fields.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373154TrackInfoCallback implements TrackInfoCallback {
    final Audio373154 audio;
    final AudioItem item;

    Audio373154TrackInfoCallback(Audio373154 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = this.item.title;
        // A null TrackInfo, as AssetInfoTask gives when reading fails, sets those three fields to
        // empty strings.
        if (info == null) {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        else {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.applyTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.hideTrackInfoPanel();
        audio.showDialog(2);
    }
}
