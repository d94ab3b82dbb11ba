/*
 * Contract for loading chart data for a currency query and a period, with pause to stop that work.
 */
package com.norlelor.mycurrency.chart;

import android.content.Context;

public interface ChartLoader {
    void load(Context context, String currencyQuery, String period);

    void pause();
}
