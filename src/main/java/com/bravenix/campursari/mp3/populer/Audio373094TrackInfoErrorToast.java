/*
 * Closes dialog 3 and shows a long toast saying the track info couldn't be got.
 */
package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class Audio373094TrackInfoErrorToast implements Runnable {
	final Audio373094 audio;

	Audio373094TrackInfoErrorToast(Audio373094 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
