/*
 * Points the resource-keyed accessors of IntKeyPreferences at the context's default shared
 * preferences.
 */
package com.norlelor.preferences;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The app's default shared preferences, the store the settings screen writes.
 */
public class AppPreferences extends IntKeyPreferences {

    public AppPreferences(Context context) {
        super(context, PreferenceManager.getDefaultSharedPreferences(context));
    }
}
