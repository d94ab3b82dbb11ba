// Stand-in for MPAndroidChart 3.1.0 (com.github.PhilJay:MPAndroidChart; not served here), written from the callers.
package com.github.mikephil.charting.listener;

/**
 * The chart's touch handling; only its gesture kinds are used.
 */
public abstract class ChartTouchListener {

    public enum ChartGesture {
        SINGLE_TAP
    }
}
