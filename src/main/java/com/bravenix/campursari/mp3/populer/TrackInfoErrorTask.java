/*
 * When run, closes dialog 3 on the owner activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio614667 owner;
	TrackInfoErrorTask(Audio614667 activity) {
		this.owner = activity;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
