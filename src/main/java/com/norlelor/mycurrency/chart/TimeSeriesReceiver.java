/*
 * Passes one finished-load broadcast to the loader's callback. A broadcast whose period differs
 * from loader.period, ignoring case, is dropped. Any other first hides the progress bar, then
 * calls showData() when a TimeSeriesData parcel is present and the error code is 0. Otherwise it
 * calls showError() with the message extra, which is null if none was sent.
 */
package com.norlelor.mycurrency.chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norlelor.mycurrency.model.remote.TimeSeriesData;

class TimeSeriesReceiver extends BroadcastReceiver {

    final TimeSeriesLoader loader;

    TimeSeriesReceiver(TimeSeriesLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String period = intent.getStringExtra("com.norlelor.mycurrency.extra.TIME_SERIES_PERIOD");
        if (!loader.period.equalsIgnoreCase(period)) {
            // Ignore broadcast events for different time periods
            return;
        }

        loader.callback.setLoading(false);
        TimeSeriesData timeSeries = intent.getParcelableExtra("com.norlelor.mycurrency.extra.TIME_SERIES_DATA");

        // A missing error code reads as 0, so success then depends only on the parcel.
        int errorCode = intent.getIntExtra("com.norlelor.mycurrency.intent.extra.ERROR_CODE", 0);

        if (timeSeries != null && errorCode == 0) {
            // Success: load and display chart from time series data
            loader.callback.showData(timeSeries);
        } else {
            // Error: display attached error message (if available)
            String errorMessage = intent.getStringExtra("com.norlelor.mycurrency.intent.extra.ERROR_MESSAGE");
            loader.callback.showError(errorMessage);
        }
    }
}
