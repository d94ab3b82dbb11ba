/*
 * Fetches current exchange rates from the remote API and writes them into the local currency
 * database in one content provider batch. updateRates resolves an API key, fetches the rate map
 * and turns each entry into an update of the matching currency row. It then applies the batch and,
 * only on success, records the update time. Every failure path leaves a localized connection error
 * readable through getErrorMessage, and success clears it.
 */
package com.norlelor.mycurrency.model.sync;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;
import com.norlelor.mycurrency.model.remote.ApiKeyProvider;
import com.norlelor.mycurrency.model.remote.MyCurrencyApi;
import com.norlelor.preferences.AppPreferences;
import lib.core.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class RatesUpdater {
    private static final String TAG = Logger.tagFor(RatesUpdater.class);

    /**
     * Holds the most recently fetched rates. It is cleared at the start of each update so entries
     * from an earlier fetch never enter a new batch.
     */
    private final Map<String, Double> rates = new HashMap<>();
    private final Context context;
    /**
     * Null before any update and after a successful one. It is set to the connection error text on
     * each failure path.
     */
    private String errorMessage = null;

    RatesUpdater(Context context) {
        this.context = context;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean updateRates() {
        rates.clear();

        AppPreferences preferences = new AppPreferences(context);
        ApiKeyProvider apiKeyProvider = new ApiKeyProvider(preferences, context);
        final String apiKey = apiKeyProvider.getApiKey(context.getString(R.string.my_currency_api_key));
        // A missing key is reported with the same connection error message as a failed fetch or a
        // failed batch.
        if (apiKey == null) {
            errorMessage = context.getString(R.string.strg_connection_error);

            return false;
        }

        final Map<String, Double> remoteRates = new MyCurrencyApi(apiKey).getRates();
        if (remoteRates == null) {
            errorMessage = context.getString(R.string.strg_connection_error);

            return false;
        }

        rates.putAll(remoteRates);

        // generating content provider ops
        Set<Map.Entry<String, Double>> entries = rates.entrySet();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>(entries.size());
        for (Map.Entry<String, Double> entry : entries) {
            // Each entry becomes one update that selects rows by currency_code and sets their
            // rate. For example, an entry EUR -> 0.92 sets rate to 0.92 where currency_code is
            // EUR.
            operations.add(ContentProviderOperation.newUpdate(CurrencyDBContract.ExchangeRateEntry.buildUpdateUri())
                    .withSelection("currency_code = ?", new String[]{entry.getKey()})
                    .withValue("rate", entry.getValue())
                    .build());
        }

        try {
            context.getContentResolver().applyBatch("com.norlelor.mycurrency", operations);

            // updating last update time
            preferences = new AppPreferences(context);
            // The last-update timestamp is written only after applyBatch returns without throwing.
            preferences.putLong(R.string.prefs_last_update, System.currentTimeMillis());
            errorMessage = null;

            Logger.log(TAG, "updateRates(): finished with success");

            return true;
        } catch (RemoteException | OperationApplicationException e) {
            errorMessage = context.getString(R.string.strg_connection_error);

            return false;
        }
    }
}
