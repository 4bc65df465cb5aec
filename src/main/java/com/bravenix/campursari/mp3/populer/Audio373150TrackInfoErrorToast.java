package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class Audio373150TrackInfoErrorToast implements Runnable {
	final Audio373150 audio;
	
	Audio373150TrackInfoErrorToast(final Audio373150 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// Dialog 3 is removed first, so it is not left open behind the message.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
