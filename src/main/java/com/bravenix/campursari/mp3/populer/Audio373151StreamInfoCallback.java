/*
 * Receives the result of a StreamInfoTask lookup for one Audio373151 item. A loaded result goes to
 * showTrackInfo with that item. A failed request or a bad page stores its response in lastBadHtml.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373151StreamInfoCallback
  implements StreamInfoTask.LoadCallback
{
  final Audio373151 audio;
  final AudioItem item;
  
  Audio373151StreamInfoCallback(Audio373151 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onError(String response, int code)
  {
    // Only these codes keep the response in lastBadHtml. Other codes are ignored.
    if ((code == StreamInfoTask.ERROR_REQUEST_FAILED) || (code == StreamInfoTask.ERROR_BAD_PAGE)) {
      audio.lastBadHtml = response;
    }
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo shoutcastInfo)
  {
    audio.showTrackInfo(item, shoutcastInfo);
  }
}
