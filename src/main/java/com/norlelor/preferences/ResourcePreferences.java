/*
 * Opens the private preferences file named by a string resource and exposes it through the
 * resource-keyed accessors; the name is resolved once, in the constructor.
 */
package com.norlelor.preferences;

import android.content.Context;

/**
 * A private preferences file whose name is a string resource.
 */
public class ResourcePreferences extends IntKeyPreferences {

    public ResourcePreferences(Context context, int nameRes) {
        super(context, context.getSharedPreferences(context.getString(nameRes), Context.MODE_PRIVATE));
    }
}
