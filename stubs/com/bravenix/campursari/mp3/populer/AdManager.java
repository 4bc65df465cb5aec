package com.bravenix.campursari.mp3.populer;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for an ad network. The app has no ad SDK: this class shows nothing and leaves the
 * banner container empty.
 */
public final class AdManager {

	private AdManager() {
	}

	/**
	 * Would load a banner into container (the screen's contentAdLayout).
	 */
	public static void loadBanner(Activity activity, LinearLayout container) {
	}

	/**
	 * Would refresh the ads when a screen comes back into view.
	 */
	public static void refresh() {
	}
}
