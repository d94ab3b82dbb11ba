/*
 * Converts through a common base by dividing by the source rate and multiplying by the target
 * rate; for example, 10 at rates 2 and 4 gives 0.5 × 4 × 10 = 20.
 */
package com.norlelor.mycurrency.common;

import app.currency.Currency;

import lib.core.util.Logger;

/**
 * Implements currency conversion for 2 Currency objects, using the exchange rate of each one
 */
public class CurrencyConverter {

    private static final String TAG = Logger.tag(CurrencyConverter.class);

    public double convert(double amount, Currency fromCurrency, Currency toCurrency) {
        double sourceExchangeRate = fromCurrency.exchangeRate;
        double targetExchangeRate = toCurrency.exchangeRate;

        // Codes that match ignoring case only log a warning; the formula still runs.
        if (fromCurrency.getCode().equalsIgnoreCase(toCurrency.getCode())) {
            Logger.w(TAG, "from and to currency are the same: (" + fromCurrency.getCode() + "," + toCurrency.getCode() + ")");
        }

        double baseValue = 1.0 / sourceExchangeRate;
        return baseValue * targetExchangeRate * amount;
    }
}
