/*
 * An IntentService that keeps the local currency table in step with the server and seeds a starter
 * set of currencies. An UPGRADE_TO_DEFAULT_STATE intent inserts five currencies from bundled raw
 * resources. A SYNC_CURRENCIES intent gets an API key, fetches the server list and matches it
 * against database rows by code, then applies updates, inserts and deletes in one content-provider
 * batch and downloads icons for new currencies. Both paths share the prefs_last_currency_sync
 * preference: seeding writes it, and syncing reads it to decide whether to skip and writes it
 * after a successful batch. Results go out as a local FINISHED_SYNC_CURRENCIES broadcast.
 */
package com.norlelor.mycurrency.model.sync;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.currency.Currency;
import app.currency.parse.CurrencyListParser;
import app.currency.parse.StreamReader;
import app.currency.parse.TextRateParser;

import app.util.CurrencyIcons;
import lib.core.util.Logger;

import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.common.MyCurrencyApp;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;
import com.norlelor.mycurrency.model.remote.ApiKeyProvider;
import com.norlelor.mycurrency.model.remote.MyCurrencyApi;
import com.norlelor.preferences.AppPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles syncing the Currencies from the remote server with local data.
 */
public class CurrencySyncService extends IntentService {
    private static final String LOG_TAG = Logger.makeLogTag(CurrencySyncService.class);

    public CurrencySyncService() {
        // IntentService uses this name for its worker thread.
        super(CurrencySyncService.class.getSimpleName());
    }

