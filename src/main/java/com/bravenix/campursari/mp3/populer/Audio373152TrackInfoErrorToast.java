/*
 * Removes dialog 3 from Audio373152, then shows a long toast saying the track info could not be
 * fetched.
 */
package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class Audio373152TrackInfoErrorToast
  implements Runnable
{
  final Audio373152 owner;

  Audio373152TrackInfoErrorToast(Audio373152 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
