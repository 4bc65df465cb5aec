/*
 * Closes dialog 3 of Audio614690 and shows a long toast saying the track info couldn't be fetched.
 */
package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class Audio614690TrackInfoErrorToast implements Runnable {

Audio614690TrackInfoErrorToast(Audio614690 activity) {
    owner = activity;
}

@Override
public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
}

final /* synthetic */ Audio614690 owner;
}
