/*
 * Derives a keystore alias from the app's package name, so each installed package gets its own
 * alias.
 */
package lib.common.util;

import android.content.Context;

/**
 * Names the Android keystore entry that protects an app's encrypted preferences. Only the alias is
 * made here; the key itself is created in the keystore on first use (see EncryptedPrefsFactory).
 */
public final class KeyAliasUtil {

    private KeyAliasUtil() {
    }

    public static String getMasterKeyAlias(Context context) {
        // Example: package a.b gives the alias a.b.master_key; a build with another package name
        // gets another alias and therefore another key.
        return context.getPackageName() + ".master_key";
    }
}
