/*
 * Removes dialog 3 from audio and shows a long toast with the unable_to_get_track_info string.
 */
package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class Audio614725ToastRunnable implements Runnable {
	
	final Audio614725 audio;

	Audio614725ToastRunnable(Audio614725 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
