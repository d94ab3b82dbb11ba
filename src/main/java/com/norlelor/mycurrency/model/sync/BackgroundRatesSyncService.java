package com.norlelor.mycurrency.model.sync;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.widget.WidgetProvider;
import com.norlelor.preferences.AppPreferences;

import lib.core.util.Logger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles updating the exchange rates in the background
 */
public class BackgroundRatesSyncService extends Worker implements RatesUpdateCallback {
    private static final String LOG_TAG = Logger.makeLogTag(BackgroundRatesSyncService.class);

    /**
     * Static, so it is shared by every worker in the process. It counts the workers in
     * handleRatesUpdate, and isUpdating reports whether any is.
     */
    private static final AtomicInteger updating = new AtomicInteger();

    public BackgroundRatesSyncService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Both values are in seconds. WorkManager runs the job somewhere in the last flexSeconds of
     * each intervalSeconds window. For example, 3600 and 300 mean it runs during minutes 55 to 60
     * of each hour. WorkManager raises any interval below its 15-minute minimum.
     */
    private static PeriodicWorkRequest buildPeriodicRequest(Context context, long intervalSeconds, long flexSeconds) {
        WorkRequest.Builder<PeriodicWorkRequest.Builder, PeriodicWorkRequest> builder = new PeriodicWorkRequest.Builder(BackgroundRatesSyncService.class,
                intervalSeconds, TimeUnit.SECONDS,
                flexSeconds, TimeUnit.SECONDS);

        builder.setConstraints(buildNetworkConstraints(context));
        builder.addTag("rates_background_update_job");

        return builder.build();
    }

    /**
     * Labels are matched case-insensitively against the string resources. A label that matches
     * nothing, including an empty one, falls through to the weekly schedule. Every branch
     * overwrites the starting values.
     */
    private static PeriodicWorkRequest buildRequestForInterval(Context context, String selectedInterval) {
        long updateInterval = 60 * 60L; // 1 hour
        long updateFlex = 5 * 60L; // 5 minutes

        if (selectedInterval.equalsIgnoreCase(context.getString(R.string.update_interval_1min))) {
            updateInterval = 60L; // 1 minute
            updateFlex = 10L; // 10 seconds
        } else if (selectedInterval.equalsIgnoreCase(context.getString(R.string.update_interval_5min))) {
            updateInterval = 5 * 60L; // 5 minutes
            updateFlex = 30L; // 30 seconds
        } else if (selectedInterval.equalsIgnoreCase(context.getString(R.string.update_interval_15min))) {
            updateInterval = 15 * 60L; // 15 minutes
            updateFlex = 60L; // 1 minute
        } else if (selectedInterval.equalsIgnoreCase(context.getString(R.string.update_interval_1h))) {
            updateInterval = 60 * 60L; // 1 hour
            updateFlex = 5 * 60L; // 5 minutes
        } else if (selectedInterval.equalsIgnoreCase(context.getString(R.string.update_interval_1d))) {
            updateInterval = 24 * 60 * 60L; // 1 day
            updateFlex = 60 * 60L; // 1 hour
        } else {
            updateInterval = 7 * 24 * 60 * 60L; // 1 week
            updateFlex = 2 * 60 * 60L; // 2 hours
        }

        return buildPeriodicRequest(context, updateInterval, updateFlex);
    }

