/*
 * Creates, seeds and upgrades the SQLite database behind the currency provider. On first creation
 * onCreate builds the currency and exchange_rate tables with their indexes. populateInitialData
 * then parses bundled raw resources and hands the currency list and rate map to insertCurrencies,
 * which writes both tables in one transaction. The favorites and baseCurrency fields carry state
 * between steps: onUpgrade from a pre-11 schema fills them from the old currencies table before
 * rebuilding, and insertCurrencies falls back to defaults for whatever is still unset. Display
 * names come from string resources keyed by currency code, both at insert time and in
 * updateCurrencyNames.
 */
package com.norlelor.mycurrency.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Process;

import app.currency.Currency;
import app.currency.parse.CurrencyListParser;
import app.currency.parse.StreamReader;
import app.currency.parse.TextRateParser;
import lib.core.util.Logger;

import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.model.sync.CurrencySyncService;
import com.norlelor.preferences.AppPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Helps management of the MyCurrency database.
 */
public class CurrencyDatabaseHelper extends SQLiteOpenHelper
{
    private static final String TAG = Logger.makeLogTag(CurrencyDatabaseHelper.class);

    private static final String DATABASE_NAME = "curdb";
    /**
     * Raising this runs onUpgrade on existing installs. Versions below OLDEST_CURRENT_SCHEMA_VERSION are
     * rebuilt, and version 11 only gets the name refresh, so a new schema step needs its own
     * branch there.
     */
    private static final int DATABASE_VERSION = 12;

    /**
     * Oldest database version with the current schema.
     */
    private static final int OLDEST_CURRENT_SCHEMA_VERSION = 11;

    /**
     * Initial favorite currencies. Used as a backup for legacy database.
     */
    private static final String[] CURRENCY_CODES = {
            "AUD", "BRL", "CAD", "CHF", "CNY", "EUR", "GBP", "JPY", "USD"
    };

    /**
     * The current list of favorite currencies.
     */
    private List<String> favorites;
    /**
     * The current base currency.
     */
    private String baseCurrency;

    /**
     * Kept for resource lookups and preferences in the seeding methods, which run after
     * construction, inside onCreate or onUpgrade.
     */
    private final Context context;

