package com.bravenix.campursari.mp3.populer;

import android.widget.Toast;

final class Audio373150$19 implements Runnable {
	final Audio373150 this$0;
	
	Audio373150$19(final Audio373150 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Dialog 3 is removed first, so it is not left open behind the message.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
