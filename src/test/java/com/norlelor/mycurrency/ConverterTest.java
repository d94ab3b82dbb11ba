/*
 * Launches the main activity with no server running and checks the converter it builds from the
 * bundled data: the base currency, the default amount, the favourite rows with their converted
 * rates, and the footer. The rows are read from the RecyclerView's bound children after a manual
 * layout.
 */
package com.norlelor.mycurrency;

import static com.norlelor.mycurrency.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.currency.Currency;

import com.norlelor.mycurrency.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConverterTest {

    @Before
    public void start() throws Exception {
        AppTestSupport.startProviders();
    }

    @Test
    public void showsBaseCurrencyAndFavouritesFromBundledData() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.converter_list);
        // The adapter arrives from background work, and a count above one means rows exist besides
        // the footer.
        waitUntil("the converter list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        // The list is never laid out in this test on its own, so no rows are bound until it is
        // measured and laid out; 4000 px is tall enough for every favourite and the footer to
        // become children.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);

        Spinner spinner = activity.findViewById(R.id.spinner_base_currency);
        assertEquals("USD", ((Currency) spinner.getSelectedItem()).getCode());
        // The amount defaults to 1 and is shown with two decimals, which is why each row shows the
        // bare rate against USD.
        assertEquals("1.00", ((TextView) activity.findViewById(R.id.listconvert_numberfield)).getText().toString());

        List<String> rows = new ArrayList<>();
        String footer = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView code = row.findViewById(R.id.tf_currency_code);
            // Only the footer row lacks the code view, so every other child is a currency row.
            if (code != null) {
                rows.add(code.getText() + " " + ((TextView) row.findViewById(R.id.tf_currency_rate)).getText());
            } else {
                footer = ((TextView) row.findViewById(R.id.tf_footer)).getText().toString();
            }
        }
        // the favourites sorted by name, each converted from 1 USD at the bundled rates
        assertEquals(List.of("AUD 1.48", "BRL 4.90", "GBP 0.79", "CAD 1.33", "CNY 7.11", "EUR 0.91",
                "JPY 142.77", "CHF 0.85"), rows);
        // the footer shows the time of the bundled rates
        assertEquals(true, footer.startsWith("January 1, 2024"));
    }
}
