/*
 * Reacts to spinner selections by passing a newly chosen Currency to the owning
 * ConverterFragment's changeBaseCurrency. It makes no call when the pick equals the fragment's
 * current baseCurrency.
 */
package app.adapter;

import android.view.View;
import android.widget.AdapterView;

import app.currency.Currency;

class BaseCurrencySelectedListener implements AdapterView.OnItemSelectedListener {

    final ConverterFragment owner;

    BaseCurrencySelectedListener(ConverterFragment ownerFragment) {
        owner = ownerFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The cast requires the spinner's adapter to hold Currency items; any other item type
        // throws ClassCastException.
        Currency selected = (Currency) parent.getItemAtPosition(position);

        // Ignore selecting the current base currency again
        if(selected.equals(owner.baseCurrency)) {
            return;
        }

        owner.changeBaseCurrency(selected);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
