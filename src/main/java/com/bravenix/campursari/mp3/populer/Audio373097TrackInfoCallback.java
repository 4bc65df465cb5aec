/*
 * Once the tags are read, closes dialog 3, puts the item's title and description and the tag
 * values into Audio373097's fields, then updates the views and opens dialog 2.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373097TrackInfoCallback implements TrackInfoCallback {
    final Audio373097 owner;
    final AudioItem item;

    Audio373097TrackInfoCallback(Audio373097 audio, AudioItem audiotrack) {
        owner = audio;
        item = audiotrack;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo, as AssetInfoTask returns when the retriever throws, gives empty
        // artist, album and year rather than nulls.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // showingTrackInfo is set before refreshTrackInfoState runs, so that call sees it as true.
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoState();
        owner.showDialog(2);
    }
}
