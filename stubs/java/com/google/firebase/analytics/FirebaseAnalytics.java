// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics; not served here), written from the callers.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Takes events and user properties and keeps nothing; nothing is sent anywhere.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final Context applicationContext;

    private FirebaseAnalytics(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * One instance per application (a test host's new application starts a new one).
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.applicationContext != appContext) {
            instance = new FirebaseAnalytics(appContext);
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
    }

    public void setUserProperty(String name, String value) {
    }
}
