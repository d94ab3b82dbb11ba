/*
 * Click listener that forwards a click to WorldFirstActivity.close, which finishes that activity;
 * it is set as the toolbar's navigation action.
 */
package com.norlelor.mycurrency.activities;

import android.view.View;

public final class CloseClickListener implements View.OnClickListener {
    private final WorldFirstActivity activity;

    public CloseClickListener(WorldFirstActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.close(view);
    }
}
