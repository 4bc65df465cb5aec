/*
 * Shows a long toast saying no track info could be fetched, after closing the progress dialog that
 * track-info lookups display under id 3.
 */
package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class Audio373097TrackInfoErrorToast implements Runnable {
    final Audio373097 owner;

    Audio373097TrackInfoErrorToast(Audio373097 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
