/*
 * Removes dialog 3 from Audio373151, then shows a long toast saying the track info could not be
 * fetched.
 */
package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class Audio373151TrackInfoErrorToast
  implements Runnable
{
  final Audio373151 audio;
  
  Audio373151TrackInfoErrorToast(Audio373151 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Dismisses dialog 3 first.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
