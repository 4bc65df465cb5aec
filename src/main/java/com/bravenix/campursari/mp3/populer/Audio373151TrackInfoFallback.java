/*
 * Opens Audio373151's track info dialog 2 for one item when no lookup result is available. The
 * title and description come from the item itself.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373151TrackInfoFallback
  implements Runnable
{
  final Audio373151 audio;
  final AudioItem item;
  
  Audio373151TrackInfoFallback(Audio373151 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Fallback that shows only the item's title and description, with every other track field
    // empty.
    audio.removeDialog(3);
    audio.clearTrackInfoTask();
    audio.clearPendingItem();
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.resetTrackInfoScroll();
    // The flag is set before showDialog(2), so it is already true when the dialog is shown.
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
