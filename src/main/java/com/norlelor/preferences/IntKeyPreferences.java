/*
 * Wraps one SharedPreferences instance and turns each string resource id into its key text through
 * the context on every call, so subclasses only choose which preferences instance to wrap. Every
 * write uses apply.
 */
package com.norlelor.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences whose keys are string resource ids. A default passed as an int next to a
 * boolean or String value is a resource id too; a long, float or int default is the value itself.
 */
public abstract class IntKeyPreferences {

    protected final Context context;
    private final SharedPreferences preferences;

    protected IntKeyPreferences(Context context, SharedPreferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    /**
     * getString throws Resources.NotFoundException for an id that is not a string resource.
     */
    private String key(int keyRes) {
        return context.getString(keyRes);
    }

    public boolean contains(int keyRes) {
        return preferences.contains(key(keyRes));
    }

    /**
     * The String overloads take a raw key, for entries whose names are not resources.
     */
    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public void remove(int keyRes) {
        remove(key(keyRes));
    }

    public void remove(String key) {
        // apply updates memory at once and writes to disk in the background; nothing reports a
        // failed write.
        preferences.edit().remove(key).apply();
    }

    public boolean getBoolean(int keyRes, int defaultRes) {
        // The default comes from a bool resource, which is read again on every call.
        return preferences.getBoolean(key(keyRes), context.getResources().getBoolean(defaultRes));
    }

    public String getString(int keyRes, int defaultRes) {
        return preferences.getString(key(keyRes), context.getString(defaultRes));
    }

    public int getInt(int keyRes, int defaultValue) {
        return preferences.getInt(key(keyRes), defaultValue);
    }

    public void putInt(int keyRes, int value) {
        preferences.edit().putInt(key(keyRes), value).apply();
    }

    public long getLong(int keyRes, long defaultValue) {
        return preferences.getLong(key(keyRes), defaultValue);
    }

    public long getLongWithDefaultRes(int keyRes, int defaultRes) {
        // The default string is parsed before the lookup, so text that is not a plain decimal
        // throws NumberFormatException even when the key is set; "3600000" gives 3600000L.
        return getLong(keyRes, Long.parseLong(context.getString(defaultRes)));
    }

    public void putLong(int keyRes, long value) {
        preferences.edit().putLong(key(keyRes), value).apply();
    }

    public void put(int keyRes, long value) {
        // Same as putLong.
        putLong(keyRes, value);
    }

    public float getFloat(int keyRes, float defaultValue) {
        return preferences.getFloat(key(keyRes), defaultValue);
    }

    public void putFloat(int keyRes, float value) {
        preferences.edit().putFloat(key(keyRes), value).apply();
    }
}
