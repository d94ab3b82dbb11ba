// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart; not served here), written from the callers.
package com.github.mikephil.charting.utils;

import android.content.Context;

/**
 * Chart utilities.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The library reads display metrics here for its unit conversions. The stand-in chart takes
     * them from its own view, so there is nothing to keep.
     */
    public static void init(Context context) {
    }
}
