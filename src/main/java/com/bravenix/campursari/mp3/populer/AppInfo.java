package com.bravenix.campursari.mp3.populer;

import android.content.Context;

/**
 * The app's name, as the manifest's application label gives it.
 */
public final class AppInfo {

	private AppInfo() {
	}

	/**
	 * @return the string resource id of the application label, 0 when the label is plain text
	 */
	public static int getAppNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * @param appNameResId the result of getAppNameResId
	 */
	public static String getAppName(Context context, int appNameResId) {
		if (appNameResId != 0) {
			return context.getString(appNameResId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
