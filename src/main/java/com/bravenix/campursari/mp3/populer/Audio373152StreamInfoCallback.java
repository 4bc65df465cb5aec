/*
 * Sends one item's loaded ShoutcastInfo to Audio373152.showTrackInfo; among the errors, only
 * request-failed and bad-page store their string in lastBadHtml.
 */
package com.bravenix.campursari.mp3.populer;

final class Audio373152StreamInfoCallback
  implements StreamInfoTask.LoadCallback
{
  final Audio373152 owner;
  final AudioItem item;

  Audio373152StreamInfoCallback(Audio373152 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only these codes record the message. Every other error code is ignored.
    if ((code == StreamInfoTask.ERROR_REQUEST_FAILED) || (code == StreamInfoTask.ERROR_BAD_PAGE))
      this.owner.lastBadHtml = message;
  }

  @Override
  public final void onLoaded(ShoutcastInfo result)
  {
    // The item fixed at construction goes with the result.
    this.owner.showTrackInfo(this.item, result);
  }
}