    /**
     * Instantiates a new {@link CurrencyDatabaseHelper helper}.
     * @param context current context.
     */
    public CurrencyDatabaseHelper(Context context) {
        // SQLiteOpenHelper compares DATABASE_VERSION with the stored version on the first open to
        // choose between onCreate and onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Returns the string resource matching the resource name.
     * @param arrayResName String resource name (as found in XML).
     * @return The string resource, or the name itself if not found.
     */
    private String getStringResource(Resources resources, String arrayResName, String defType, String defPackage) {
        int id = resources.getIdentifier(arrayResName, defType, defPackage);
        // getIdentifier returns 0 when no resource with that name, type and package exists. For
        // example, a code with no matching string resource returns the code itself, so the NOT
        // NULL name column still gets a value.
        if (id == 0) {
            new IllegalArgumentException("No resource string found with name " + arrayResName);
            return arrayResName;
        }
        return context.getString(id);
    }

    /**
     * Iterates over a list of provided currencies and inserts
     * a record into the database.
     * @param currencies List of supported currencies.
     * @param rates List of exchange rates.
     * @param db Database instance.
     */
    private void insertCurrencies(List<Currency> currencies, Map<String, Double> rates,
            SQLiteDatabase db)
    {
        // Stays null unless loadLegacyFavorites ran first, so a fresh install starts with the nine
        // codes in CURRENCY_CODES as favorites.
        if (favorites == null)
            favorites = new ArrayList<>(Arrays.asList(CURRENCY_CODES));

        // The base currency must also have a rate. Otherwise the default locale's currency is
        // used, or "USD" if that gives no code or one without a rate.
        if (baseCurrency == null || !rates.containsKey(baseCurrency)) {
            // Traced: baseCurrency is null, the default locale's currency is JPY, and rates has no
            // JPY, so baseCurrency becomes USD. USD is not itself checked against rates.
            baseCurrency = NumberFormat.getCurrencyInstance().getCurrency().getCurrencyCode();
            if (baseCurrency == null || !rates.containsKey(baseCurrency))
                baseCurrency = "USD";
        }
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        ContentValues cv = new ContentValues();
        ContentValues exRate = new ContentValues();

        // All rows go in one transaction, so if an insert throws, endTransaction in finally
        // discards every row written so far.
        db.beginTransaction();
        try {
            for (Currency cItem : currencies) {
                // Both ContentValues are reused across iterations; clearing them keeps columns
                // from the previous currency out of this row.
                cv.clear();
                exRate.clear();

                String code = cItem.getCode();
                exRate.put("currency_code", code);
                exRate.put("rate", rates.get(code));
                cv.put(CurrencyDBContract.CurrencyEntry.COLUMN_CODE, code);

                cv.put(CurrencyDBContract.CurrencyEntry.COLUMN_NAME,
                        getStringResource(resources, code, "string", packageName));

                // The flags are copied straight from the parsed Currency, and the CHECK
                // constraints in onCreate accept only 0 or 1 for these columns.
                cv.put(CurrencyDBContract.CurrencyEntry.COLUMN_IS_METAL, cItem.isMetal);
                cv.put(CurrencyDBContract.CurrencyEntry.COLUMN_IS_OBSOLETE, cItem.isObsolete);
                cv.put(CurrencyDBContract.CurrencyEntry.COLUMN_IS_VIRTUAL, cItem.isVirtual);
                // The favorite match is case-sensitive, while the base check below ignores case.
                if (favorites.contains(code))
                    cv.put(CurrencyDBContract.CurrencyEntry.COLUMN_IS_FAVORITE, 1);
                else
                    cv.put(CurrencyDBContract.CurrencyEntry.COLUMN_IS_FAVORITE, 0);
                // The base currency is always marked as a favorite too, overriding the value put
                // just above.
                if (baseCurrency.equalsIgnoreCase(code)) {
                    cv.put(CurrencyDBContract.CurrencyEntry.COLUMN_IS_BASE_CURRENCY, 1);
                    cv.put(CurrencyDBContract.CurrencyEntry.COLUMN_IS_FAVORITE, 1);
                } else
                    cv.put(CurrencyDBContract.CurrencyEntry.COLUMN_IS_BASE_CURRENCY, 0);

                // The currency row is written before its rate row, so the rate's currency_code
                // already has a parent row. SQLiteDatabase.insert returns -1 rather than throwing,
                // for example when the unique code index rejects a duplicate, and the loop carries
                // on.
                db.insert(CurrencyDBContract.CurrencyEntry.TABLE_NAME, null, cv);

                db.insert(CurrencyDBContract.ExchangeRateEntry.TABLE_NAME, null, exRate);
            }
            // Without this mark, endTransaction discards every insert made in the loop.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Loads the user's favorite and base currencies from a legacy database.
     * @param db The legacy database.
     */
    private void loadLegacyFavorites(SQLiteDatabase db)
    {
        String legacyDefault = null;
        String[] legacyFavorites = null;

        final String TBL_CURRENCIES_COLUMN_ISOCODE = "isoCode";
        final String TBL_CURRENCIES_COLUMN_HOMECURRENCY = "homeCurrency";
        final String TBL_CURRENCIES_COLUMN_FAVORITE = "favorite";
        final String TBL_CURRENCIES_NAME = "currencies";

        // Only rows with favorite=1 are fetched, so a home currency that is not a favorite is
        // never found and legacyDefault stays null.
        String query = "SELECT " + TBL_CURRENCIES_COLUMN_ISOCODE + ", " +
                TBL_CURRENCIES_COLUMN_HOMECURRENCY + ", " +
                TBL_CURRENCIES_COLUMN_FAVORITE +
                " From " + TBL_CURRENCIES_NAME +
                " WHERE " + TBL_CURRENCIES_COLUMN_FAVORITE + "=1;";
        Cursor cursor = db.rawQuery(query, null);
        // An empty result leaves legacyFavorites null, and the fallback below then uses the
        // default CURRENCY_CODES list.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            legacyFavorites = new String[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                // When several fetched rows have homeCurrency set, each one overwrites the
                // previous, so the last row read wins.
                boolean homeCurrency = cursor.getInt(
                        cursor.getColumnIndex(TBL_CURRENCIES_COLUMN_HOMECURRENCY)) != 0;
                if (homeCurrency)
                    legacyDefault = cursor.getString(
                            cursor.getColumnIndex(TBL_CURRENCIES_COLUMN_ISOCODE));

                legacyFavorites[i] = cursor.getString(
                        cursor.getColumnIndex(TBL_CURRENCIES_COLUMN_ISOCODE));
                cursor.moveToNext();
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        // A null here is resolved later in insertCurrencies, to the locale's currency or to USD.
        baseCurrency = legacyDefault;
        if (legacyFavorites != null)
            favorites = new ArrayList<>(Arrays.asList(legacyFavorites));
        else
            favorites = new ArrayList<>(Arrays.asList(CURRENCY_CODES));
    }

    /**
     * Populates the database with pre-defined initially-supported currencies
     * and pre-defined exchange rates.
     * @param db Database instance.
     */
    private void populateInitialData(SQLiteDatabase db)
    {
        // Rates are parsed before currencies are inserted because insertCurrencies needs the rate
        // map to check the base currency and to fill the exchange_rate rows.
        InputStream isInitial =
                context.getResources().openRawResource(R.raw.initial_rates);
        StreamReader ir = new StreamReader(isInitial);
        String initialRates;

        try {
            initialRates = ir.readToString();

            TextRateParser rateParser = new TextRateParser();
            Map<String, Double> exchangeRates;
            exchangeRates = rateParser.parseRates(initialRates);

            InputStream currenciesStream = context.getResources().openRawResource(R.raw.currencies);
            CurrencyListParser parser = new CurrencyListParser();
            List<Currency> currencies = parser.parse(currenciesStream);
            insertCurrencies(currencies, exchangeRates, db);

            AppPreferences prefs = new AppPreferences(context);
            long dfltTime = Long.parseLong(context.getString(R.string.prefs_last_currency_sync_default));
            // This runs only after the rows are inserted, so the last-sync preference is written
            // only when seeding got this far without an IOException.
            prefs.put(R.string.prefs_last_currency_sync, CurrencySyncService.readLastSyncTime(context));

        } catch (IOException e) {
            // An IOException while reading either raw resource ends the app's process instead of
            // returning to onCreate.
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Updates the name of each currency from the string resources, for the codes
     * listed in the initial rates file.
     * @param db The database.
     */
    public void updateCurrencyNames(SQLiteDatabase db)
    {
        Resources res = context.getResources();
        InputStream is = res.openRawResource(R.raw.initial_rates);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line;

        final String packageName = context.getPackageName();

        try {
            // The statement is compiled once and rebound for each line; clearBindings resets both
            // parameters before each row.
            String updateName = "UPDATE " + CurrencyDBContract.CurrencyEntry.TABLE_NAME +
                    " SET " + CurrencyDBContract.CurrencyEntry.COLUMN_NAME + " = ?" +
                    " WHERE " + CurrencyDBContract.CurrencyEntry.COLUMN_CODE + " = ?;";
            SQLiteStatement updateStatement = db.compileStatement(updateName);
            db.beginTransaction();
            // Only the exact lines START and END act as markers: START is skipped, END stops
            // reading, and every other line is treated as a code entry.
            while ((line = reader.readLine()) != null) {
                if ("START".equals(line))
                    continue;
                else if ("END".equals(line)) // Break out of loop when we reach the end.
                    break;

                // The code is the text before the first '='; for example, the line EUR=0.9 updates
                // the row whose code is EUR. A line with no '=' uses the whole line as the code.
                String[] tokens = line.split("=");
                String currencyCode = tokens[0];
                String currencyName = getStringResource(res, currencyCode, "string", packageName);

                updateStatement.clearBindings();
                updateStatement.bindString(1, currencyName);
                updateStatement.bindString(2, currencyCode);
                updateStatement.execute();
            }
            updateStatement.close();
            // Placed after the loop, so an IOException skips it and endTransaction in finally
            // discards all name updates.
            db.setTransactionSuccessful();
            reader.close();

        } catch (IOException ignored) {
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // display_order defaults to 65536 for rows inserted without it, as insertCurrencies does.
        // The CHECK clauses confine each flag to 0 or 1, so a row with any other value is
        // rejected.
        final String SQL_CREATE_CURRENCY_TABLE = "CREATE TABLE " + CurrencyDBContract.CurrencyEntry.TABLE_NAME + " (" +
                CurrencyDBContract.CurrencyEntry._ID + " integer PRIMARY KEY AUTOINCREMENT, " +
                CurrencyDBContract.CurrencyEntry.COLUMN_CODE + " text, " +
                CurrencyDBContract.CurrencyEntry.COLUMN_NAME + " text NOT NULL, " +
                CurrencyDBContract.CurrencyEntry.COLUMN_IS_FAVORITE + " integer DEFAULT 0 NOT NULL CHECK (" +
                CurrencyDBContract.CurrencyEntry.COLUMN_IS_FAVORITE + " IN (0,1)), " +
                CurrencyDBContract.CurrencyEntry.COLUMN_IS_BASE_CURRENCY + " integer DEFAULT 0 NOT NULL CHECK (" +
                CurrencyDBContract.CurrencyEntry.COLUMN_IS_BASE_CURRENCY + " IN (0,1)), " +
                CurrencyDBContract.CurrencyEntry.COLUMN_IS_METAL + " integer DEFAULT 0 NOT NULL CHECK (" +
                CurrencyDBContract.CurrencyEntry.COLUMN_IS_METAL + " IN (0,1)), " +
                CurrencyDBContract.CurrencyEntry.COLUMN_IS_OBSOLETE + " integer DEFAULT 0 NOT NULL CHECK (" +
                CurrencyDBContract.CurrencyEntry.COLUMN_IS_OBSOLETE + " IN (0,1)), " +
                CurrencyDBContract.CurrencyEntry.COLUMN_IS_VIRTUAL + " integer DEFAULT 0 NOT NULL CHECK (" +
                CurrencyDBContract.CurrencyEntry.COLUMN_IS_VIRTUAL + " IN (0,1)), " +
                CurrencyDBContract.CurrencyEntry.COLUMN_DISPLAY_ORDER + " integer DEFAULT 65536);";
        db.execSQL(SQL_CREATE_CURRENCY_TABLE);

        // Deleting a currency removes its exchange_rate rows through ON DELETE CASCADE, but only
        // on connections where onOpen has enabled foreign keys.
        final String SQL_CREATE_EXCHANGE_RATE_TABLE = "CREATE TABLE " + CurrencyDBContract.ExchangeRateEntry.TABLE_NAME + " (" +
                CurrencyDBContract.ExchangeRateEntry._ID + " integer PRIMARY KEY AUTOINCREMENT, " +
                CurrencyDBContract.ExchangeRateEntry.COLUMN_CURRENCY_CODE + " text NOT NULL, " +
                CurrencyDBContract.ExchangeRateEntry.COLUMN_RATE + " real NOT NULL DEFAULT 1.0, " +
                "FOREIGN KEY (" + CurrencyDBContract.ExchangeRateEntry.COLUMN_CURRENCY_CODE + ") REFERENCES " +
                CurrencyDBContract.CurrencyEntry.TABLE_NAME + " (" + CurrencyDBContract.CurrencyEntry.COLUMN_CODE + ") " +
                "ON DELETE CASCADE);"; // Delete all exchange rate entries with the currency.
        db.execSQL(SQL_CREATE_EXCHANGE_RATE_TABLE);

        // The unique index rejects a second row with the same code, and it also gives the
        // exchange_rate foreign key the unique parent column SQLite requires.
        final String SQL_CREATE_INDEX_CODE_ASC = "CREATE UNIQUE INDEX IF NOT EXISTS " +
                "currency_code_idx_asc ON " + CurrencyDBContract.CurrencyEntry.TABLE_NAME +
                " (" + CurrencyDBContract.CurrencyEntry.COLUMN_CODE + " ASC);";
        db.execSQL(SQL_CREATE_INDEX_CODE_ASC);

        final String SQL_CREATE_INDEX_FAVORITE = "CREATE INDEX IF NOT EXISTS " +
                "favorite_idx ON " + CurrencyDBContract.CurrencyEntry.TABLE_NAME +
                " (" + CurrencyDBContract.CurrencyEntry.COLUMN_IS_FAVORITE + ");";
        db.execSQL(SQL_CREATE_INDEX_FAVORITE);

        final String SQL_CREATE_INDEX_BASE_CURRENCY = "CREATE INDEX IF NOT EXISTS " +
                "base_currency_idx ON " + CurrencyDBContract.CurrencyEntry.TABLE_NAME +
                " (" + CurrencyDBContract.CurrencyEntry.COLUMN_IS_BASE_CURRENCY + ");";
        db.execSQL(SQL_CREATE_INDEX_BASE_CURRENCY);

        final String SQL_CREATE_INDEX_ONLY_FAVORITES = "CREATE INDEX IF NOT EXISTS " +
                "only_favorites_idx ON " + CurrencyDBContract.CurrencyEntry.TABLE_NAME + " (" +
                CurrencyDBContract.CurrencyEntry.COLUMN_IS_BASE_CURRENCY + ", " +
                CurrencyDBContract.CurrencyEntry.COLUMN_IS_FAVORITE + ");";
        db.execSQL(SQL_CREATE_INDEX_ONLY_FAVORITES);

        final String SQL_CREATE_INDEX_NAME_ASC = "CREATE INDEX IF NOT EXISTS " +
                "name_idx_asc ON " + CurrencyDBContract.CurrencyEntry.TABLE_NAME +
                " (" + CurrencyDBContract.CurrencyEntry.COLUMN_NAME + " ASC);";
        db.execSQL(SQL_CREATE_INDEX_NAME_ASC);

        final String SQL_CREATE_INDEX_RATE_CODE = "CREATE INDEX IF NOT EXISTS " +
                "rate_code_idx ON " + CurrencyDBContract.ExchangeRateEntry.TABLE_NAME +
                " (" + CurrencyDBContract.ExchangeRateEntry.COLUMN_CURRENCY_CODE + " ASC);";
        db.execSQL(SQL_CREATE_INDEX_RATE_CODE);

        // Seeding runs inside this same call, so it shares the transaction SQLiteOpenHelper opens
        // around onCreate.
        populateInitialData(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Foreign keys, and with them the cascade delete, are enforced only on writable
        // connections. SQLiteOpenHelper calls onOpen after onCreate or onUpgrade has finished.
        db.setForeignKeyConstraintsEnabled(!db.isReadOnly());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String legacyCurrenciesTable = "currencies";

        // Example: an install at version 10 takes this branch. Favorites are read before the old
        // currencies table is dropped, because the insertCurrencies call inside onCreate then uses
        // them.
        if (oldVersion < OLDEST_CURRENT_SCHEMA_VERSION) {
            loadLegacyFavorites(db);
            db.execSQL("DROP TABLE IF EXISTS " + legacyCurrenciesTable);
            onCreate(db);
            return;
        }

        // Version 11 already has the current tables, so it only drops currency_locale and
        // refreshes the names from string resources.
        if (oldVersion == OLDEST_CURRENT_SCHEMA_VERSION) {

            db.execSQL("DROP TABLE IF EXISTS currency_locale");
            updateCurrencyNames(db);
        }
    }
}
