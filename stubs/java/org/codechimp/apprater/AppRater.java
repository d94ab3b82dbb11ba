// Stand-in for AppRater (org.codechimp.apprater; not served here), written from the callers.
package org.codechimp.apprater;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts app launches. The library would offer a rating dialog after enough launches; there is no
 * store here, so nothing is shown.
 */
public class AppRater {

    private static final String PREFS_NAME = "app_rater";
    private static final String KEY_LAUNCHES = "launches";
    private static final String KEY_FIRST_LAUNCH = "first_launch_millis";

    private static boolean dontRemindButtonVisible;

    public static void setDontRemindButtonVisible(boolean visible) {
        dontRemindButtonVisible = visible;
    }

    /**
     * Counts this launch and keeps the time of the first one.
     */
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_LAUNCHES, prefs.getLong(KEY_LAUNCHES, 0L) + 1);
        if (prefs.getLong(KEY_FIRST_LAUNCH, 0L) == 0L) {
            editor.putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.apply();
    }
}
