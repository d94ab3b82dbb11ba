package app.adapter;

import static app.adapter.ConverterScreen.rows;
import static app.adapter.ConverterScreen.stored;
import static com.norlelor.mycurrency.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import app.currency.Currency;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConverterListTest {

    // USD goes into the list by its name, every row converted from 1 EUR
    private static final List<String> EUR_BASE = List.of("AUD 1.62", "BRL 5.36", "GBP 0.87", "CAD 1.46",
            "CNY 7.79", "JPY 156.33", "CHF 0.93", "USD 1.09");
    private static final String FAVOURITES = "is_favorite = 1 AND is_base_currency = 0";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;
    private CurrencyListAdapter adapter;

    @Before
    public void start() throws Exception {
        AppTestSupport.startProviders();
        controller = ConverterScreen.open();
        activity = controller.get();
        list = activity.findViewById(R.id.converter_list);
        adapter = WrapperAdapterUtils.findWrappedAdapter(((FooterAdapter) list.getAdapter()).getWrappedAdapter(), CurrencyListAdapter.class);
    }

    private void sortMenu() {
        ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(2, 0);
        rows(activity);
    }

    private void assertEurIsTheBase() {
        waitUntil("EUR stored as the base", () -> stored(activity, "is_base_currency = 1", null).equals("EUR 65536, "));
        assertEquals("EUR", ((Currency) ((Spinner) activity.findViewById(R.id.spinner_base_currency)).getSelectedItem()).getCode());
        assertEquals(EUR_BASE, rows(activity));
    }

    @Test
    public void aFooterWithoutADataSourceHasNoRows() {
        assertEquals(0, new FooterAdapter(adapter, null).getFooterItemCount());
    }

    @Test
    public void spinnerChoiceBecomesTheBase() {
        Spinner spinner = activity.findViewById(R.id.spinner_base_currency);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Currency) spinner.getItemAtPosition(i)).getCode().equals("EUR")) {
                spinner.setSelection(i);
            }
        }
        assertEurIsTheBase();
    }

    @Test
    public void swipeRightMakesTheRowTheBase() {
        ConverterScreen.swipe(activity, 5, 800);
        assertEurIsTheBase();
    }

    @Test
    public void swipeLeftRemovesAFavourite() {
        ConverterScreen.swipe(activity, 2, -800);
        assertEquals(List.of("AUD 1.48", "BRL 4.90", "CAD 1.33", "CNY 7.11", "EUR 0.91", "JPY 142.77", "CHF 0.85"),
                rows(activity));
        waitUntil("GBP no longer a favourite", () -> !stored(activity, FAVOURITES, "code").contains("GBP"));
        assertTrue(stored(activity, FAVOURITES, "code").contains("EUR"));
    }

    @Test
    public void sortModeMovesRowsAndStoresTheOrder() {
        sortMenu();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.drag_handle).getVisibility());
        assertFalse(activity.findViewById(R.id.swipe_refresh_layout).isEnabled());

        // a drag of the first row two rows down, as the drag manager reports it
        adapter.onItemDragStarted(0);
        adapter.onMoveItem(0, 2);
        adapter.onItemDragFinished(0, 2, true);
        List<String> moved = List.of("BRL 4.90", "GBP 0.79", "AUD 1.48", "CAD 1.33", "CNY 7.11", "EUR 0.91", "JPY 142.77", "CHF 0.85");
        assertEquals(moved, rows(activity));

        sortMenu();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.drag_handle).getVisibility());
        assertTrue(activity.findViewById(R.id.swipe_refresh_layout).isEnabled());
        waitUntil("the order stored", () -> stored(activity, FAVOURITES, "display_order").equals(
                "BRL 0, GBP 1, AUD 2, CAD 3, CNY 4, EUR 5, JPY 6, CHF 7, "));

        // the retained fragment loads its list from the provider again
        controller.recreate();
        LoaderManager loaders = LoaderManager.getInstance(controller.get().getSupportFragmentManager().findFragmentByTag("converter_fragment"));
        waitUntil("the list loaded again", () -> loaders.getLoader(1) == null);
        assertEquals(moved, rows(controller.get()));
    }

    @Test
    public void dropsOnlyOnRowsAndMovesUp() {
        // eight rows; the footer is no place to drop
        assertTrue(adapter.onCheckCanDrop(0, 7));
        assertFalse(adapter.onCheckCanDrop(0, 8));
        assertFalse(adapter.onCheckCanDrop(3, -1));
        adapter.onMoveItem(3, 0);
        adapter.onMoveItem(2, 2);
        assertEquals(List.of("CAD 1.33", "AUD 1.48", "BRL 4.90", "GBP 0.79", "CNY 7.11"), rows(activity).subList(0, 5));
    }

    @Test
    public void swipesOnlyOutsideSortModeAndToASide() {
        rows(activity);
        CurrencyListAdapter.CurrencyViewHolder row = (CurrencyListAdapter.CurrencyViewHolder) list.getChildViewHolder(list.getChildAt(0));
        assertEquals(SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H, adapter.onGetSwipeReactionType(row, 0, 10, 10));
        assertNull(adapter.onSwipeItem(row, 0, SwipeableItemConstants.RESULT_CANCELED));
        sortMenu();
        assertEquals(SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY, adapter.onGetSwipeReactionType(row, 0, 10, 10));
    }
}
