/*
 * Array adapter that draws each item as a row from a given layout, both in the closed spinner and
 * in its drop-down list. getView reuses convertView when one is offered and then fills the row by
 * item type. A character sequence is shown as a name with a flag drawable looked up by that name.
 * A Currency shows its name, code and icon, and any other non-null item shows its toString text.
 */
package com.norlelor.mycurrency.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.currency.Currency;
import app.util.CurrencyIcons;

import com.norlelor.mycurrency.R;

import java.util.Locale;

/**
 * Adapter combining the currency flag icon, code, and name together for display
 */
public class CurrencySpinnerAdapter<T> extends ArrayAdapter<T> {
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Inflated for every row; it must contain the name, code and icon views that getView looks up.
     */
    private final int layoutResId;

    public CurrencySpinnerAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
        this.layoutResId = resource;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the same layout and filling as the selected view.
        return getView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(layoutResId, parent, false);
        }
        TextView currencyName = view.findViewById(R.id.text_base_currency_name);
        TextView currencyCode = view.findViewById(R.id.text_base_currency_code);
        ImageView currencyIcon = view.findViewById(R.id.image_base_currency);
        T item = getItem(position);
        if (item instanceof CharSequence) {
            // plain country names
            CharSequence countryName = (CharSequence) item;
            currencyName.setText(countryName);
            // getting the id of the country flag icon by the country name; a name without one
            // gets no icon
            String name = "flag_" + countryName.toString().toLowerCase(Locale.ENGLISH);
            Resources res = context.getResources();
            int resId = res.getIdentifier(name, "drawable", context.getPackageName());
            currencyIcon.setImageDrawable(resId != 0 ? ContextCompat.getDrawable(context, resId) : null);
        } else if (item instanceof Currency) {
            Currency currency = (Currency) item;
            currencyName.setText(currency.name);
            currencyCode.setText(currency.getCode());
            Drawable iconDrawable = CurrencyIcons.getIcon(currency, context);
            currencyIcon.setImageDrawable(iconDrawable);
        } else if (item != null) {
            // Other item types only set the name text.
            currencyName.setText(item.toString());
        }
        return view;
    }
}
