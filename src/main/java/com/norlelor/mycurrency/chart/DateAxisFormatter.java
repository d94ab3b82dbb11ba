package com.norlelor.mycurrency.chart;

import java.util.Date;

class DateAxisFormatter extends b.b.a.a.d.g {

    final ChartFragment chart;

    DateAxisFormatter(ChartFragment chartFragment) {
        this.chart = chartFragment;
    }

    /**
     * The value is read as epoch milliseconds and cast to long before formatting with the chart's
     * dateFormat.
     */
    @Override
    public String a(float value) {
        return chart.dateFormat.format(new Date((long) value));
    }
}
