/*
 * Turns an update-frequency label into milliseconds through AppUtils.parseInterval, so both timer
 * values follow the same label table.
 */
package app.util;

import android.content.Context;

import lib.core.util.AppUtils;

/**
 * Times of the converter's update timer, from the update-frequency label.
 */
public final class UpdatePrefs {

    private UpdatePrefs() {
    }

    /** The wait before the next try after a failed update. */
    public static long getDelayMillis(String frequency, Context context) {
        // Uses the same mapping as getIntervalMillis, so a failed update waits one full interval
        // before the next try.
        return AppUtils.parseInterval(frequency, context);
    }

    /** The time between two updates. */
    public static long getIntervalMillis(String frequency, Context context) {
        return AppUtils.parseInterval(frequency, context);
    }
}
