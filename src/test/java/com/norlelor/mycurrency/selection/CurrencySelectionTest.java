/*
 * Robolectric test of picking favourites. It opens the converter through ConverterScreen, follows
 * the menu action to the currency selection activity, searches, toggles favourites by tapping rows
 * and goes back. The helpers read rows through the adapter and lay the list out before tapping.
 * The test checks the database through stored and checks the converter's rows after it resumes.
 */
package com.norlelor.mycurrency.selection;

import static app.adapter.ConverterScreen.rows;
import static app.adapter.ConverterScreen.stored;
import static com.norlelor.mycurrency.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import app.adapter.ConverterScreen;

import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurrencySelectionTest {

    @Before
    public void start() throws Exception {
        AppTestSupport.startProviders();
    }

    /** The rows the list shows, as "CODE Name", with " +" when checked. */
    private static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Asking the adapter for each position with no recycled view renders every row, not
            // only the ones laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.clist_tf_code)).getText() + " "
                    + ((TextView) row.findViewById(R.id.clist_tf_name)).getText()
                    + (((CheckedTextView) row.findViewById(R.id.clist_checkbox)).isChecked() ? " +" : ""));
        }
        return rows;
    }

    private static void tapRow(ListView list, int position) {
        // Laying the list out at 1080 by 4000 pixels gives the tapped position a child view to
        // pass to performItemClick.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    @Test
    public void addsFavouritesFromTheFullList() {
        ActivityController<MainActivity> converter = ConverterScreen.open();
        MainActivity main = converter.get();
        ((Toolbar) main.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(1, 0);
        // The started intent is only recorded; it is checked, then used to build the selection
        // activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CurrencySelectionActivity.class.getName(), intent.getComponent().getClassName());
        // The converter is paused and stopped, as it is behind the selection screen, and resumed
        // at the end so it reloads.
        converter.pause().stop();

        CurrencySelectionActivity selection = Robolectric.buildActivity(CurrencySelectionActivity.class, intent).setup().get();
        ListView list = selection.findViewById(R.id.currency_list_view);
        // The adapter fills asynchronously, so the test waits for rows before reading them.
        waitUntil("the currency list", () -> list.getAdapter().getCount() > 0);
        // every bundled currency, by name, the favourites checked
        List<String> all = shown(list);
        assertEquals(46, all.size());
        // Rows are sorted by name, not by code: BRL, GBP and BGN follow Brazilian, British and
        // Bulgarian.
        assertEquals(List.of("BRL Brazilian Real +", "GBP British Pound +", "BGN Bulgarian Lev"), all.subList(3, 6));

        // the search box filters by code and by name
        SearchView search = (SearchView) ((Toolbar) selection.findViewById(R.id.tool_bar)).getMenu().getItem(0).getActionView();
        search.setQuery("XA", false);
        // Here XA matches only codes, so just the two metals remain; the name search below ignores
        // case.
        waitUntil("the code search", () -> shown(list).equals(List.of("XAU Gold (troy ounce)", "XAG Silver (troy ounce)")));
        search.setQuery("dollar", false);
        List<String> dollars = List.of("AUD Australian Dollar +", "CAD Canadian Dollar +", "HKD Hong Kong Dollar",
                "NZD New Zealand Dollar", "SGD Singapore Dollar", "USD US Dollar +");
        waitUntil("the name search", () -> shown(list).equals(dollars));

        // a tap toggles the favourite; the base currency only answers with a toast
        tapRow(list, 3);
        waitUntil("NZD a favourite", () -> stored(main, "is_favorite = 1", null).contains("NZD") && shown(list).contains("NZD New Zealand Dollar +"));
        // Position 5 is USD, the base currency; the tap is refused with a toast and its favourite
        // flag stays.
        tapRow(list, 5);
        assertEquals(main.getString(R.string.strg_need_currency), ShadowToast.getTextOfLatestToast());
        assertTrue(stored(main, "is_favorite = 1 AND is_base_currency = 1", null).contains("USD"));

        // back returns to the converter, which shows the new favourite
        selection.onBackPressed();
        // Back finishes the selection activity.
        assertTrue(selection.isFinishing());
        converter.start().resume();
        // Resuming the converter reloads its rows, which now include NZD with its converted
        // amount.
        waitUntil("NZD on the converter", () -> rows(main).contains("NZD 1.60"));
    }
}
