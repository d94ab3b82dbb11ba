// Stand-in for AppRater (org.codechimp.apprater; not served here), written from the callers.
package org.codechimp.apprater;

import android.content.Context;

/**
 * The library would offer a rating dialog after enough launches; there is no store here, so it
 * counts nothing and shows nothing.
 */
public class AppRater {

    public static void setDontRemindButtonVisible(boolean visible) {
    }

    public static void app_launched(Context context) {
    }
}
