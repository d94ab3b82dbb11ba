/*
 * Touch listener that passes each event to ChartFragment.onChartTouched and returns its result, so
 * the fragment decides whether the touch is consumed.
 */
package com.norlelor.mycurrency.chart;

import android.view.MotionEvent;
import android.view.View;

public final class ChartTouchListener implements View.OnTouchListener {
    private final ChartFragment fragment;

    public ChartTouchListener(ChartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return fragment.onChartTouched(view, event);
    }
}
