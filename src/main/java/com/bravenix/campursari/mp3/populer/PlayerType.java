package com.bravenix.campursari.mp3.populer;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
	STREAM
}
