package com.norlelor.mycurrency.model.sync;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.model.remote.ApiKeyProvider;
import com.norlelor.mycurrency.model.remote.MyCurrencyApi;
import com.norlelor.mycurrency.model.remote.TimeSeriesData;
import com.norlelor.mycurrency.model.remote.TimeSeriesSource;
import com.norlelor.preferences.AppPreferences;

import lib.core.util.Logger;

/**
 * Handles downloading time series data from the server and
 * converting the response into a usable format.
 */
public class TimeSeriesService extends IntentService {
    private static final String LOG_TAG = Logger.makeLogTag(TimeSeriesService.class);

    public TimeSeriesService() {
        super(TimeSeriesService.class.getSimpleName());
    }

    /**
     * Validate the requested time series data
     * @param symbol the time series currency abbreviation symbols
     * @param requestedMode the desired time series mode
     */
    private int validateRequest(String symbol, String requestedMode) {
        int errorCode = 0;
        if (symbol == null || requestedMode == null) {
            errorCode = -4;
        } else if (symbol.length() == 6) {
            String baseCurrency = symbol.substring(0, 3);
            String targetCurrency = symbol.substring(3, 6);
            if (baseCurrency.equalsIgnoreCase(targetCurrency)) {
                errorCode = -2;
            }
        } else {
            errorCode = -2;
        }

        return errorCode;
    }

    /**
     * Constructs a meaningful error message user can read
     * @param errorCode the error code from returning callback
     * @param symbol the time series currency abbreviation symbols
     * @param requestedMode the desired time series mode
     * @return a string containing a human readable error message
     */
    private String buildErrorMessage(int errorCode, String symbol, String requestedMode) {
        // Splits after the third character: "USDEUR" with "1M" gives "USD/EUR, 1M". A shorter or
        // missing symbol is shown as it is.
        final String combinedSymbols = symbol == null || symbol.length() < 3 ? symbol : symbol.substring(0, 3) + "/"
                + symbol.substring(3, symbol.length());
        final String symbolAndMode = combinedSymbols + ", " + requestedMode;

        String message = null;
        // -1 gives the no-internet text, 0 gives null, and -2 to -4 give the formatted no-data
        // text. Any other code, including one from getLastStatus, leaves the message null.
        switch (errorCode) {
            case -1:
                message = getString(R.string.strg_err_no_internet);
                break;
            case 0:
                // No error error string or formatting required
                break;
            case -2:
            case -3:
            case -4:
                message = String.format(getString(R.string.strg_err_no_data), symbolAndMode);
                break;
        }
        return message;
    }

    /**
     * Handles downloading the time series data
     * @param intent the requesting intent containing the symbol list and mode
     */
    private void handleTimeSeriesRequest(Intent intent) {
        Intent timeSeriesFinishedIntent = new Intent("com.norlelor.mycurrency.intent.action.FINISHED_LOAD_TIME_SERIES_DATA");
        final String symbol = intent.getStringExtra("com.norlelor.mycurrency.extra.TIME_SERIES_SYMBOL");
        final String requestedMode = intent.getStringExtra("com.norlelor.mycurrency.extra.TIME_SERIES_PERIOD");

        // Symbol and period are echoed on every reply, including errors, so the receiver can match
        // the reply to its request.
        timeSeriesFinishedIntent.putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_SYMBOL", symbol);
        timeSeriesFinishedIntent.putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_PERIOD", requestedMode);

        if (validateRequest(symbol, requestedMode) != 0) {
            final int errorCode = validateRequest(symbol, requestedMode);
            final String errorMessage = buildErrorMessage(errorCode, symbol, requestedMode);

            timeSeriesFinishedIntent.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_CODE", errorCode);
            timeSeriesFinishedIntent.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_MESSAGE", errorMessage);
            LocalBroadcastManager.getInstance(this).sendBroadcast(timeSeriesFinishedIntent);
        } else {
            final String encryptedApiKey = getString(R.string.my_currency_api_key);
            ApiKeyProvider apiKeyProvider = new ApiKeyProvider(new AppPreferences(this), this);
            String apiKey = apiKeyProvider.getApiKey(encryptedApiKey);

            if (apiKey == null) {
                // A missing API key is reported with the same code and text as having no internet.
                timeSeriesFinishedIntent.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_CODE", -1);
                timeSeriesFinishedIntent.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_MESSAGE", buildErrorMessage(-1, symbol, requestedMode));
                LocalBroadcastManager.getInstance(this).sendBroadcast(timeSeriesFinishedIntent);
            } else {
                TimeSeriesSource dataApi = new MyCurrencyApi(apiKey);
                TimeSeriesData timeSeriesData = dataApi.getTimeSeries(symbol, requestedMode);

                if (timeSeriesData == null) {
                    // On null data the source's last status is forwarded as the error code, and
                    // the message is built from that same status.
                    timeSeriesFinishedIntent.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_CODE", dataApi.getLastStatus());
                    timeSeriesFinishedIntent.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_MESSAGE", buildErrorMessage(dataApi.getLastStatus(), symbol, requestedMode));
                } else {
                    timeSeriesFinishedIntent.putExtra("com.norlelor.mycurrency.intent.extra.ERROR_CODE", 0);
                    timeSeriesFinishedIntent.putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_DATA", timeSeriesData);
                }

                LocalBroadcastManager.getInstance(this).sendBroadcast(timeSeriesFinishedIntent);
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is logged as an exception and no reply is broadcast.
        if (intent == null) {
            String message = TimeSeriesService.class.getCanonicalName()
                    + ".onHandleIntent: "
                    + "Intent null";
            Logger.logException(LOG_TAG, "onHandleIntent: Intent null", new NullPointerException(message));
            return;
        }
        // Unlike the other services, the action is compared ignoring case.
        if ("com.norlelor.mycurrency.intent.action.LOAD_TIME_SERIES_DATA".equalsIgnoreCase(intent.getAction())) {
            handleTimeSeriesRequest(intent);
        }
    }
}