    /**
     * Runs on the IntentService worker thread. Every network or batch failure ends in
     * broadcastSyncResult(false, ...). An empty or missing currency table is the one path that
     * only logs and sends no result.
     */
    private void syncCurrencies() {
        // Handle syncing the currency data with the server

        // STEP 1: get the API key needed for the requests to the server
        final String encryptedApiKey = getString(R.string.my_currency_api_key);
        ApiKeyProvider apiKeyProvider = new ApiKeyProvider(new AppPreferences(this), this);
        String apiKey = apiKeyProvider.getApiKey(encryptedApiKey);

        // Without a key no request can be made, so this is reported as a connection error.
        if (apiKey == null) {
            broadcastSyncResult(false, getResources().getString(R.string.strg_connection_error));
        } else {
            MyCurrencyApi myCurrencyApi = new MyCurrencyApi(apiKey);

            // STEP 2: fetch the list of currency information from the server
            List<Currency> currencies = myCurrencyApi.getCurrencies();

            // A null list stands for a failed request, not an empty server list.
            if (currencies == null) {
                broadcastSyncResult(false, getString(R.string.strg_connection_error));
            } else {
                // Skip the sync when the stored sync time is not older than the server's
                AppPreferences preferences = new AppPreferences(this);
                // If the preference was never written, the parsed resource default from
                // readLastSyncTime is used instead.
                long lastCurrencySyncTime = preferences.getLong(R.string.prefs_last_currency_sync,
                        readLastSyncTime(this));
                long cacheTtl = myCurrencyApi.getTtlMillis();
                // Success at the end of this method stores getTtlMillis() in this preference. A
                // later run therefore returns early with a success broadcast as long as the API
                // reports the same or a smaller value. For example, stored 5000 against a TTL of
                // 5000 skips the sync.
                if (lastCurrencySyncTime >= cacheTtl) {
                    broadcastSyncResult(true, null);
                    return;
                }

                // STEP 3: fetch the currencies currently in the database
                String[] projection = new String[]{
                        "_id",
                        "code",
                        "is_base_currency"
                };
                // The projection order fixes the column indexes read below: 0 is _id, 1 is code
                // and 2 is is_base_currency.
                Cursor currencyCursor = getContentResolver().query(
                        CurrencyDBContract.CurrencyEntry.CONTENT_URI,
                        projection, null, null, null);

                // STEP 4: index the database currencies by their code
                if (currencyCursor != null && currencyCursor.moveToFirst()) {
                    // Rows are keyed by code because the server list carries codes, not database
                    // ids. If two rows share a code, the later row replaces the earlier one.
                    Map<String, Currency> currencyMap = new HashMap<>(currencyCursor.getCount());
                    // The cursor already sits on the first row after moveToFirst, so moveToNext
                    // comes at the end of each pass. The loop is bounded by the row count.
                    for (int i = 0; i < currencyCursor.getCount(); i++) {
                        String code = currencyCursor.getString(1);
                        Currency currency = new Currency(currencyCursor.getLong(0), code);
                        // The flag is stored as an integer, and any nonzero value counts as true.
                        currency.isBaseCurrency = (currencyCursor.getInt(2) != 0);
                        currencyMap.put(code, currency);
                        currencyCursor.moveToNext();
                    }
                    // The cursor is closed as soon as the map is built, before any network or
                    // batch work.
                    currencyCursor.close();

                    // STEP 5: Determine if some currency was added, removed or updated since the last sync
                    // starting by first comparing the current list of currencies in the database with
                    // the list of currencies supported from the server, then finally processing
                    // the results and deleting, inserting, or updating the currency data
                    List<Currency> includedInFullSync = new ArrayList<>();
                    List<Currency> currenciesToAdd = new ArrayList<>();
                    // Each matched code is removed from the map, so whatever is left afterwards is
                    // in the database but not on the server. Example: database {USD, EUR, XYZ} and
                    // server {USD, EUR, GBP} gives updates for USD and EUR, an insert for GBP and
                    // a delete for XYZ.
                    for (Currency currency : currencies) {
                        if (currencyMap.containsKey(currency.getCode())) {
                            includedInFullSync.add(currency);
                            currencyMap.remove(currency.getCode());
                        } else {
                            currenciesToAdd.add(currency);
                        }
                    }
                    // The only values remaining in the currencyMap
                    // are currencies that "were removed", so we extract these
                    List<Currency> currenciesToDelete = new ArrayList<>(currencyMap.values());

                    // STEP 6: Fetch the latest exchange rates needed for the inserted currencies
                    Map<String, Double> ratesResult = myCurrencyApi.getRates();
                    // No batch is applied when rates are missing, so the database stays as it was.
                    if (ratesResult == null) {
                        broadcastSyncResult(false, getResources().getString(R.string.strg_connection_error));
                    } else {
                        // STEP 7: Compile and apply the update/insert/delete operations
                        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>();
                        // All changes go into one batch in this order: updates, then inserts, then
                        // removals.
                        batchOperations.addAll(buildUpdateOperations(includedInFullSync));
                        batchOperations.addAll(buildInsertOperations(currenciesToAdd, ratesResult));
                        batchOperations.addAll(buildRemoveOperations(currenciesToDelete));
                        try {
                            // The authority string must match the provider that serves
                            // CurrencyDBContract URIs. If the batch throws, the icons and the
                            // preference are skipped.
                            getContentResolver().applyBatch("com.norlelor.mycurrency",
                                    batchOperations);

                            // STEP 8: Download the currency icons and prepare them for later use
                            // to set as the currency icon
                            final int w = (int) getResources().getDimension(R.dimen.currency_icon_width);
                            // getDimension returns pixels as a float, and the cast truncates them
                            // to whole pixels.
                            final int h = (int) getResources().getDimension(R.dimen.currency_icon_height);
                            // Icons are fetched only for newly inserted currencies. Updated
                            // currencies keep their saved icons.
                            for (Currency newCurrency : currenciesToAdd) {
                                CurrencyIcons.saveIcon(newCurrency, myCurrencyApi.fetchCurrencyIcon(newCurrency.getCode(), w, h), this);
                            }

                            // The marker is written only after the batch and the icon downloads
                            // finish. A failed batch leaves it unchanged, so the next sync does
                            // not skip.
                            preferences.putLong(R.string.prefs_last_currency_sync, myCurrencyApi.getTtlMillis());
                        } catch (RemoteException | OperationApplicationException e) {
                            broadcastSyncResult(false, getResources().getString(R.string.strg_connection_error));
                            // The return keeps the failure from being followed by the success
                            // broadcast below.
                            return;
                        }
                        broadcastSyncResult(true, null);
                    }
                } else {
                    // The cursor may be non-null but empty, so it still has to be closed here.
                    if (currencyCursor != null) {
                        currencyCursor.close();
                    }
                    Logger.error(LOG_TAG, "handleCurrenciesSync: No currencies fetched from database");
                }
            }
        }
    }

