/*
 * Click listener that passes the clicked view to ChartsFragment.swapCurrencies, which rotates that
 * button and swaps the two currency texts.
 */
package com.norlelor.mycurrency.chart;

import android.view.View;

public final class SwitchCurrenciesListener implements View.OnClickListener {
    private final ChartsFragment fragment;

    public SwitchCurrenciesListener(ChartsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.swapCurrencies(view);
    }
}
