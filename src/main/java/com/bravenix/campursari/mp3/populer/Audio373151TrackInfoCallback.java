/*
 * Closes dialog 3, fills Audio373151's fields from the item's title and description and the read
 * tags, and opens dialog 2.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373151TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio373151 audio;
  final AudioItem item;
  
  Audio373151TrackInfoCallback(Audio373151 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.clearTrackInfoTask();
    audio.trackInfoTitle = item.title;
    // A null TrackInfo, as AssetInfoTask gives when reading fails, yields empty artist, album and
    // year instead of nulls.
    if (trackInfo != null)
    {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    audio.showingTrackInfo = true;
    audio.clearPendingItem();
    audio.showDialog(2);
  }
}
