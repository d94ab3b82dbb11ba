// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config; not served here), written from the callers.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Remote config without a server: values are the in-app defaults read from an XML resource
 * ({@code <defaultsMap><entry><key/><value/></entry></defaultsMap>}); a fetch only records its time.
 * Both are kept in the app's private storage, as Firebase keeps them on the device, and read back
 * when a new process creates the instance. The calls finish at once and return completed tasks.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private static final String DEFAULTS_FILE = "remote_config_defaults";
    private static final String FETCH_FILE = "remote_config_fetch";
    private static final String KEY_FETCH_TIME = "fetch_time_millis";

    private final FirebaseApp app;
    private final SharedPreferences storedDefaults;
    private final SharedPreferences storedFetch;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
        Context context = app.getApplicationContext();
        storedDefaults = context.getSharedPreferences(DEFAULTS_FILE, Context.MODE_PRIVATE);
        storedFetch = context.getSharedPreferences(FETCH_FILE, Context.MODE_PRIVATE);
    }

    /**
     * @throws IllegalStateException if FirebaseApp.initializeApp has not run in this process
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /**
     * The default value of the key, or an empty string if there is none.
     */
    public String getString(String key) {
        return storedDefaults.getString(key, "");
    }

    public FirebaseRemoteConfigInfo getInfo() {
        final long fetchTime = storedFetch.getLong(KEY_FETCH_TIME, 0L);
        return () -> fetchTime;
    }

    /**
     * Records the fetch time unless the last fetch is younger than the minimum fetch interval. No
     * server means no new values, so the result is false (nothing newly activated).
     */
    public Task<Boolean> fetchAndActivate() {
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now - storedFetch.getLong(KEY_FETCH_TIME, 0L) >= settings.getMinimumFetchIntervalInSeconds() * 1000L) {
                storedFetch.edit().putLong(KEY_FETCH_TIME, now).apply();
            }
        }
        return Tasks.forResult(false);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        synchronized (this) {
            this.settings = settings;
        }
        return Tasks.forResult(null);
    }

    /**
     * Replaces the defaults with the entries of the XML resource.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        // cleared and filled, then applied only when the whole resource was read
        SharedPreferences.Editor editor = storedDefaults.edit().clear();
        XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    } else if ("value".equals(tag)) {
                        value = "";
                    }
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null && value != null) {
                        editor.putString(key, value);
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        } finally {
            parser.close();
        }
        editor.apply();
        return Tasks.forResult(null);
    }
}
