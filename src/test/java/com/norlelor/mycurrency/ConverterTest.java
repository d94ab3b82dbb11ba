package com.norlelor.mycurrency;

import static com.norlelor.mycurrency.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        waitUntil("the converter list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);

        Spinner spinner = activity.findViewById(R.id.spinner_base_currency);
        Currency base = (Currency) spinner.getSelectedItem();
        assertEquals("USD", base.getCode());
        TextView amount = activity.findViewById(R.id.listconvert_numberfield);
        System.out.println("amount " + amount.getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View row = list.getChildAt(i);
            TextView code = row.findViewById(R.id.tf_currency_code);
            TextView rate = row.findViewById(R.id.tf_currency_rate);
            TextView footer = row.findViewById(R.id.tf_footer);
            System.out.println((code != null ? code.getText() + " " + rate.getText() : "") + (footer != null ? "footer " + footer.getText() : ""));
        }
        assertTrue(list.getChildCount() > 1);
    }
}
