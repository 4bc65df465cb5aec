package com.bravenix.campursari.mp3.populer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one on every call. The codes start from the clock,
 * so they differ from those of an earlier run of the app.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger((int) System.currentTimeMillis());

	private IdGenerator() {
	}

	public static int next() {
		return lastId.incrementAndGet();
	}
}
