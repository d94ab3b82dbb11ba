/*
 * Long-click listener that hands the event to ChartFragment.onChartLongClick and returns its
 * result, so the fragment decides whether the event is consumed.
 */
package com.norlelor.mycurrency.chart;

import android.view.View;

public final class ChartLongClickListener implements View.OnLongClickListener {
    private final ChartFragment fragment;

    public ChartLongClickListener(ChartFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        return fragment.onChartLongClick(view);
    }
}
