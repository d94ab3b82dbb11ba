/*
 * Builds the rows of one widget's currency list. Each row shows a favorite currency's icon and
 * code, plus the widget's amount of its base currency converted into that currency. The
 * constructor reads the widget id and amount from the intent and the decimal precision from
 * preferences. onCreate and onDataSetChanged fill currencies and baseRate from the content
 * provider. getViewAt converts each row with CurrencyConverter, which onCreate must create before
 * any row is requested.
 */
package com.norlelor.mycurrency.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.currency.Currency;
import app.util.CurrencyIcons;
import lib.core.util.Logger;

import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.common.CurrencyConverter;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Supplies the rows of the widget's currency list.
 */
class CurrencyRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = Logger.makeTag(CurrencyRemoteViewsFactory.class);

    /**
     * loadCurrencies reads the columns by index: 0 is the id, 1 the code, 2 the rate.
     */
    private static final String[] PROJECTION = {
            "currency._id", "code", "rate"
    };
    private final List<Currency> currencies;
    private final Context context;
    private final int widgetId;
    private final NumberFormat formatter;
    /**
     * Stays null until onCreate runs.
     */
    private CurrencyConverter calculator;
    /**
     * The base currency row, kept out of currencies so it never appears as a list row.
     */
    private Currency baseRate;
    /**
     * How many units of the base currency each row converts; it is 1 unless the intent carries
     * input_value.
     */
    private float amount;

    CurrencyRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        currencies = new ArrayList<>();
        amount = 1.0f;
        if (intent.hasExtra("input_value")) amount = intent.getFloatExtra("input_value", 1f);
        Context appContext = this.context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String precisionValue = prefs.getString("prefs_precision_key", "2");
        // The preference stores a string, for example "2", which sets both fraction limits so 1.5
        // formats as 1.50 in the device locale.
        int precision = Integer.parseInt(precisionValue);
        formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(precision);
        formatter.setMinimumFractionDigits(precision);
    }

    /**
     * Appends to currencies and may set baseRate. A caller that reloads must clear both first, or
     * rows are duplicated and the old base is kept.
     */
    private void loadCurrencies() {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        List<String> favorites = new ArrayList<>();
        String favorite = prefs.getString("mcwidget_favorites_" + widgetId, null);
        // Both a missing key and the favs_empty marker mean no favorites. Otherwise the codes are
        // split on commas, so "USD,EUR" gives two.
        if (favorite != null && !favorite.equalsIgnoreCase("favs_empty")) {
            favorites.addAll(Arrays.asList(favorite.split(",")));
        }
        String baseCurrency = prefs.getString("mcwidget_base_currency_" + widgetId, "");
        // The base code joins the query arguments so its rate row comes back in the same query.
        favorites.add(baseCurrency);
        Uri uri = CurrencyDBContract.CurrencyEntry.buildCurrencyWithRateUri();
        // One ? placeholder per code keeps the codes as bound arguments; favorites USD and EUR
        // with base GBP give code IN (?,?,?).
        String selection = "code IN ("
                + TextUtils.join(",", Collections.nCopies(favorites.size(), "?"))
                + ")";
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, selection,
                favorites.toArray(new String[favorites.size()]), null);
        if (cursor != null) {
            // At this point cursor should have the full list of favorites
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String code = cursor.getString(1);
                long id = cursor.getLong(0);
                double rate = cursor.getDouble(2);
                // The base row is matched ignoring case and goes into baseRate; every other
                // matching row becomes a list entry.
                if (baseCurrency.equalsIgnoreCase(code)) {
                    baseRate = new Currency(id, code);
                    baseRate.exchangeRate = rate;
                } else if (favorites.contains(code)) {
                    Currency currency = new Currency(id, code);
                    currency.exchangeRate = rate;
                    currencies.add(currency);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        // If no row matched the base code, the first favorite becomes the base and leaves the
        // list. For favorites EUR,JPY this leaves EUR as base and JPY as the only row.
        if (baseRate == null && currencies.size() > 0) baseRate = currencies.remove(0);
    }

    @Override
    public int getCount() {
        return currencies.size();
    }

    /**
     *  Provides an identifier for the item at position so that the Launcher/AppWidgetHost knows
     *  if separate items represent the same data
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    // optional loading view
    @Override
    public RemoteViews getLoadingView() {
        // the default is used.
        return null;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Currency currency = currencies.get(position);
        RemoteViews rView = new RemoteViews(context.getPackageName(), R.layout.widget_line);
        Drawable drawable = CurrencyIcons.getIcon(currency, context);
        // RemoteViews is given the icon's bitmap, so the icon has to be a BitmapDrawable for this
        // cast.
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        rView.setImageViewBitmap(R.id.widget_line_icon, bitmap);
        String currencyCode = currency.getCode();
        rView.setTextViewText(R.id.widget_line_code, currencyCode);
        // Converts amount units of baseRate into this row's currency, using the rates loaded from
        // the provider.
        double rate = calculator.convert(amount, baseRate, currency);
        String output = formatter.format(rate);
        rView.setTextViewText(R.id.widget_line_rate, output);
        // The empty fill-in intent merges into the list's pending intent template, so a tap on any
        // row fires that template unchanged.
        Intent fillIntent = new Intent();
        rView.setOnClickFillInIntent(R.id.widget_line_container, fillIntent);
        return rView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        loadCurrencies();
        calculator = new CurrencyConverter();
    }

    /**
     * this is triggered by notifyAppWidgetViewDataChanged() in the WidgetProvider class
     */
    @Override
    public void onDataSetChanged() {
        // The provider query runs under this app's own identity instead of the caller's; the
        // caller's identity is restored once the reload ends.
        final long identityToken = Binder.clearCallingIdentity();
        // Clearing the list and resetting baseRate lets loadCurrencies start from scratch and pick
        // a fresh base.
        currencies.clear();
        baseRate = null;
        loadCurrencies();
        Binder.restoreCallingIdentity(identityToken);
    }

    @Override
    public void onDestroy() {
        currencies.clear();
        baseRate = null;
    }
}
