package com.norlelor.mycurrency.chart;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.Date;

class DateAxisFormatter extends ValueFormatter {

    final ChartFragment chart;

    DateAxisFormatter(ChartFragment chartFragment) {
        this.chart = chartFragment;
    }

    /**
     * The value is read as epoch milliseconds and cast to long before formatting with the chart's
     * dateFormat.
     */
    @Override
    public String getFormattedValue(float value) {
        return chart.dateFormat.format(new Date((long) value));
    }
}
