/*
 * Tests what MyCurrencyApp does at start and through the process lifecycle: creating the
 * notification channel, migrating the app version, counting launches, the optional sync on start,
 * and scheduling the background job in WorkManager. scheduledHours reads the period of the pending
 * job from WorkManager's database. The last test drives the version migrator directly on stored
 * preferences.
 */
package com.norlelor.mycurrency.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.preference.PreferenceManager;
import androidx.work.impl.WorkManagerImpl;

import app.currency.AppVersionMigrator;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.model.database.CurrencyDBContract.ExchangeRateEntry;
import com.norlelor.mycurrency.model.sync.BackgroundRatesSyncService;
import com.norlelor.mycurrency.model.sync.ForegroundRatesSyncService;
import com.norlelor.preferences.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;

import stub.server.RatesServer;

/**
 * Each test takes its app off the process lifecycle's registry (checking that onCreate put it
 * there) and calls the app's observer callbacks itself with the process owner, as the registry
 * does when the app's first activity starts and its last one stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {

    /**
     * JUnit makes a new instance for each test, so these fields are read after that test's
     * application has already run onCreate.
     */
    private final MyCurrencyApp app = (MyCurrencyApp) RuntimeEnvironment.getApplication();
    private final LifecycleOwner process = ProcessLifecycleOwner.get();
    private final LifecycleRegistry registry = (LifecycleRegistry) process.getLifecycle();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private RatesServer server;
    /**
     * The observer count taken while the app is still registered.
     */
    private int observersWithApp;

    @Before
    public void start() throws Exception {
        // Removing the app means only the test's own calls reach onStart and onStop; the count
        // taken just before proves that onCreate had registered it.
        observersWithApp = registry.getObserverCount();
        registry.removeObserver(app);
        AppTestSupport.startProviders();
    }

    @After
    public void stop() {
        // Only the first test starts a server.
        if (server != null) {
            server.stop();
        }
    }

    private String key(int res) {
        return app.getString(res);
    }

    /** The period of the background job WorkManager holds, in hours. */
    private long scheduledHours() throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        // its serial executor answers after the scheduling before; Room refuses the main thread
        String id = workManager.getWorkInfosForUniqueWork("rates_background_update_job").get().stream()
                .filter(info -> !info.getState().isFinished()).findFirst().get().getId().toString();
        // The DAO is called on another thread because Room refuses main-thread queries;
        // intervalDuration is in milliseconds, so 86,400,000 / 3,600,000 = 24.
        return CompletableFuture.supplyAsync(
                () -> workManager.getWorkDatabase().workSpecDao().getWorkSpec(id).intervalDuration).get() / 3_600_000;
    }

    @Test
    public void startCreatesChannelAndMigratesForegroundCountsAndSyncsBackgroundSchedules() throws Exception {
        // The channel's id is the app_name string, and it has no sound.
        assertNull(app.getSystemService(NotificationManager.class).getNotificationChannel(key(R.string.app_name)).getSound());
        FirebaseRemoteConfig.getInstance(); // usable at once: the start initialised Firebase
        // The start has already raised the stored version to 75.
        assertEquals(75, prefs.getInt(key(R.string.prefs_app_version), 0));
        assertEquals("the app observes the process lifecycle", observersWithApp - 1, registry.getObserverCount());

        // Clearing the services started during the start leaves only what onStart starts.
        shadowOf(app).clearStartedServices();
        long launches = prefs.getLong(key(R.string.prefs_app_launches), 0);
        // With refresh on start off, a launch is counted and no service is started.
        app.onStart(process);
        assertEquals(launches + 1, prefs.getLong(key(R.string.prefs_app_launches), 0));
        assertNull(shadowOf(app).getNextStartedService());

        server = AppTestSupport.startServer();
        // commit writes synchronously, so the next onStart sees the flag.
        prefs.edit().putBoolean(key(R.string.prefs_refresh_on_start), true).commit();
        app.onStart(process);
        assertEquals(launches + 2, prefs.getLong(key(R.string.prefs_app_launches), 0));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundRatesSyncService.class.getName(), sync.getComponent().getClassName());
        // The recorded sync runs synchronously and writes the server's rates.
        Robolectric.buildIntentService(ForegroundRatesSyncService.class, sync).create().handleIntent();
        // The rate is read back through the content provider.
        try (Cursor usd = app.getContentResolver().query(ExchangeRateEntry.CONTENT_URI, new String[]{"rate"},
                "currency_code = 'USD'", null, null)) {
            usd.moveToFirst();
            assertEquals(1.16009, usd.getDouble(0), 0); // the stand-in's rate, not the bundled 1.095
        }

        // Stopping schedules the background job, and with default preferences its period is 24
        // hours.
        app.onStop(process);
        assertEquals(24, scheduledHours());
    }

    @Test
    public void backgroundJobRunsEvery8HoursForOtherFrequenciesAndWeeklyWithoutAutoUpdate() throws Exception {
        // An hourly foreground frequency gives a background job every 8 hours.
        prefs.edit().putString(key(R.string.prefs_update_frequency), key(R.string.update_interval_1h)).commit();
        BackgroundRatesSyncService.scheduleBackgroundUpdate(app);
        assertEquals(8, scheduledHours());
        // Turning auto-update off stretches the period to a week, 7 × 24 = 168 hours.
        prefs.edit().putBoolean(key(R.string.prefs_autoupdate), false).commit();
        BackgroundRatesSyncService.scheduleBackgroundUpdate(app);
        assertEquals(7 * 24, scheduledHours());
    }

    @Test
    public void freshInstallClearsLaunchesAndAnOlderVersionIsRaisedKeepingThem() {
        String version = key(R.string.prefs_app_version);
        String launches = key(R.string.prefs_app_launches);
        // Version 60 is older than 75, so it is raised while the 5 launches are kept.
        prefs.edit().putInt(version, 60).putLong(launches, 5).commit();
        new AppVersionMigrator(new AppPreferences(app)).migrateAppVersion(app);
        assertEquals(75, prefs.getInt(version, 0));
        assertEquals(5, prefs.getLong(launches, 0));

        // A missing version counts as a fresh install, so the launch count is removed.
        prefs.edit().remove(version).commit();
        new AppVersionMigrator(new AppPreferences(app)).migrateAppVersion(app);
        assertEquals(75, prefs.getInt(version, 0));
        assertFalse(prefs.contains(launches));
    }
}
