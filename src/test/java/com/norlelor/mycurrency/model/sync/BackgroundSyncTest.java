/*
 * Robolectric tests of the background rates sync as WorkManager runs it, against a local stub
 * rates server. A local-broadcast receiver records the start and finish broadcasts the job sends.
 * Each test waits until both have arrived, then checks the dollar rate the job wrote and whether
 * remote config was fetched. The periodic job is enqueued by the app's process-stop callback and
 * started by hand. The widget's one-off job runs by itself and schedules the periodic job again.
 */
package com.norlelor.mycurrency.model.sync;

import static com.norlelor.mycurrency.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.common.MyCurrencyApp;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stub.server.RatesServer;

/** BackgroundRatesSyncService as WorkManager runs it: the periodic job and the widget's one-off job. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    private RatesServer server;
    private Context context;
    private WorkManager workManager;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        context = RuntimeEnvironment.getApplication();
        AppTestSupport.startProviders();
        workManager = WorkManager.getInstance(context);
        // Both actions go to one receiver, so the list keeps the order in which start and finish
        // arrived.
        IntentFilter filter = new IntentFilter("com.norlelor.mycurrency.intent.action.START_RATES_UPDATE");
        filter.addAction("com.norlelor.mycurrency.intent.action.FINISHED_RATES_UPDATE");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String success = "com.norlelor.mycurrency.intent.extra.SUCCESS";
                // substring(38) drops the 38 characters of the shared prefix
                // com.norlelor.mycurrency.intent.action., so an entry reads "FINISHED_RATES_UPDATE
                // true" when the success extra is present.
                broadcasts.add(intent.getAction().substring(38) + (intent.hasExtra(success) ? " " + intent.getBooleanExtra(success, false) : ""));
            }
        }, filter);
    }

    @After
    public void stop() {
        // Each test starts its own server, so this stops it before the next test.
        server.stop();
    }

    private double dollarRate() {
        try (Cursor cursor = context.getContentResolver().query(CurrencyDBContract.ExchangeRateEntry.CONTENT_URI,
                new String[]{"rate"}, "currency_code = 'USD'", null, null)) {
            // Reads the first USD row of the rates table; the tests expect exactly one.
            cursor.moveToFirst();
            return cursor.getDouble(0);
        }
    }

    private WorkInfo uniqueWork(String name) {
        try {
            // Returns the first entry of the unique work, or null when nothing was enqueued under
            // the name; the future's checked exceptions become an AssertionError so this can run
            // inside waitUntil's lambdas.
            return workManager.getWorkInfosForUniqueWork(name).get().stream().findFirst().orElse(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void thePeriodicJobScheduledInTheBackgroundUpdatesRatesAndRemoteConfig() throws Exception {
        // the app goes to the background (its process lifecycle observer's callback)
        ((MyCurrencyApp) context).onStop(ProcessLifecycleOwner.get());
        // Calling the lifecycle callback directly enqueues the periodic unique work without
        // changing the real process state.
        WorkInfo job = uniqueWork("rates_background_update_job");
        assertEquals(WorkInfo.State.ENQUEUED, job.getState());

        // Its first run starts when the system's job scheduler starts it (SystemJobService calls
        // startWork with the work's id); run it now instead of waiting for the scheduler.
        WorkManagerImpl.getInstance(context).startWork(job.getId().toString());
        waitUntil("the job's end", () -> broadcasts.size() == 2);
        assertEquals(List.of("START_RATES_UPDATE", "FINISHED_RATES_UPDATE true"), broadcasts);
        // The delta of 0 demands exactly the rate the stub server answers with.
        assertEquals(1.16009, dollarRate(), 0);
        // The periodic job also fetches remote config, and a fetch time above zero shows that it
        // did.
        assertTrue(FirebaseRemoteConfig.getInstance().getInfo().getFetchTimeMillis() > 0);
    }

    @Test
    public void theWidgetsOneOffJobUpdatesRatesAndSchedulesThePeriodicJobAgain() throws Exception {
        // Waiting for the cancel to finish ensures no leftover periodic work can satisfy the final
        // check.
        workManager.cancelAllWork().getResult().get(); // what earlier tests' apps left
        BackgroundRatesSyncService.scheduleWidgetForegroundUpdate();
        waitUntil("the job's end", () -> broadcasts.size() == 2);
        assertEquals(List.of("START_RATES_UPDATE", "FINISHED_RATES_UPDATE true"), broadcasts);
        assertEquals(1.16009, dollarRate(), 0);
        // The one-off job leaves remote config unfetched, so its fetch time stays 0.
        assertEquals(0, FirebaseRemoteConfig.getInstance().getInfo().getFetchTimeMillis());
        // The periodic job is enqueued again only after the one-off job ends, so the check polls
        // instead of reading once.
        waitUntil("the periodic job", () -> uniqueWork("rates_background_update_job") != null
                && uniqueWork("rates_background_update_job").getState() == WorkInfo.State.ENQUEUED);
    }
}
