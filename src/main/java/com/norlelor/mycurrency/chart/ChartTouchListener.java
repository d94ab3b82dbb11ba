package com.norlelor.mycurrency.chart;

import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards touch events to ChartFragment.onChartTouched. Returning true consumes the event and
 * stops further handling.
 */
public final class ChartTouchListener implements View.OnTouchListener {
    private final ChartFragment chart;

    public ChartTouchListener(ChartFragment chart) {
        this.chart = chart;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return chart.onChartTouched(view, event);
    }
}
