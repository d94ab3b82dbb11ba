/*
 * Checks what a configured home-screen widget draws and how it reacts to broadcasts, reading views
 * back from the shadow AppWidgetManager. Widgets are added through WidgetConfigTest's helpers, and
 * setup and teardown reuse its startApp() and close(), sharing its OPENED list. The WidgetHost
 * shadow makes partial updates reach the drawn views, and broadcast() sends explicit intents to
 * WidgetProvider and idles so their handling has finished. The widget's list rows are built from
 * its adapter and read as "code rate" strings.
 */
package com.norlelor.mycurrency.widget;

import static com.norlelor.mycurrency.AppTestSupport.waitUntil;
import static com.norlelor.mycurrency.widget.WidgetConfigTest.addWidget;
import static com.norlelor.mycurrency.widget.WidgetConfigTest.done;
import static com.norlelor.mycurrency.widget.WidgetConfigTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.currency.Currency;
import app.util.CurrencyIcons;

import com.norlelor.mycurrency.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import stub.server.RatesServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {

    /** Robolectric's widget manager drops partial updates; a launcher's host view applies them. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // Reapplies the partial RemoteViews onto the view already held for that id, so fields
            // it changes show up in getViewFor.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
        }
    }

    private static final String PREFIX = "com.norlelor.mycurrency.intent.action.";

    private final Context app = RuntimeEnvironment.getApplication();
    private RatesServer server;

    @Before
    public void start() throws Exception {
        server = WidgetConfigTest.startApp();
    }

    @After
    public void stop() {
        WidgetConfigTest.close(server);
    }

    /**
     * Adds a widget, taps the given favourites and clicks Done, returning the new widget id.
     */
    private int widget(String... favourites) throws Exception {
        WidgetConfigActivity config = addWidget();
        tap(config, favourites);
        return done(config);
    }

    private View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Builds each row from the widget list's adapter with no recycled view; a list without an
     * adapter gives an empty list.
     */
    private List<String> rows(int id) {
        ListView list = view(id).findViewById(R.id.app_widget_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.widget_line_code) + " " + text(row, R.id.widget_line_rate));
        }
        return rows;
    }

    private void assertIcon(String code, View image) {
        // Compares the top-left pixel of the shown bitmap with the bitmap CurrencyIcons gives for
        // the same code.
        int expected = ((BitmapDrawable) CurrencyIcons.getIcon(new Currency(0, code), app)).getBitmap().getPixel(0, 0);
        assertEquals(expected, ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(0, 0));
    }

    private void broadcast(Intent intent) {
        // Naming WidgetProvider makes the broadcast explicit, and idling runs its onReceive before
        // the caller reads the views.
        app.sendBroadcast(intent.setClassName(app, WidgetProvider.class.getName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetShowsHomeCurrencyAmountAndConvertedFavourites() throws Exception {
        // Stores a precision of three decimals before the widget is configured, so the amount
        // reads 1.000 and each row has three decimals.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefs_precision_key", "3").apply();
        int id = widget("JPY", "EUR");
        View widget = view(id);
        assertEquals("USD", text(widget, R.id.widget_hc_code));
        assertIcon("USD", widget.findViewById(R.id.widget_hc_img));
        assertEquals("1.000", text(widget, R.id.widget_amount));
        // one row per favourite, converted from 1 USD at the bundled rates, 3 decimals
        assertEquals(List.of("EUR 0.913", "JPY 142.767"), rows(id));
        ListView list = widget.findViewById(R.id.app_widget_list);
        assertIcon("EUR", list.getAdapter().getView(0, null, list).findViewById(R.id.widget_line_icon));
    }

    @Test
    public void amountEnteredForAWidgetIsKeptAndConvertsItsRows() throws Exception {
        int first = widget("EUR");
        int second = widget("JPY");
        // A click on the amount starts WidgetInputActivity, found on the shadow application's
        // queue of started activities.
        view(first).findViewById(R.id.widget_amount).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WidgetInputActivity.class.getName(), started.getComponent().getClassName());

        Activity input = WidgetConfigTest.open(WidgetInputActivity.class, started);
        // The input form has the text field at child 0 and the confirming button at child 1.
        ViewGroup form = (ViewGroup) ((ViewGroup) input.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("250");
        form.getChildAt(1).performClick();
        // With the default two decimals 250 shows as 250.00, and the EUR row becomes 250 times its
        // rate.
        assertEquals("250.00", text(view(first), R.id.widget_amount));
        assertEquals(List.of("EUR 228.31"), rows(first));

        // the system's update draws both again: each keeps its own amount
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {first, second}));
        // After a full update of both ids the first widget keeps 250.00 while the second still
        // shows 1.00, so each amount is stored per widget.
        assertEquals("250.00", text(view(first), R.id.widget_amount));
        assertEquals(List.of("EUR 228.31"), rows(first));
        assertEquals("1.00", text(view(second), R.id.widget_amount));
    }

    @Test
    public void updateButtonSchedulesTheJobAndItsBroadcastsRedrawTheWidget() throws Exception {
        int id = widget("EUR");
        // Before the update the row uses the bundled EUR rate.
        assertEquals(List.of("EUR 0.91"), rows(id));
        view(id).findViewById(R.id.widget_update_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WorkManager workManager = WorkManager.getInstance(app);
        // The update button enqueues unique work under this name, exactly one entry.
        List<WorkInfo> work = workManager.getWorkInfosForUniqueWork("rates_app_widget_foreground_update_job").get();
        assertEquals(1, work.size());
        // The finished job's broadcast redraws the row with the rate served by the test server.
        waitUntil("the job's FINISHED broadcast redraws with the server's rates",
                () -> rows(id).equals(List.of("EUR 0.86")));

        // START_RATES_UPDATE shows the progress bar in place of the update button;
        // FINISHED_RATES_UPDATE swaps them back.
        broadcast(new Intent(PREFIX + "START_RATES_UPDATE"));
        assertEquals(View.VISIBLE, view(id).findViewById(R.id.widget_progress_bar).getVisibility());
        assertEquals(View.GONE, view(id).findViewById(R.id.widget_update_button).getVisibility());
        broadcast(new Intent(PREFIX + "FINISHED_RATES_UPDATE"));
        assertEquals(View.GONE, view(id).findViewById(R.id.widget_progress_bar).getVisibility());
        assertEquals(View.VISIBLE, view(id).findViewById(R.id.widget_update_button).getVisibility());
    }

    @Test
    public void removingAWidgetDeletesOnlyItsSettings() throws Exception {
        int removed = widget("EUR");
        int kept = widget("JPY");
        // Deleting one widget must remove only its keys; the other widget's four keys remain.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));
        List<String> left = new ArrayList<>();
        for (String key : PreferenceManager.getDefaultSharedPreferences(app).getAll().keySet()) {
            if (key.startsWith("mcwidget_")) {
                left.add(key);
            }
        }
        // Sorts the keys in natural order so the comparison does not depend on the map's order.
        left.sort(null);
        assertEquals(List.of("mcwidget_base_currency_" + kept, "mcwidget_favorites_" + kept,
                "mcwidget_is_configured_" + kept, "mcwidget_is_instantiated_" + kept), left);
    }

    @Test
    public void updatesLeaveAWidgetWhoseConfigurationWasCancelledAlone() throws Exception {
        WidgetConfigActivity config = addWidget();
        // Back cancels the configuration, leaving a bound id that was never configured.
        config.onBackPressed();
        int id = config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        broadcast(new Intent(PREFIX + "START_RATES_UPDATE"));
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        // Neither broadcast draws the unconfigured widget: no progress bar shows and the amount
        // stays empty.
        assertEquals(View.GONE, view(id).findViewById(R.id.widget_progress_bar).getVisibility());
        assertEquals("", text(view(id), R.id.widget_amount));
    }
}
