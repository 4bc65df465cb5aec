package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

// Runnable that displays an error if the service fails to return any track information
final class Audio373102TrackInfoErrorToast implements Runnable {
    final Audio373102 owner;

    Audio373102TrackInfoErrorToast(final Audio373102 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // No info dialog is shown on this path, only the toast.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
