// Stand-in for Firebase (com.google.firebase:firebase-common; not served here), written from the callers.
package com.google.firebase;

import android.content.Context;

/**
 * Holds the application context for the other Firebase stand-ins. Nothing is contacted.
 */
public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Initialises the default app; later calls with the same application return the same instance.
     * A different application object (a test host brings a new one per test) counts as a new
     * process and starts a fresh default app.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.applicationContext != appContext) {
            instance = new FirebaseApp(appContext);
        }
        return instance;
    }

    /**
     * The default app, used by the remote config stand-in.
     *
     * @throws IllegalStateException if initializeApp has not run in this process
     */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("No app yet: initializeApp comes first.");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
