/*
 * Acts only on ACTION_LOCALE_CHANGED. It opens a writable currency database through a new
 * CurrencyDatabaseHelper, lets updateCurrencyNames() rewrite the stored names, then closes the
 * helper, all synchronously inside onReceive().
 */
package com.norlelor.mycurrency.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import lib.core.util.Logger;

import com.norlelor.mycurrency.model.database.CurrencyDatabaseHelper;

/**
 * App locale change broadcast receiver
 * Updates the currency database for the new locale
 */
public class LocaleChangeReceiver extends BroadcastReceiver {

    private static final String TAG = Logger.tag(LocaleChangeReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        // Any other delivered action returns at once without touching the database.
        if (!Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
            return; // ignore
        }

        CurrencyDatabaseHelper helper = new CurrencyDatabaseHelper(context);
        SQLiteDatabase database = helper.getWritableDatabase();
        helper.updateCurrencyNames(database);
        helper.close();
    }
}
