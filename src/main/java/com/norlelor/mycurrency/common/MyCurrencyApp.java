/*
 * Prepares process-wide services at startup and reacts when the whole app enters or leaves the
 * foreground. onCreate() makes the notification channel, initialises Firebase, runs the version
 * migration, then observes ProcessLifecycleOwner. The observer's onStart() counts launches and may
 * start a foreground rates sync, and onStop() schedules a background update.
 */
package com.norlelor.mycurrency.common;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.currency.AppVersionMigrator;

import lib.core.util.AppUtils;
import lib.core.util.Logger;

import com.google.firebase.FirebaseApp;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.model.sync.BackgroundRatesSyncService;
import com.norlelor.mycurrency.model.sync.ForegroundRatesSyncService;
import com.norlelor.preferences.AppPreferences;

public abstract class MyCurrencyApp extends Application implements DefaultLifecycleObserver {

    private static final String TAG = Logger.tag(MyCurrencyApp.class);

    static {
        // Runs once at class load, before any activity inflates resources, so AppCompat can use
        // vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void startSyncIfNeeded() {
        AppPreferences preferences = new AppPreferences(this);

        boolean autoUpdate = preferences.getBoolean(R.string.prefs_autoupdate, R.bool.prefs_autoupdate_default);
        boolean refreshOnStart = preferences.getBoolean(R.string.prefs_refresh_on_start, R.bool.prefs_refresh_on_start_default);
        int updateInterval = (int) AppUtils.parseInterval(preferences.getString(R.string.prefs_update_frequency, R.string.update_interval_1d), this);

        // A sync starts when refresh-on-start is set, or when auto-update is on and the parsed
        // interval is zero or less; with both settings off, nothing starts.
        if (refreshOnStart || (autoUpdate && updateInterval <= 0)) {
            // Start the rates synchronization service
            Intent intent = new Intent(this, ForegroundRatesSyncService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 this call is required, and the started service must then call
                // startForeground() promptly.
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo network = cm.getActiveNetworkInfo();

            // All three checks must pass; a missing ConnectivityManager also counts as no network.
            return (network != null && network.isAvailable() && network.isConnected());
        }

        return false;
    }

    @Override
    public void onStop(LifecycleOwner source) {
        Logger.d(TAG, "onMoveToBackground: APP is moving to background!");

        BackgroundRatesSyncService.scheduleBackgroundUpdate(this);
    }

    @Override
    public void onStart(LifecycleOwner source) {
        // Called when the first activity starts after the app was in the background, so each
        // return counts as one launch.
        Logger.d(TAG, "onMoveToForeground: APP is back to foreground!");

        // Increase app launches counter
        AppPreferences appPreferences = new AppPreferences(this);
        long launches = appPreferences.getLong(R.string.prefs_app_launches, 0L);

        appPreferences.putLong(R.string.prefs_app_launches, launches + 1);

        startSyncIfNeeded();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel (API 26+ only)
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = getString(R.string.app_name);
            // The app name is both the channel ID and the visible name, and the channel plays no
            // sound.
            NotificationChannel channel = new NotificationChannel(channelName, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelName);
            channel.setSound(null, null);

            notificationManager.createNotificationChannel(channel);
        }

        FirebaseApp.initializeApp(this);

        new AppVersionMigrator(new AppPreferences(this)).migrateAppVersion(this);

        // Observe the process lifecycle for foreground / background events
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }
}
