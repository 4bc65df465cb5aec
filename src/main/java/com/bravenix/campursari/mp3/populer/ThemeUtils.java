package com.bravenix.campursari.mp3.populer;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Static helpers for themes, colours and screen metrics.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return true on a large or extra-large screen
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the screen width in pixels
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * @return the resource id a theme attribute points to, such as the style of
     *         R.attr.toolbar_theme; 0 when the theme does not set it
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * @return the context with the theme or theme overlay themeResId applied over its own theme
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return the colour of a theme attribute, such as R.attr.colorPrimary; black when unset
     */
    public static int getAttrColor(Context context, int attr) {
        return resolveColor(context, attr, Color.BLACK);
    }

    /**
     * @return the theme's primary text colour, the tint of active controls
     */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * @return the theme's secondary text colour, the tint of controls that are off; primaryColor
     *         when the theme has none
     */
    public static int getSecondaryColor(Context context, int primaryColor) {
        return resolveColor(context, android.R.attr.textColorSecondary, primaryColor);
    }

    /**
     * @return the background colour of a toolbar themed by themeResId: its colorPrimary
     */
    public static int getBackgroundColor(Context context, int themeResId) {
        return resolveColor(getThemedContext(context, themeResId), R.attr.colorPrimary, Color.BLACK);
    }

    /**
     * @return white on a dark colour, black on a light one
     */
    public static int getContrastColor(int color) {
        return ColorUtils.calculateLuminance(color) < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /**
     * @return the tint of controls that are off: the active colour half faded into the background
     */
    public static int getInactiveColor(int backgroundColor, int activeColor) {
        return ColorUtils.blendARGB(activeColor, backgroundColor, 0.5f);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
