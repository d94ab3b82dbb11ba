/*
 * Click listener that forwards a click to WorldFirstActivity.openAccount; WorldFirstActivity binds
 * it to its more-info button.
 */
package com.norlelor.mycurrency.activities;

import android.view.View;

public final class OpenAccountListener implements View.OnClickListener {
    private final WorldFirstActivity activity;

    public OpenAccountListener(WorldFirstActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.openAccount(view);
    }
}
