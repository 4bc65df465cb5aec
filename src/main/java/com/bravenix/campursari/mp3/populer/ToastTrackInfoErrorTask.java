/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the
 * Audio373100 context.
 */
package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class ToastTrackInfoErrorTask implements Runnable {

    final Audio373100 audio;

    ToastTrackInfoErrorTask(Audio373100 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
