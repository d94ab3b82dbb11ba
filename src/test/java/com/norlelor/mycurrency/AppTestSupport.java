/*
 * Helpers shared by the app tests: they bring up the manifest's providers the way a real launch
 * does, start the local RatesServer and publish its URL, and pump the main looper while background
 * work finishes. Tests call startProviders before building activities, and they use waitUntil
 * wherever a result arrives from another thread.
 */
package com.norlelor.mycurrency;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stub.server.RatesServer;

/**
 * What the tests share: the app started as Android starts it, and waiting for its background work.
 */
public final class AppTestSupport {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AppTestSupport() {
    }

    /**
     * Creates the manifest's content providers, which Android creates before anything else runs
     * and Robolectric only on first use.
     */
    public static void startProviders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // as Android sets them: Robolectric leaves the process name null (WorkManager then takes
        // the app for a secondary process that runs no work) and starts outside touch mode, as
        // if a key had been pressed (the first focusable view, the amount field, takes focus)
        context.getApplicationInfo().processName = context.getPackageName();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);

        // GET_PROVIDERS is what fills the providers array; without that flag the field is null and
        // the loop would throw.
        ProviderInfo[] providers = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            // An authority attribute can list several authorities joined by ';', and the first one
            // is enough to create the provider; the client is closed at once because only the
            // creation is needed.
            context.getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();
        }
    }

    /** Starts the server stand-in on a free port and points the app at it. */
    public static RatesServer startServer() throws IOException {
        // Port 0 lets the system choose a free port, so runs never collide on a fixed one.
        RatesServer server = RatesServer.start(0);
        // This is a JVM-wide system property, and it stays set after the server stops.
        System.setProperty("mycurrency.api.url", server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is measured in wall-clock time because the background threads keep running
        // while this thread sleeps.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling first delivers anything the background work posted to the main thread before
            // the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The short sleep gives background threads time to finish without spinning the
                // CPU.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
