/*
 * Robolectric tests of the currency database, read back through the app's content provider, so the
 * helper creates or upgrades the file on first access. Each test either starts from a fresh
 * install under a locale qualifier, or first writes an older file and lets the next provider query
 * migrate it. The older file is either a legacy schema at version 10 or today's tables marked
 * version 11. Rows are read as SQL expressions joined into strings, such as code, name and the two
 * flag digits. The later tests drive the locale-change receiver and the sync service's reset
 * intent, then check names, favourites, rates and the stored last-sync time.
 */
package com.norlelor.mycurrency.model.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.common.LocaleChangeReceiver;
import com.norlelor.mycurrency.model.sync.CurrencySyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.TreeMap;

/** The database as CurrencyDatabaseHelper creates, upgrades and renames it and CurrencySyncService seeds it. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyDatabaseTest {

    /**
     * Reads and writes go through this context's content resolver, so they reach the app's
     * provider instead of opening the file.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        AppTestSupport.startProviders();
    }

    /** Code, name, favourite and base flags. */
    private List<String> currencies(String selection) {
        // The two flags follow the name with no space between them: "USD US Dollar 11" is a
        // favourite and the base, while "GBP British Pound 10" is a favourite only.
        return rows("code || ' ' || name || ' ' || is_favorite || is_base_currency", selection);
    }

    /** The currencies with a rate, through the app's provider. */
    private List<String> rows(String column, String selection) {
        List<String> rows = new ArrayList<>();
        // The with-rate URI joins currencies to their rates, so a currency without a rate row is
        // absent; ordering by code keeps the lists comparable.
        try (Cursor c = context.getContentResolver().query(CurrencyDBContract.CurrencyEntry.buildCurrencyWithRateUri(),
                new String[]{column}, selection, null, "code")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0));
            }
        }
        return rows;
    }

    // India's currency is not among the default favourites
    @Test
    @Config(qualifiers = "en-rIN")
    public void firstOpenFillsEveryBundledCurrencyWithNameRateFavouritesAndLocaleBase() {
        TreeMap<String, Double> bundled = new TreeMap<>();
        // Each line of the bundled list reads CODE=rate; a line that does not split into exactly
        // two parts is skipped.
        Scanner lines = new Scanner(context.getResources().openRawResource(R.raw.initial_rates));
        while (lines.hasNextLine()) {
            String[] line = lines.nextLine().split("=");
            if (line.length == 2) {
                bundled.put(line[0], Double.valueOf(line[1]));
            }
        }
        TreeMap<String, Double> rates = new TreeMap<>();
        try (Cursor c = context.getContentResolver().query(CurrencyDBContract.CurrencyEntry.buildCurrencyWithRateUri(),
                new String[]{"code", "name", "rate"}, null, null, null)) {
            while (c.moveToNext()) {
                // A currency's display name is the string resource named by its code, looked up in
                // the test's locale.
                int name = context.getResources().getIdentifier(c.getString(0), "string", context.getPackageName());
                assertEquals(context.getString(name), c.getString(1));
                rates.put(c.getString(0), c.getDouble(2));
            }
        }
        assertEquals(46, bundled.size());
        // The join must yield exactly the bundled codes and rates, so every bundled currency got
        // both rows; in the favourites checked below, INR, the en-IN locale's currency, carries
        // the base flag.
        assertEquals(bundled, rates);
        // the favourites, with the base flag
        assertEquals(List.of("AUD0", "BRL0", "CAD0", "CHF0", "CNY0", "EUR0", "GBP0", "INR1", "JPY0", "USD0"),
                rows("code || is_base_currency", "is_favorite = 1"));
        // the bundled list's time counts as the last currency sync
        assertEquals(1704067200000L, PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(context.getString(R.string.prefs_last_currency_sync), 0));
    }

    // Nigeria's currency has no bundled rate
    @Test
    @Config(qualifiers = "en-rNG")
    public void aLocaleCurrencyWithoutARateLeavesTheUsDollarTheBase() {
        // The dollar is both a favourite and the base, as the trailing 11 shows.
        assertEquals(List.of("USD US Dollar 11"), currencies("is_base_currency = 1"));
    }

    @Test
    public void legacyDatabaseIsRebuiltKeepingFavouritesAndHomeCurrency() {
        // An older install's file: table currencies in curdb with the old column names, stamped
        // version 10 and closed before any provider access, so the helper opens and migrates it.
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("curdb"), null);
        legacy.execSQL("CREATE TABLE currencies (isoCode text, homeCurrency integer, favorite integer)");
        legacy.execSQL("INSERT INTO currencies VALUES ('SEK', 1, 1), ('XAU', 0, 1), ('USD', 0, 0)");
        legacy.setVersion(10);
        legacy.close();

        // The rebuilt file holds all 46 bundled currencies, but only the legacy favourites stay
        // favourites: SEK keeps its home flag as the base, XAU stays a favourite, and USD is not
        // one.
        assertEquals(46, currencies(null).size());
        assertEquals(List.of("SEK Swedish Krona 11", "XAU Gold (troy ounce) 10"), currencies("is_favorite = 1"));
    }

    @Test
    public void version11KeepsItsRowsAndRefreshesTheNames() {
        // version 11 has today's tables: made by the app's helper, then marked 11
        CurrencyDatabaseHelper helper = new CurrencyDatabaseHelper(context);
        SQLiteDatabase v11 = helper.getWritableDatabase();
        // The comparisons give 1 only on the NOK row, so NOK becomes the sole favourite and base,
        // and every name becomes Old.
        v11.execSQL("UPDATE currency SET name = 'Old', is_favorite = code = 'NOK', is_base_currency = code = 'NOK'");
        v11.execSQL("UPDATE exchange_rate SET rate = 9 WHERE currency_code = 'NOK'");
        // Setting version 11 and closing the helper leaves a file that the provider opens as an
        // upgrade from 11.
        v11.setVersion(11);
        helper.close();

        // The upgrade rewrites every name from resources but keeps NOK's flags and its rate of 9.
        assertEquals(List.of(), currencies("name = 'Old'"));
        assertEquals(List.of("NOK Norwegian Krone 11"), currencies("is_favorite = 1 AND rate = 9"));
    }

    @Test
    public void localeChangeRewritesTheNamesInTheNewLanguage() {
        assertEquals(List.of("GBP British Pound 10"), currencies("code = 'GBP'"));
        // Switching the qualifiers changes the resources to German, but the rows keep their
        // English names until the receiver runs.
        RuntimeEnvironment.setQualifiers("de");
        // another broadcast delivered to the receiver changes nothing
        new LocaleChangeReceiver().onReceive(context, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(List.of("GBP British Pound 10"), currencies("code = 'GBP'"));

        // The real locale broadcast reaches the registered receiver only after the looper idles;
        // the name is then rewritten in German.
        context.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("GBP Britisches Pfund 10"), currencies("code = 'GBP'"));
    }

    @Test
    public void upgradeToDefaultStateInsertsTheBundledCryptoCurrenciesAgainWhenNoSyncIsStored() {
        // crypto currencies gone astray: one deleted, one with another rate
        context.getContentResolver().delete(CurrencyDBContract.CurrencyEntry.CONTENT_URI, "code = 'XRP'", null);
        // Deleting through the currency table URI removes XRP from the join, and the rate update
        // changes only BCH.
        ContentValues values = new ContentValues();
        values.put("rate", 2.5);
        context.getContentResolver().update(CurrencyDBContract.ExchangeRateEntry.CONTENT_URI, values, "currency_code = 'BCH'", null);
        Intent upgrade = new Intent("com.norlelor.mycurrency.intent.action.UPGRADE_TO_DEFAULT_STATE")
                .setClass(context, CurrencySyncService.class);
        // printf with %g prints six significant digits, as in 0.015385.
        String crypto = "code || ' ' || name || ' ' || printf('%g', rate)";

        // with the sync the database creation stored
        Robolectric.buildIntentService(CurrencySyncService.class, upgrade).create().handleIntent();
        // With the last-sync time that database creation stored, the reset leaves the damaged rows
        // alone: XRP stays missing and BCH keeps 2.5.
        assertEquals(List.of("BCH Bitcoin Cash 2.5", "ETC Ethereum Classic 0.05", "LTC Litecoin 0.015385",
                "XMR Monero 0.006667"), rows(crypto, "is_virtual = 1"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String lastSync = context.getString(R.string.prefs_last_currency_sync);
        // Once the stored time is removed, the same intent reinserts the bundled crypto currencies
        // and their rates and stores the bundled list's time again.
        prefs.edit().remove(lastSync).commit();
        Robolectric.buildIntentService(CurrencySyncService.class, upgrade).create().handleIntent();
        assertEquals(List.of("BCH Bitcoin Cash 0.004348", "ETC Ethereum Classic 0.05", "LTC Litecoin 0.015385",
                "XMR Monero 0.006667", "XRP Ripple 1.7857"), rows(crypto, "is_virtual = 1"));
        assertEquals(1704067200000L, prefs.getLong(lastSync, 0));
    }
}
