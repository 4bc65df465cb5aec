/*
 * Closes dialog 3, empties the tag and Shoutcast fields of Audio373102 and opens dialog 2 with the
 * item's title and description.
 */
package com.bravenix.campursari.mp3.populer;

// Runnable that shows the info dialog with only the item's own title and description
final class Audio373102TrackInfoFallback implements Runnable {
    final Audio373102 owner;
    final AudioItem item;

    Audio373102TrackInfoFallback(final Audio373102 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // Called before the fields are filled and before showingTrackInfo is set, whereas
        // Audio373102TrackInfoCallback calls it after both.
        owner.prepareTrackInfoDialog();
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
