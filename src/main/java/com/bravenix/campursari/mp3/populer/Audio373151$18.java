package com.bravenix.campursari.mp3.populer;

final class Audio373151$18
  implements Runnable
{
  final Audio373151 audio;
  final AudioItem item;
  
  Audio373151$18(Audio373151 audio, AudioItem item)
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
    Audio373151.access$5300(audio);
    Audio373151.access$5500(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio373151.access$5100(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
