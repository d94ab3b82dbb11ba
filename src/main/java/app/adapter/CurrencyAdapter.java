/*
 * Renders Currency items for a spinner using one shared binding routine for both the closed view
 * and each drop-down row. That routine fills a name, a code and a flag icon into the layout
 * resource given at construction. The list passed to the constructor is kept and returned
 * unchanged by getCurrencies.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.currency.Currency;
import app.util.CurrencyIcons;

import com.norlelor.mycurrency.R;

import java.util.List;

/**
 * Adapter that displays Currency items in a spinner
 */
class CurrencyAdapter extends ArrayAdapter<Currency> {

    final private LayoutInflater inflater;
    final private int layoutResource;

    final private List<Currency> items;

    CurrencyAdapter(Context ctx, int layout, List<Currency> objects) {
        super(ctx, layout, objects);
        inflater = LayoutInflater.from(ctx);
        this.layoutResource = layout;
        items = objects;
    }

    /**
     * Reuses convertView when the spinner recycles a row and inflates a new one only when it is
     * null; passing false for attachToRoot leaves attaching to the parent. A null item keeps
     * whatever text and icon the recycled row already showed.
     */
    private View bindView(LayoutInflater inflater, int position, View convertView, ViewGroup parent, int layout) {
        if(convertView == null) {
            convertView = inflater.inflate(layout, parent, false);
        }

        Currency item = getItem(position);

        if(item != null) {
            TextView name = convertView.findViewById(R.id.text_base_currency_name);
            name.setText(item.name);
            TextView code = convertView.findViewById(R.id.text_base_currency_code);
            code.setText(item.getCode());
            ImageView flag = convertView.findViewById(R.id.image_base_currency);
            // The flag drawable is looked up per item from the row's own context on every bind.
            Drawable icon = CurrencyIcons.getIcon(item, convertView.getContext());
            flag.setImageDrawable(icon);
        }

        return convertView;
    }

    List<Currency> getCurrencies() {
        return items;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(inflater, position, convertView, parent, layoutResource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(inflater, position, convertView, parent, layoutResource);
    }
}
