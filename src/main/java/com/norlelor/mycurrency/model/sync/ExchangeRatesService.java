/*
 * Downloads currency exchange rates in a scheduled job and writes them into the app's content
 * provider, and offers static helpers that schedule, reschedule and cancel those jobs. onRunJob
 * may first start a remote config fetch, but only for the job named "rates_background_update_job",
 * then hands off to handleRatesUpdate. handleRatesUpdate picks a rate source from the remote
 * config value, turns the fetched map into one batch of row updates, records the update time and
 * broadcasts start and finish intents through LocalBroadcastManager. The static updating flag
 * spans that work, and the scheduling helpers build their execution windows from the frequency
 * preference through intervalTrigger.
 */
package com.norlelor.mycurrency.model.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobTrigger;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.SimpleJobService;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import lib.core.util.Logger;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;
import com.norlelor.mycurrency.model.remote.RatesApiClient;
import com.norlelor.mycurrency.model.remote.RatesSource;
import com.norlelor.mycurrency.model.remote.RemoteRatesParser;
import com.norlelor.mycurrency.model.remote.NorlelorRatesSource;
import com.norlelor.preferences.AppPreferences;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class ExchangeRatesService extends SimpleJobService {
    private final static String logTag = Logger.makeLogTag(ExchangeRatesService.class);

    /**
     * Static and shared by every instance in the process. It is set at the start of an update and
     * cleared only in broadcastUpdateResult, so every exit from handleRatesUpdate has to
     * broadcast a result or the flag stays true.
     */
    private static boolean updating = false;

    public static boolean isUpdating() {
        return updating;
    }

    @Override
    public int onRunJob(JobParameters jobParameters) {
        // Check for remote config updates only in background update
        if ("rates_background_update_job".equals(jobParameters.e())) {
            FirebaseRemoteConfig remoteConfig;
            // getInstance throws IllegalStateException when Firebase has not been initialized in
            // this process, so the code initializes it and retries once. A second failure is
            // reported to Crashlytics and leaves the config null, which skips only the fetch and
            // not the rate update.
            try {
                remoteConfig = FirebaseRemoteConfig.getInstance();
            } catch (IllegalStateException e) {
                FirebaseApp.initializeApp(this);
                try {
                    remoteConfig = FirebaseRemoteConfig.getInstance();
                } catch (IllegalStateException ill) {
                    remoteConfig = null;
                    Crashlytics.log("Cannot initialize a FirebaseRemoteConfig instance in Service");
                    Crashlytics.logException(ill);
                }
            }

            if (remoteConfig != null) {
                long lastTime = remoteConfig.c().a();
                long currTime = System.currentTimeMillis();
                // The difference is in milliseconds, so it is divided by 1000 before being
                // compared with one day in seconds. For example, 90,000,000 ms gives 90,000 s,
                // which is more than 86,400 and triggers a fetch.
                if ((currTime - lastTime) / 1000 > 86400) {
                    fetchRemoteConfig(remoteConfig);
                }
            }
        }

        // The fetch is asynchronous, so values it activates may not be seen by this run's source
        // selection.
        return handleRatesUpdate(jobParameters);
    }

    /*
     * Downloads the exchange rates and stores them in the content provider
     */
    private int handleRatesUpdate(JobParameters jobParameters) {
        Logger.log(logTag, "handleRatesUpdate()");
        // Set before the start broadcast so a receiver reacting to it sees isUpdating() as true.
        updating = true;

        LocalBroadcastManager.getInstance(this).a(new Intent("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE"));

        RatesSource ratesSource;
        // Read on every run, so a changed data source value takes effect on the next job without a
        // reschedule.
        String dataSource = FirebaseRemoteConfig.getInstance().a("rates_data_source");
        // Only the exact value "norlelor" picks that source. Any other value, including null, goes
        // through the API client path.
        if ("norlelor".equals(dataSource)) {
            ratesSource = new NorlelorRatesSource();
        } else {
            // The app ID is resolved from the API key resource. A null result is treated as a
            // connection error, and the failure broadcast also clears the updating flag.
            String appID = new RatesApiClient(new AppPreferences(this), this).getAppId(getString(R.string.my_currency_api_key));
            if (appID == null) {
                broadcastUpdateResult(false, getString(R.string.strg_connection_error));
                return 2;
            }
            ratesSource = new RemoteRatesParser(appID);
        }

        // A null map means the fetch failed. An empty map still passes, applies an empty batch and
        // records a new last-update time.
        Map<String, Double> parsedRates = ratesSource.fetchRates();
        if (parsedRates == null) {
            broadcastUpdateResult(false, getString(R.string.strg_connection_error));
            return 2;
        }

        Set<Map.Entry<String, Double>> rateEntries = parsedRates.entrySet();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>(rateEntries.size());
        for (Map.Entry<String, Double> rateEntry : rateEntries) {
            // Each entry only updates existing rows whose currency_code equals the key, and no
            // rows are inserted. For example, the entry EUR=0.92 sets the rate column of the EUR
            // row, and a code missing from the table changes nothing.
            ContentProviderOperation op = ContentProviderOperation.newUpdate(CurrencyDBContract.CurrencyEntry.getContentUri())
                    .withSelection("currency_code = ?", new String[]{rateEntry.getKey()})
                    .withValue("rate", rateEntry.getValue())
                    .build();
            ops.add(op);
        }

        try {
            // All updates go in one batch under this authority string. A RemoteException or
            // OperationApplicationException is reported as a connection error.
            getContentResolver().applyBatch("com.norlelor.mycurrency", ops);
            // The timestamp is stored only after the batch has been applied without an exception.
            new AppPreferences(this).putLong(R.string.prefs_last_update, System.currentTimeMillis());

            // Schedule the next foreground update from the preferred frequency
            if (!jobParameters.h()) {
                // Passing 0 selects the frequency-based window. That call also cancels the pending
                // foreground job and schedules nothing when auto update is off.
                rescheduleForegroundUpdate(this, 0);
            }

            // The success broadcast follows the timestamp write and rescheduling, so receivers see
            // the final state.
            broadcastUpdateResult(true, null);
        } catch (RemoteException | OperationApplicationException e) {
            broadcastUpdateResult(false, getResources().getString(R.string.strg_connection_error));
            return 2;
        }

        return 0;
    }

    /*
     * Broadcasts the success or failure of an update, with an optional localized error message
     * on failure
     */
    private void broadcastUpdateResult(boolean success, String resultMessage) {
        // Cleared before sending, so receivers of the finished intent see isUpdating() as false.
        updating = false;
        Intent intent = new Intent("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE");
        // Carries the sending class name so receivers can tell which component finished the
        // update.
        intent.putExtra("com.norlelor.mycurrency.intent.extra.SENDER", this.getClass().getName());
        intent.putExtra("com.norlelor.mycurrency.intent.extra.SUCCESS", success);
        // The message is attached only for a failure with a non-null text; success never carries
        // one.
        if (!success && resultMessage != null)
            intent.putExtra("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG", resultMessage);
        LocalBroadcastManager.getInstance(this).a(intent);
    }

    /*
     * Returns an Execution Window relative to the current time, according to preferences selection
     * of periodic frequency, or default of [1 week, 1 week+2h]
     */
    public static JobTrigger intervalTrigger(Context context, String frequency) {
        int lowerBound;
        int upperBound;
        if (frequency == null) {
            //Default
            lowerBound = 604800;
            upperBound = 612000;
        } else {
            // Frequencies are compared case-insensitively against string resources, so a stored
            // preference must equal one of these texts. Each window adds some slack; for example,
            // 1h gives [3600, 3900] seconds.
            if (frequency.equalsIgnoreCase(context.getString(R.string.update_interval_1min))) {
                lowerBound = 60;
                upperBound = lowerBound + 10;
            } else if (frequency.equalsIgnoreCase(context.getString(R.string.update_interval_5min))) {
                lowerBound = 300;
                upperBound = lowerBound + 30;
            } else if (frequency.equalsIgnoreCase(context.getString(R.string.update_interval_15min))) {
                lowerBound = 900;
                upperBound = lowerBound + 60;
            } else if (frequency.equalsIgnoreCase(context.getString(R.string.update_interval_1h))) {
                lowerBound = 3600;
                upperBound = lowerBound + 300;
            } else if (frequency.equalsIgnoreCase(context.getString(R.string.update_interval_1d))) {
                lowerBound = 86400;
                upperBound = lowerBound + 3600;
            } else { // weekly for any other frequency
                lowerBound = 604800;
                upperBound = lowerBound + 7200;
            }
        }
        // Both bounds are seconds counted from when the job is scheduled.
        return Trigger.executionWindow(lowerBound, upperBound);
    }


    /*
     * Schedules an immediate, non recurring, on demand job
     */
    public static void scheduleForegroundUpdate(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // Any pending foreground job with the same name is cancelled first, so repeated calls
        // leave one immediate job.
        dispatcher.cancel("rates_foreground_update_Job");
        JobTrigger trigger = Trigger.NOW;
        dispatcher.b(dispatcher.b()
                .a(ExchangeRatesService.class)
                .a("rates_foreground_update_Job")
                .a(trigger)
                .b(false)
                .a(true)
                .j());
    }

    /*
     * Schedules the foreground update job if auto update is enabled: immediately for negative
     * seconds, after the given seconds for positive ones, or by the preferred frequency for zero
     */
    public static void rescheduleForegroundUpdate(Context context, int seconds) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        // The cancel happens before the auto update check, so with auto update off this call only
        // removes the pending job.
        dispatcher.cancel("rates_foreground_update_Job");

        AppPreferences prefs = new AppPreferences(context);
        boolean autoupdate = prefs.getBoolean(R.string.prefs_autoupdate, R.bool.prefs_autoupdate_default);
        if (!autoupdate)
            return;

        String frequency = prefs.getString(R.string.prefs_update_frequency, R.string.prefs_update_frequency_default);

        JobTrigger trigger;
        boolean replaceCurrent;
        // A negative value runs now. A positive value gives a zero-width window, for example 30
        // gives [30, 30]. Zero uses the frequency preference.
        if (seconds < 0) {
            replaceCurrent = false;
            trigger = Trigger.NOW;
        } else if (seconds > 0) {
            replaceCurrent = false;
            trigger = Trigger.executionWindow(seconds, seconds);
        } else {
            // Only the frequency-based case sets this to true.
            replaceCurrent = true;
            trigger = intervalTrigger(context, frequency);
        }

        dispatcher.a(dispatcher.b()
                .a(ExchangeRatesService.class)
                .a("rates_foreground_update_Job")
                .b(replaceCurrent)
                .a(trigger)
                .a(true)
                .a(RetryStrategy.a)
                .j());
    }

    /*
     * Schedules the background update job
     */
    public static void scheduleBackgroundUpdate(Context context) {
        JobTrigger trigger;
        AppPreferences prefs = new AppPreferences(context);
        boolean autoUpdate = prefs.getBoolean(R.string.prefs_autoupdate, R.bool.prefs_autoupdate_default);
        String frequency = prefs.getString(R.string.prefs_update_frequency, R.string.prefs_update_frequency_default);

        ArrayList<Integer> allowedNetworks = new ArrayList<>();
        // Network value 2 is always allowed; value 4 is added only when auto update is off.
        allowedNetworks.add(2);

        // weekly check
        trigger = intervalTrigger(context, null);

        // With auto update on, a daily frequency uses the daily window [86400, 90000]. Any other
        // frequency gets a fixed window of 8 to 9 hours.
        if (autoUpdate && context.getString(R.string.update_interval_1d).equalsIgnoreCase(frequency))
            trigger = intervalTrigger(context, frequency);
        else if (autoUpdate)
            trigger = Trigger.executionWindow(28800, 32400); // between 8 and 9 hours from now
        else
            allowedNetworks.add(4);

        // The builder takes an int array, so the list is copied element by element.
        int[] networkTypes = new int[allowedNetworks.size()];
        for (int i = 0; i < allowedNetworks.size(); i++) {
            networkTypes[i] = allowedNetworks.get(i);
        }

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        dispatcher.a();

        dispatcher.a(dispatcher.b()
                .a(ExchangeRatesService.class)
                .a("rates_background_update_job")
                .b(true)
                .a(trigger)
                .a(true)
                .a(RetryStrategy.a)
                .a(networkTypes)
                .a(2)
                .j());
    }

    /*
     * Cancel all pending update check jobs
     */
    public static void cancelAllUpdates(Context context) {
        new FirebaseJobDispatcher(new GooglePlayDriver(context)).a();

    }

    /*
     * Fetches the remote config and activates it when the fetch succeeds
     */
    private void fetchRemoteConfig(FirebaseRemoteConfig remoteConfig) {
        Logger.log(logTag, "updateRemoteConfig: Time since last update > 1d");
        // The cache expiration is 43200 seconds. It drops to 0 when c().b().a() is true, so the
        // fetch ignores cached values.
        long cacheExp = 43200; // 12h cache
        if (remoteConfig.c().b().a())
            cacheExp = 0; // Ignore cache

        // The listener runs when the fetch task completes. On success it calls b() on the same
        // config. On failure it only logs.
        remoteConfig.fetch(cacheExp)
                .a(task -> {
                    if (task.b()) {
                        Logger.log(logTag, "Fetch Succeeded");
                        remoteConfig.b();
                    } else {
                        Logger.log(logTag, "Fetch failed");
                    }
                });
    }
}
