/*
 * Closes dialog 3, fills Audio373152's track-info fields from the item and the read tags, and
 * opens dialog 2 with showingTrackInfo set.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373152TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio373152 owner;
  final AudioItem item;

  Audio373152TrackInfoCallback(Audio373152 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfoTask();
    this.owner.trackInfoTitle = this.item.title;
    // A null TrackInfo, which AssetInfoTask returns when the retriever throws, gives empty artist,
    // album and year.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    // clearPendingItem runs after showingTrackInfo is set and before the dialog opens.
    this.owner.clearPendingItem();
    this.owner.showDialog(2);
  }
}
