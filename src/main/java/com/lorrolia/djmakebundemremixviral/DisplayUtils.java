package com.lorrolia.djmakebundemremixviral;

import android.content.Context;
import android.util.DisplayMetrics;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The width of the screen held upright: the shorter side of the display, in pixels.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The result is the same in either orientation: 1080 x 1920 and 1920 x 1080 both give
        // 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Whether grids fit their column count to their width, which the configuration decides
     * (true from 600dp wide).
     */
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }
}
