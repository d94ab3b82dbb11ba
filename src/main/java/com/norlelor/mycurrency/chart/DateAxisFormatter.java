/*
 * Axis value formatter that truncates each float to a long, treats it as milliseconds since the
 * epoch, and formats it with the owning ChartFragment's dateFormat. The format is read on every
 * call, so the current one is used each time.
 */
package com.norlelor.mycurrency.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.Date;

class DateAxisFormatter extends ValueFormatter {

    final ChartFragment fragment;

    DateAxisFormatter(ChartFragment chartFragment) {
        this.fragment = chartFragment;
    }

    @Override
    public String getFormattedValue(float value) {
        return fragment.dateFormat.format(new Date((long) value));
    }
}
