/*
 * Fills Audio373102's fields from the item's title and description plus the file tags, then
 * refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.bravenix.campursari.mp3.populer;

// Callback that shows the info dialog once the track info has been fetched
final class Audio373102TrackInfoCallback implements TrackInfoCallback {
    final Audio373102 owner;
    final AudioItem item;

    Audio373102TrackInfoCallback(final Audio373102 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo track) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // With a null TrackInfo, as AssetInfoTask returns when reading tags fails, the dialog
        // still opens with empty artist, album and year.
        if (track != null) {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after showingTrackInfo is true and before showDialog(2).
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
