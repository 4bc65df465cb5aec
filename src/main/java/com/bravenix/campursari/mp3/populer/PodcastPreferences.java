package com.bravenix.campursari.mp3.populer;

import android.content.Context;

/**
 * The player settings of the app.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * @return how audio is played: always streamed, as the app has no setting for it
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
