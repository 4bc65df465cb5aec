/*
 * Closes dialog 3 of the owning activity and tells the user, with a long toast, that the track
 * info could not be got.
 */
package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class AudioplayerActivityTrackInfoErrorToast implements Runnable {
	
	final AudioplayerActivity owner;
	
	AudioplayerActivityTrackInfoErrorToast(AudioplayerActivity activity) {
		this.owner = activity;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
