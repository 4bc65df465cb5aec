package com.bravenix.campursari.mp3.populer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second between start() and stop().
 */
public class BlinkTimer {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	public BlinkTimer(final Runnable runnable) {
		task = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	/**
	 * Starts the ticks; does nothing while they already run.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.postDelayed(task, INTERVAL_MS);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(task);
	}
}
