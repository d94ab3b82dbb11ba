/*
 * Requests a symbol's time series from TimeSeriesService and waits for the answer as a local
 * broadcast. TimeSeriesReceiver checks that broadcast against the stored period and forwards it to
 * the callback. load() must run before pause(); with no network it reports the error at once,
 * registers nothing and starts no service.
 */
package com.norlelor.mycurrency.chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.common.MyCurrencyApp;
import com.norlelor.mycurrency.model.sync.TimeSeriesService;

/**
 * ChartLoader implementation that loads time series data via TimeSeriesService
 */
public class TimeSeriesLoader implements ChartLoader {

    final ChartCallback callback;
    /**
     * Only broadcasts with this action reach the receiver, and on arrival only the period is
     * compared, not the symbol.
     */
    private final IntentFilter filter = new IntentFilter("com.norlelor.mycurrency.intent.action.FINISHED_LOAD_TIME_SERIES_DATA");
    private final BroadcastReceiver receiver = new TimeSeriesReceiver(this);
    String period;

    public TimeSeriesLoader(ChartCallback callback) {
        this.callback = callback;
    }

    @Override
    public void load(Context context, String symbol, String timeRange) {

        if (!MyCurrencyApp.isNetworkAvailable(context)) {
            callback.showError(context.getString(R.string.strg_err_no_internet));
            return;
        }

        // Registering before startService() means an early result cannot be missed; pause()
        // unregisters this same receiver through the callback's context.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        period = timeRange; // Store time range so only broadcasts for the same period are displayed

        final Intent intent = new Intent(context, TimeSeriesService.class);
        intent.setAction("com.norlelor.mycurrency.intent.action.LOAD_TIME_SERIES_DATA");
        intent.putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_SYMBOL", symbol);
        intent.putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_PERIOD", period);

        context.startService(intent);

        // Display a ProgressBar in the ChartFragment until receiving time series data
        callback.setLoading(true);
    }

    @Override
    public void pause() {
        Context context = callback.getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }
}
