package com.norlelor.mycurrency.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import app.currency.Currency;
import app.util.CurrencyIcons;

import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The configuration screen for the {@link WidgetProvider WidgetProvider} AppWidget.
 */
public class WidgetConfigActivity extends Activity implements
        View.OnClickListener, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    /**
     * Cursor columns are read by position: 0 id, 1 code, 2 name, 3 is_base_currency. Reordering
     * breaks onResume.
     */
    private static final String[] CURRENCY_PROJECTION = { "currency._id", "code", "name",
            "is_base_currency" };
    private int widgetId;
    private ArrayList<Currency> currencies;
    /**
     * Holds at most 6 entries, taken from currencies, so the home currency is never among them.
     */
    private ArrayList<Currency> favorites;
    private Currency baseCurrency;
    private AppCompatSpinner homeCurrencySpinner;
    private CurrencyCheckAdapter currencyAdapter;
    private ListView currencyList;

    /**
     * Returns null only when nothing is stored. The stored "favs_empty" marker comes back as a
     * one-element array and only matters if a code equals it.
     */
    private String[] loadFavorites(int widgetId) {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String fav = prefs.getString("mcwidget_favorites_" + widgetId, "");
        if (fav.equalsIgnoreCase("")) return null;
        return fav.split(",");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // RESULT_CANCELED with the widget id tells the host the widget was not configured.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_CANCELED, resultValue);
        finish();
    }

    @Override
    public void onClick(View v) {
        Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // temporary StringBuilder
        StringBuilder sb = new StringBuilder();
        // Two favorites USD and EUR give "USD,EUR," (8 chars), trimmed to "USD,EUR". No favorites
        // give length 0, so the marker is stored and the factory checks for it.
        for (Currency enabled : favorites) {
            sb.append(enabled.getCode());
            sb.append(',');
        }
        if (sb.length() > 3) {
            sb.deleteCharAt(sb.length() - 1);
        } else {
            sb.delete(0, sb.length());
            sb.append("favs_empty"); // marker for an empty favorites list
        }
        prefsEditor.putString("mcwidget_favorites_" + widgetId, sb.toString());
        prefsEditor.putString("mcwidget_base_currency_" + widgetId, baseCurrency.getCode());
        // WidgetProvider refreshes a widget only when this flag and mcwidget_is_instantiated_ are
        // both true.
        prefsEditor.putBoolean("mcwidget_is_configured_" + widgetId, true);
        // apply() updates the in-memory preferences at once, so updateWidget below already reads
        // the new values.
        prefsEditor.apply();
        // It is the responsibility of the configuration activity to update the app widget
        WidgetProvider.updateWidget(WidgetConfigActivity.this, AppWidgetManager.getInstance(this),
                widgetId, null);
        // RESULT_OK with the widget id makes the host keep the widget.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currencies = new ArrayList<>();
        favorites = new ArrayList<>();
        setContentView(R.layout.widget_config_layout);
        homeCurrencySpinner = findViewById(R.id.widget_config_homecurrency_spinner);
        homeCurrencySpinner.setOnItemSelectedListener(this);
        currencyList = findViewById(R.id.widget_config_list);
        // Keeps row children from taking focus, so a click on a row reaches onItemClick.
        currencyList.setItemsCanFocus(false);
        currencyList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int clickedPos, long id) {
        // A click toggles the currency. The limit 6 and the 6 in the message must change together.
        Currency clickedCurrency = (Currency) currencyList.getItemAtPosition(clickedPos);
        if (!favorites.contains(clickedCurrency)) {
            if (favorites.size() < 6) {
                favorites.add(clickedCurrency);
            } else {
                Toast.makeText(this, getString(R.string.strg_max_favorites,
                        6), Toast.LENGTH_SHORT).show();
            }
        } else {
            favorites.remove(clickedCurrency);
        }
        currencyAdapter.notifyDataSetChanged();
    }

    @Override
    // Managing the home currency selection spinner
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Spinner items are the same instances as in currencies and favorites, so remove and
        // contains find them by identity.
        Currency newBaseCurrency = (Currency) parent.getAdapter().getItem(pos);
        // setSelection in onResume reports the current base again; returning here keeps the lists
        // unchanged.
        if (newBaseCurrency.equals(baseCurrency)) return;
        // The new home currency must not be in the currencies list
        currencies.remove(newBaseCurrency);
        /* A favorite home currency is not shown in a widget; as the new favorite is chosen in the
        spinner, it should also be deselected as a widget favorite */
        if (favorites.contains(newBaseCurrency)) {
            favorites.remove(newBaseCurrency);
        }
        // So the old home currency is added to the list
        Currency oldHC = baseCurrency;
        baseCurrency = newBaseCurrency;
        currencies.add(oldHC);
        // The list is sorted with the new home currency added in
        Collections.sort(currencies);
        // ...and the list is refreshed
        currencyAdapter.notifyDataSetChanged();
    }

    @Override // AdapterView.OnItemSelectedListener
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is filled on the first resume; a later one keeps the lists and choices.
        if (currencyAdapter != null) return;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            /* Now we can retrieve the WidgetID from the Intent via the key
             appWidgetId and the method provided by AppWidgetManager */
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        } else widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Context appContext = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        Uri queryUri = CurrencyDBContract.CurrencyEntry.CONTENT_URI;
        // Only the base currency and app-wide favorites are offered, sorted by name.
        String where = "is_base_currency= ? OR is_favorite= ?";
        String selectionArgs[] = { "1", "1"};

        Cursor cursor = getContentResolver().query(queryUri, CURRENCY_PROJECTION, where,
                selectionArgs, "name");
        // On a null cursor no adapters are set and the done button gets no listener, so only back
        // leaves the screen.
        if (cursor == null) {
            String msg = WidgetConfigActivity.class.getSimpleName() + " No base currency AND " +
                    "no favorite currencies!";
            NullPointerException npe = new NullPointerException("Cursor NPE fetching base " +
                    "currency OR favorites");
            Toast.makeText(this, getString(R.string.error_database), Toast.LENGTH_SHORT).show();
            return;
        }
        // Expects at least one row. The first row's code is the fallback base when no row has the
        // base flag.
        cursor.moveToFirst();
        String defaultBase = cursor.getString(1);
        for (int i = 0; i < cursor.getCount(); i++) {
            // Check the base currency flag
            if (cursor.getInt(3) == 1) {
                defaultBase = cursor.getString(1);
                break;
            }
            cursor.moveToNext();
        }
        // A widget's own stored base wins over the database base. A new widget falls back to
        // defaultBase.
        String lastBase = prefs.getString("mcwidget_base_currency_" + widgetId,
                defaultBase);
        // Now collecting all currencies to the currencies list
        cursor.moveToFirst();
        ArrayList<Currency> tempCurrencies = new ArrayList<>();
        int extractIdx = 0;
        for (int i = 0; i < cursor.getCount(); i++) {
            Currency currency = new Currency(cursor.getLong(0), cursor.getString(1));
            currency.name = cursor.getString(2);
            tempCurrencies.add(currency);
            // If no row matches lastBase, extractIdx stays 0. The first row is then the base: it is
            // removed from the list and selected in the spinner.
            if (currency.getCode().equalsIgnoreCase(lastBase)) {
                // this is the latest base currency
                baseCurrency = currency;
                // The same index addresses the spinner array and currencies, which is filled from
                // tempCurrencies.
                extractIdx = i;
            }
            cursor.moveToNext();
        } // for
        cursor.close();
        if (baseCurrency == null) baseCurrency = tempCurrencies.get(extractIdx);
        // extractIdx is an int, so remove below removes by index, not by object.
        currencies.addAll(tempCurrencies);
        // then remove the base currency from the list
        currencies.remove(extractIdx);
        // Fetch favorites
        String[] favs = loadFavorites(widgetId);
        if (favs != null) {
            // Favorites keep their stored order. Stored codes missing from currencies, such as the
            // current base, are dropped.
            for (String favorite : favs) {
                for (Currency currency : currencies) {
                    if (favorite.equalsIgnoreCase(currency.getCode())) {
                        favorites.add(currency);
                    }
                }
            }
        }
        // The spinner gets every row, base included, so any currency can become the home currency.
        CurrencySpinnerAdapter spinnerAdapter = new CurrencySpinnerAdapter<>(this,
                R.layout.spinner_row, tempCurrencies.toArray(new Currency[tempCurrencies.size()]));
        homeCurrencySpinner.setAdapter(spinnerAdapter);
        homeCurrencySpinner.setSelection(extractIdx);
        // create and set the adapter for the list of currencies
        int[] to = {R.id.clist_tf_code, R.id.clist_tf_name, R.id.clist_icon, R.id.clist_checkbox};
        currencyAdapter = new CurrencyCheckAdapter(this, currencies,
                R.layout.list_item_icon_text_checkmark, to);
        currencyList.setAdapter(currencyAdapter);
        findViewById(R.id.widget_config_done_btn).setOnClickListener(this);
        // Set once the screen is filled, before Done. WidgetProvider also needs
        // mcwidget_is_configured_.
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("mcwidget_is_instantiated_" + widgetId, true);
        prefsEditor.apply();
    }

    /**
     * items is the currencies list itself. Checkmarks read the outer favorites, so
     * notifyDataSetChanged shows both kinds of change.
     */
    private class CurrencyCheckAdapter extends BaseAdapter {
        private final int layoutId;
        private final ArrayList<Currency> items;
        private final LayoutInflater inflater;
        private final int[] viewIds;

        /**
         * List adapter showing each currency with a checkmark for the widget favorites.
         * @param viewIds IDs of the code, name, icon and checkmark views, in that order
         */
        CurrencyCheckAdapter(Context context, ArrayList<Currency> items, int layoutId,
                             int[] viewIds) {
            this.layoutId = layoutId; // list_item_icon_text_checkmark
            this.inflater = LayoutInflater.from(context);
            this.viewIds = viewIds;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Ids are positions, so they change when onItemSelected re-sorts the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null) {
                view = inflater.inflate(layoutId, parent, false);
            }

            Currency currency = items.get(position);

            TextView currencyCode = view.findViewById(viewIds[0]);
            currencyCode.setText(currency.getCode());

            TextView currencyName = view.findViewById(viewIds[1]);
            currencyName.setText(currency.name);

            Drawable drawable = CurrencyIcons.getIcon(currency, view.getContext());
            ImageView img = view.findViewById(R.id.clist_icon);
            img.setImageDrawable(drawable);
            boolean isFavorite = favorites.contains(currency);
            CheckedTextView checkBox = view.findViewById(viewIds[3]);
            checkBox.setChecked(isFavorite);
            return view;
        }
    } // CurrencyCheckAdapter
}
