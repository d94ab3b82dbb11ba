/*
 * Two unit conversions: update-frequency labels to milliseconds, compared with the given context's
 * string resources, and dp to pixels using the system display metrics.
 */
package lib.core.util;

import android.content.Context;
import android.content.res.Resources;

import com.norlelor.mycurrency.R;

public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Maps an update-frequency label to milliseconds, matching the string resources
     * case-insensitively as BackgroundRatesSyncService does; any other label is a week.
     */
    public static long parseInterval(String frequency, Context context) {
        long seconds;
        // Labels are tested in this order and the first match wins; a null frequency throws
        // NullPointerException.
        if (frequency.equalsIgnoreCase(context.getString(R.string.update_interval_1min))) {
            seconds = 60L;
        } else if (frequency.equalsIgnoreCase(context.getString(R.string.update_interval_5min))) {
            seconds = 5 * 60L;
        } else if (frequency.equalsIgnoreCase(context.getString(R.string.update_interval_15min))) {
            seconds = 15 * 60L;
        } else if (frequency.equalsIgnoreCase(context.getString(R.string.update_interval_1h))) {
            seconds = 60 * 60L;
        } else if (frequency.equalsIgnoreCase(context.getString(R.string.update_interval_1d))) {
            seconds = 24 * 60 * 60L;
        } else {
            seconds = 7 * 24 * 60 * 60L;
        }
        // Example: the 15-minute label gives 900 seconds, which is 900000 ms.
        return seconds * 1000L;
    }

    public static float dpToPx(int dp) {
        // Uses the system resources' density, not that of an app context.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
