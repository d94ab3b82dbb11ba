/*
 * Robolectric tests of the settings screen's currency update against a stub server. Each test taps
 * the preference, takes the service intent it started, runs CurrencySyncService synchronously and
 * waits for the progress dialog to close. The rows are then read back through the joined provider
 * URI. They show which currencies were added, renamed or removed and which became the base, along
 * with the stored sync time and the icon files saved.
 */
package com.norlelor.mycurrency.model.sync;

import static com.norlelor.mycurrency.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;


import app.screen.SettingsFragment;

import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;
import com.norlelor.mycurrency.settings.SettingsActivity;
import com.norlelor.preferences.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stub.server.RatesServer;

/** Settings' "update currencies": CurrencySyncService against the server's currency list. */
@RunWith(RobolectricTestRunner.class)
public class CurrencySyncTest {

    private RatesServer server;
    private Application app;
    private SettingsFragment fragment;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        AppTestSupport.startProviders();
        app = RuntimeEnvironment.getApplication();
        // The settings fragment sits in the activity's container, so preferences are found and
        // clicked through it.
        fragment = (SettingsFragment) Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Taps "update currencies" and runs the service it starts; waits for the progress dialog to close. */
    private void updateCurrencies() {
        fragment.findPreference(app.getString(R.string.prefs_update_currencies)).performClick();
        // The dialog must be showing before the service runs, so the later wait proves that the
        // service's end closed it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric records started services without running them, so the recorded intent is
        // handed to the service and handled on this thread.
        Robolectric.buildIntentService(CurrencySyncService.class, started).create().handleIntent();
        waitUntil("the dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void set(String where, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        // A null where updates every currency row.
        app.getContentResolver().update(CurrencyDBContract.CurrencyEntry.CONTENT_URI, values, where, null);
    }

    /** "CODE name base favourite rate" of each currency, by code. */
    private List<String> currencies() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(CurrencyDBContract.CurrencyEntry.buildCurrencyWithRateUri(),
                new String[]{"code", "name", "is_base_currency", "is_favorite", "rate"}, null, null, "code")) {
            while (c.moveToNext()) {
                // The rate goes through Java's double formatting, so small rates print in
                // scientific notation, as in 1.3109E-5.
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getInt(3) + " " + c.getDouble(4));
            }
        }
        return rows;
    }

    @Test
    public void addsUpdatesAndDeletesCurrenciesThenSkipsTheSameList() {
        // Monero, which the server no longer lists, is the base; the pound has an old name
        set(null, "is_base_currency", "0");
        set("code = 'XMR'", "is_base_currency", "1");
        set("code = 'GBP'", "name", "Pound");
        // After the flags above, Monero is the only base currency, and the server's list no longer
        // has it.
        updateCurrencies();

        List<String> rows = currencies();
        // The count is consistent with Bitcoin and Ethereum added and Monero dropped from the 46
        // bundled currencies; the new ones are not favourites.
        assertEquals(47, rows.size());
        assertTrue(rows.contains("BTC Bitcoin 0 0 1.3109E-5"));
        assertTrue(rows.contains("ETH Ethereum 0 0 3.7355E-4"));
        assertTrue(rows.contains("GBP British Pound 0 1 0.867"));
        // With the old base gone, the dollar became the base and stays a favourite.
        assertTrue(rows.contains("USD US Dollar 1 1 1.095"));
        assertTrue(rows.stream().noneMatch(row -> row.startsWith("XMR")));
        // The stored sync time now comes from the server's list and replaces the bundled one.
        assertEquals(1796083200000L, new AppPreferences(app).getLong(R.string.prefs_last_currency_sync, 0L));
        // the server's icons of the new currencies, where CurrencyIcons keeps them
        assertEquals(Set.of("BTC.png", "ETH.png"), Set.of(new File(app.getFilesDir(), "currency_icons").list()));

        // the same list again (same TTL): nothing changes
        set("code = 'GBP'", "name", "Pound");
        // Renaming the pound again shows whether the second run writes anything; with the same TTL
        // the list is skipped, so the old name survives.
        updateCurrencies();
        assertTrue(currencies().contains("GBP Pound 0 1 0.867"));
    }

    @Test
    public void aFailureClosesTheDialogAndShowsItsMessage() {
        // With the server stopped the request fails, yet the helper's wait still passes because
        // the failure closes the dialog too.
        server.stop();
        updateCurrencies();
        assertEquals(app.getString(R.string.strg_connection_error), ShadowToast.getTextOfLatestToast());
    }
}
