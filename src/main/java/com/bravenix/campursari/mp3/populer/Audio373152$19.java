package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class Audio373152$19
  implements Runnable
{
  final Audio373152 owner;

  Audio373152$19(Audio373152 audio)
  {
    this.owner = audio;
  }

  @Override
  public final void run()
  {
    // Toast duration 1 is Toast.LENGTH_LONG.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