    /**
     * Schedule the background job
     */
    public static void scheduleBackgroundUpdate(Context context) {
        // Only a "1 day" selection goes through buildRequestForInterval. Any other frequency with
        // auto update on becomes every 8 hours with a 1 hour flex. With auto update off, the job
        // still runs weekly.
        AppPreferences preferences = new AppPreferences(context);
        boolean autoUpdateEnabled = preferences.getBoolean(R.string.prefs_autoupdate, R.bool.prefs_autoupdate_default);
        String updateFrequencyPreference = preferences.getString(R.string.prefs_update_frequency, R.string.prefs_update_frequency_default);

        PeriodicWorkRequest workRequest;
        if (autoUpdateEnabled && context.getString(R.string.update_interval_1d).equalsIgnoreCase(updateFrequencyPreference)) {
            /* USER HAS SELECTED 1D AS THE UPDATE INTERVAL */
            workRequest = buildRequestForInterval(context, updateFrequencyPreference);
        } else if (autoUpdateEnabled) {
            /* USER HAS ENABLED AUTO UPDATE */
            workRequest = buildPeriodicRequest(context, 8 * 60 * 60L, 60 * 60L); // 8 hours, 1 hour
        } else {
            /* USER HAS DISABLED AUTO UPDATE */
            workRequest = buildPeriodicRequest(context, 7 * 24 * 60 * 60L, 2 * 60 * 60L); // 1 week, 2 hours
        }

        WorkManager.getInstance().cancelAllWork();
        Logger.debug(LOG_TAG, "scheduleAppBackgroundUpdateJob: " + workRequest.toString());
        // REPLACE under this fixed name swaps out the pending periodic job, so repeated calls
        // never stack a second schedule.
        WorkManager.getInstance().enqueueUniquePeriodicWork("rates_background_update_job", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    /**
     * The auto update preference is read again here, so the extra constraint follows the stored
     * preference and not the branch chosen by the caller.
     */
    private static Constraints buildNetworkConstraints(Context context) {
        AppPreferences preferences = new AppPreferences(context);
        final boolean autoUpdateEnabled = preferences.getBoolean(R.string.prefs_autoupdate, R.bool.prefs_autoupdate_default);

        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);

        if (!autoUpdateEnabled) {
            builder.setRequiresCharging(true);
        }
        return builder.build();
    }

    public static boolean isUpdating() {
        return updating.get() > 0;
    }

    /**
     * Schedule a single background update job for the AppWidget
     */
    public static void scheduleWidgetForegroundUpdate() {
        // Unlike the periodic requests, this one-time request sets no network constraint.
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(BackgroundRatesSyncService.class);
        builder.setInitialDelay(0L, TimeUnit.MILLISECONDS);
        builder.addTag("rates_app_widget_foreground_update_job");
        OneTimeWorkRequest request = builder.build();

        // REPLACE means a second request before the first runs cancels it and queues a fresh one,
        // so two are never queued.
        WorkManager.getInstance().enqueueUniqueWork("rates_app_widget_foreground_update_job", ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * Handles downloading the newest exchange rates and
     * updating the database
     */
    @NonNull
    private ListenableWorker.Result handleRatesUpdate() {
        Logger.debug(LOG_TAG, "handleRatesUpdate()");
        Context context = getApplicationContext();

        // Notify the AppWidget that the rates update has started
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        getApplicationContext().sendBroadcast(intent);

        // The count is raised only after the start notifications go out and is lowered after the
        // finished broadcast. isUpdating therefore reads true across both result broadcasts.
        updating.incrementAndGet();
        // Do the actual work of updating the rates
        RatesUpdater updater = new RatesUpdater(context);
        boolean updateResult = updater.updateRates();

        // Send the update result broadcast
        onRatesUpdated(LocalBroadcastManager.getInstance(context), updateResult, updater.getErrorMessage());

        // Tell the AppWidget the rates update is finished
        Intent intentWidget = new Intent(context, WidgetProvider.class);
        intentWidget.setAction("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE");
        getApplicationContext().sendBroadcast(intentWidget);
        updating.decrementAndGet();

        // A failed update returns without rescheduling. A widget-triggered success re-registers
        // the periodic job, which restarts its schedule from this run.
        if (updateResult) {
            // Reschedule the periodic job after an update started from the AppWidget
            if (getTags().contains("rates_app_widget_foreground_update_job")) {
                scheduleBackgroundUpdate(context);
            }
            return ListenableWorker.Result.success();
        } else {
            return ListenableWorker.Result.failure();
        }
    }

    @Override
    public void onRatesUpdated(LocalBroadcastManager localBroadcastManager, boolean success, String errorMessage) {
        RatesUpdateBroadcaster.sendResult(this, localBroadcastManager, success, errorMessage);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // For the periodic background job, touch the remote config
        // only when its last fetch is more than a day old
        if (getTags().contains("rates_background_update_job")) {
            // If getInstance throws IllegalStateException, FirebaseApp.initializeApp is called and getInstance
            // is tried once more. If that also fails, the config step is skipped and the rate
            // update still runs.
            FirebaseRemoteConfig firebaseRemoteConfig = null;
            try {
                firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            } catch (IllegalStateException ex) {
                FirebaseApp.initializeApp(getApplicationContext());
                try {
                    firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
                } catch (IllegalStateException ignored) {
                }
            }

            if (firebaseRemoteConfig != null) {
                long lastFetch = firebaseRemoteConfig.getInfo().getFetchTimeMillis();
                // lastFetch is in milliseconds, and dividing by 1000 compares seconds to 86400. A
                // fetch 25 hours old gives 90000 > 86400, so fetchAndActivate() is called. A lastFetch of 0
                // always counts as stale.
                if (((System.currentTimeMillis() - lastFetch) / 1000) > (24 * 60 * 60L)) { // 24 hours
                    firebaseRemoteConfig.fetchAndActivate();
                }
            }
        }
        return handleRatesUpdate();
    }
}
