/*
 * Opens Audio373152's dialog 2 with only the item's title and description, with artist, album,
 * year and Shoutcast set empty.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373152TrackInfoFallback
  implements Runnable
{
  final Audio373152 owner;
  final AudioItem item;

  Audio373152TrackInfoFallback(Audio373152 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfoTask();
    // clearPendingItem runs here before the fields are filled, whereas
    // Audio373152TrackInfoCallback calls it after setting showingTrackInfo.
    this.owner.clearPendingItem();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
