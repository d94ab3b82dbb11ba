package com.norlelor.mycurrency.info;

import android.view.View;

/**
 * A click listener that navigates up
 * in the given activity.
 */
public final class InfoActivityClickListener implements View.OnClickListener {

    /**
     * Every click is forwarded to this activity's navigateUp, together with the clicked view.
     */
    private final InfoActivity activity;

    /**
     * Instantiates a new activity click listener
     * with the provided activity.
     * @param activity The host activity.
     */
    public InfoActivityClickListener(InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.navigateUp(view);
    }
}
