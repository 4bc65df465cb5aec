package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class Audio373097$19 implements Runnable {
    final Audio373097 owner;

    Audio373097$19(Audio373097 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
