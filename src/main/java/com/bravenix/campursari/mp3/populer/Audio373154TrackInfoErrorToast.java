/*
 * Runnable that closes progress dialog 3 of an Audio373154 and shows a long toast saying its track
 * info could not be fetched.
 */
package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class Audio373154TrackInfoErrorToast implements Runnable {
    final Audio373154 audio;

    Audio373154TrackInfoErrorToast(Audio373154 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
