/*
 * Lets converter code open a pair's charts without knowing which activity hosts it.
 */
package com.norlelor.mycurrency.chart;

/**
 * Implemented by the activity that hosts the converter: opens the charts of a currency pair.
 */
public interface ChartUiLoader {

    void openCharts(String firstCurrency, String secondCurrency);
}
