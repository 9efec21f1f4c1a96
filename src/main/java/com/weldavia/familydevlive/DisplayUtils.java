/*
 * Both methods read smallestScreenWidthDp, the narrower side of the screen in dp, which stays the
 * same when the device is rotated.
 */
package com.weldavia.familydevlive;

import android.content.Context;
import android.content.res.Resources;

/**
 * Facts about the device's screen, from its configuration.
 */
final class DisplayUtils {
    private DisplayUtils() {
    }

    /** True on a tablet-sized screen: at least 600dp along its narrower side. */
    static boolean isWideLayout(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The screen's width in pixels when it is held upright, i.e. along its narrower side. */
    static int getScreenWidth(Context context) {
        Resources resources = context.getResources();
        // Density turns dp into pixels: 360dp at density 3.0 gives 1080, and 411dp at 2.625 gives
        // 1078.875, which rounds to 1079.
        return Math.round(resources.getConfiguration().smallestScreenWidthDp * resources.getDisplayMetrics().density);
    }
}
