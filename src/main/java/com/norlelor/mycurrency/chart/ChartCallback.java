/*
 * Contract for a chart view that receives loaded time-series data, error messages and
 * loading-state changes, and supplies its Context.
 */
package com.norlelor.mycurrency.chart;

import android.content.Context;

import com.norlelor.mycurrency.model.remote.TimeSeriesData;

public interface ChartCallback {
    void showData(final TimeSeriesData responseTimeSeries);

    void showError(final String message);

    void setLoading(boolean isLoading);

    Context getContext();
}