    /**
     * Builds a selection such as code IN ("BCH","ETC"), with each code in double quotes. It then
     * queries the matching ids and deletes each row through its id URI in a single batch.
     */
    private void deleteCurrencies(List<String> codes) {
        StringBuilder selection = new StringBuilder();

        selection.append("code");
        selection.append(" IN (");
        for (String code : codes) {
            selection.append("\"");
            selection.append(code);
            selection.append("\"");
            selection.append(",");
        }
        // Drops the comma left after the last code.
        selection.deleteCharAt(selection.lastIndexOf(","));
        selection.append(")");

        Cursor cursor = getContentResolver().query(
                CurrencyDBContract.CurrencyEntry.CONTENT_URI,
                new String[]{
                        "_id",
                        "code"
                },
                selection.toString(),
                null, null);

        if (cursor != null && cursor.moveToFirst()) {
            ArrayList<ContentProviderOperation> batchOperation = new ArrayList<>(cursor.getCount());
            // Starts on the row moveToFirst selected and stops once the position reaches the row
            // count.
            for (; cursor.getPosition() < cursor.getCount(); cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                batchOperation.add(ContentProviderOperation
                        .newDelete(CurrencyDBContract.CurrencyEntry.buildCurrencyUri(id))
                        .build());
            }
            // The cursor is closed before the batch because only the collected ids are needed.
            cursor.close();
            try {
                getContentResolver().applyBatch("com.norlelor.mycurrency", batchOperation);
            } catch (RemoteException | OperationApplicationException e) {
                // A failed delete is only printed, and the caller goes on to insert anyway.
                e.printStackTrace();
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Seeding runs only when the stored marker is 0, which is also the default used here. Any
     * existing rows for the five codes are deleted first, so the inserts replace them rather than
     * adding a second copy.
     */
    private void seedInitialCurrencies() {
        final AppPreferences preferences = new AppPreferences(CurrencySyncService.this);
        long latestSync = preferences.getLong(R.string.prefs_last_currency_sync, 0L);

        if (latestSync == 0L) {
            final List<String> initialCurrencies = Arrays.asList("BCH", "ETC", "LTC", "XMR", "XRP");
            deleteCurrencies(initialCurrencies);

            // The initial_rates raw resource is read as text and parsed into a code-to-rate map.
            // That map is used for the exchange-rate inserts.
            StreamReader streamReader = new StreamReader(getResources().openRawResource(R.raw.initial_rates));
            try {
                String textRates = streamReader.readToString();
                Map<String, Double> initialExchangeRates = new TextRateParser().parseRates(textRates);
                // The full bundled currency list is parsed, and only entries whose code is among
                // the five above are kept.
                List<Currency> currencies = new CurrencyListParser().parse(getResources().openRawResource(R.raw.currencies));
                List<Currency> initialCurrencyData = new ArrayList<>(initialCurrencies.size());
                for (Currency currency : currencies) {
                    if (initialCurrencies.contains(currency.getCode())) {
                        initialCurrencyData.add(currency);
                    }
                }

                ArrayList<ContentProviderOperation> batchOperations = new ArrayList<>(initialCurrencies.size());
                // buildInsertOperations adds two operations per currency, so five currencies give
                // ten operations.
                batchOperations.addAll(buildInsertOperations(initialCurrencyData, initialExchangeRates));
                getContentResolver().applyBatch("com.norlelor.mycurrency", batchOperations);
            } catch (RemoteException | OperationApplicationException | IOException ignored) {}
        }
        // This is written on every call, even when seeding was skipped or failed. It sets the
        // marker to the resource default, which syncCurrencies later compares with the API TTL.
        preferences.putLong(R.string.prefs_last_currency_sync, readLastSyncTime(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no action, so there is nothing to do.
        if (intent == null) {
            return;
        }

        // Seeding runs before the network check, so it works offline.
        if ("com.norlelor.mycurrency.intent.action.UPGRADE_TO_DEFAULT_STATE".equals(intent.getAction())) {
            seedInitialCurrencies();
        }

        // This check also runs for UPGRADE_TO_DEFAULT_STATE. A seed request made offline therefore
        // still ends with a failure broadcast.
        if (!MyCurrencyApp.isNetworkAvailable(this)) {
            broadcastSyncResult(false, getString(R.string.strg_err_no_internet));
            return;
        }

        if ("com.norlelor.mycurrency.intent.action.SYNC_CURRENCIES".equals(intent.getAction())) {
            syncCurrencies();
        }
    }

    /**
     * The SENDER extra lets receivers tell this result from others on the same action. The error
     * text is attached only on failure, and only when a message is given.
     */
    private void broadcastSyncResult(boolean success, String message) {
        Intent currencySyncFinished = new Intent("com.norlelor.mycurrency.intent.action.FINISHED_SYNC_CURRENCIES");
        currencySyncFinished.putExtra("com.norlelor.mycurrency.intent.extra.SENDER", CurrencySyncService.class.getName());
        if (!success && message != null) {
            currencySyncFinished.putExtra("com.norlelor.mycurrency.intent.extra.LOCALIZED_ERROR_MSG", message);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(currencySyncFinished);
    }

    /**
     * Rows are matched by code, not id. Only name and the metal, obsolete and virtual flags
     * change, so is_base_currency and is_favorite stay as they were.
     */
    private List<ContentProviderOperation> buildUpdateOperations(List<Currency> currenciesToUpdate) {
        List<ContentProviderOperation> operations = new ArrayList<>(currenciesToUpdate.size());
        for (Currency currency : currenciesToUpdate) {
            operations.add(ContentProviderOperation.newUpdate(CurrencyDBContract.CurrencyEntry.CONTENT_URI)
                    .withSelection("code = ?",
                            new String[]{currency.getCode()})
                    .withValue("name", currency.name)
                    .withValue("is_metal", currency.isMetal)
                    .withValue("is_obsolete", currency.isObsolete)
                    .withValue("is_virtual", currency.isVirtual)
                    .build());
        }
        return operations;
    }

    /**
     * Each currency yields two inserts, a currency row and an exchange-rate row, so three
     * currencies give six operations. The rate is looked up by code, and Map.get yields null for a
     * code missing from the map.
     */
    private List<ContentProviderOperation> buildInsertOperations(List<Currency> currenciesToAdd, Map<String, Double> ratesResult) {
        List<ContentProviderOperation> operations = new ArrayList<>(currenciesToAdd.size());
        for (Currency currency : currenciesToAdd) {
            operations.add(ContentProviderOperation.newInsert(CurrencyDBContract.CurrencyEntry.CONTENT_URI)
                    .withValue("code", currency.getCode())
                    .withValue("name", currency.name)
                    .withValue("is_metal", currency.isMetal)
                    .withValue("is_obsolete", currency.isObsolete)
                    .withValue("is_virtual", currency.isVirtual)
                    .build());

            operations.add(ContentProviderOperation.newInsert(CurrencyDBContract.ExchangeRateEntry.CONTENT_URI)
                    .withValue("currency_code", currency.getCode())
                    .withValue("rate", ratesResult.get(currency.getCode()))
                    .build());
        }
        return operations;
    }

    /**
     * Deletes use each row's id URI. When the removed row is the base currency, an update placed
     * just before the delete in the same batch makes USD the base currency and a favorite.
     */
    private List<ContentProviderOperation> buildRemoveOperations(List<Currency> currenciesToDelete) {
        List<ContentProviderOperation> operations = new ArrayList<>(currenciesToDelete.size());
        for (Currency currencyToDelete : currenciesToDelete) {
            // If the base currency is removed, make the US dollar
            // the new base currency and a favorite
            if (currencyToDelete.isBaseCurrency) {
                operations.add(ContentProviderOperation.newUpdate(CurrencyDBContract.CurrencyEntry.CONTENT_URI)
                        .withSelection("code = ?", new String[]{"USD"})
                        .withValue("is_base_currency", 1)
                        .withValue("is_favorite", 1)
                        .build());
            }
            operations.add(ContentProviderOperation.newDelete(CurrencyDBContract.CurrencyEntry.buildCurrencyUri(currencyToDelete.getId())).build());
        }
        return operations;
    }

    /**
     * Parses the default marker from a string resource. Text that is not a number gives 0.
     */
    public static long readLastSyncTime(Context context) {
        long lastSyncTime = 0L;
        try {
            lastSyncTime = Long.parseLong(context.getString(R.string.prefs_last_currency_sync_default));
        } catch (NumberFormatException ignored) {
        }
        return lastSyncTime;
    }
}
