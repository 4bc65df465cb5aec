/*
 * Runnable that closes progress dialog 3 of an Audio373155 and shows a long toast that its track
 * info is unavailable.
 */
package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class Audio373155TrackInfoErrorToast implements Runnable {

	Audio373155TrackInfoErrorToast(Audio373155 activity) {
		
		outer = activity;
	}

	private final Audio373155 outer;
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
