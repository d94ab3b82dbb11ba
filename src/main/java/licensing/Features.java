package licensing;

import android.content.Context;

/**
 * Tells whether a feature is unlocked. The only source is the licence that the licence server
 * granted, as stored by app.common.license.PromoCodeClient after a successful answer; with no
 * stored licence (or -1 / 0) nothing is unlocked. Features are bits of the licence value.
 */
public final class Features {

    /** Preferences file and entry holding the licence granted by the server. */
    public static final String PREFS_FILE = "licensing";
    public static final String KEY_LICENSE = "granted_license";

    private Features() {
    }

    public static boolean isUnlocked(long feature, Context context) {
        if (context == null || feature <= 0) {
            return false;
        }
        long license = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .getLong(KEY_LICENSE, 0L);
        return license > 0 && (license & feature) == feature;
    }
}
