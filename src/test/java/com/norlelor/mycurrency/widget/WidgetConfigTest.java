/*
 * Configures home-screen widgets through the configure activity the way a launcher does, then
 * checks what is stored and drawn. addWidget() binds an id in the shadow AppWidgetManager, reads
 * the provider's metadata for its configure activity and opens it; tap() and done() then act on
 * the list and the Done button. Every activity opened goes into OPENED, and close() must run after
 * each test to close them and stop the server. The static helpers are reused by WidgetTest.
 * Choices are checked in the default SharedPreferences, under keys ending in the widget id.
 */
package com.norlelor.mycurrency.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import app.currency.Currency;

import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.model.database.CurrencyDBContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stub.server.RatesServer;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigTest {

    /** The activities a test opened, closed after it so that the app is left in the background. */
    static final List<ActivityController<?>> OPENED = new ArrayList<>();

    private final Context app = RuntimeEnvironment.getApplication();
    private RatesServer server;

    @Before
    public void start() throws Exception {
        server = startApp();
    }

    /** Starts the app; any job it schedules goes to the server stand-in. */
    static RatesServer startApp() throws Exception {
        RatesServer server = AppTestSupport.startServer();
        AppTestSupport.startProviders();
        return server;
    }

    @After
    public void stop() {
        close(server);
    }

    /**
     * Closes every recorded activity, taking it through pause, stop and destroy, then runs a
     * second of posted main-looper work before the server stops, so that work does not reach a
     * stopped server.
     */
    static void close(RatesServer server) {
        OPENED.forEach(ActivityController::close);
        OPENED.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.stop();
    }

    /**
     * Runs the activity to resumed and records its controller, so close() can end it and tests can
     * pause and resume it through OPENED.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPENED.add(controller);
        return controller.get();
    }

    /** Adds a widget as the launcher does: binds an id, then starts the provider's configure activity with it. */
    static WidgetConfigActivity addWidget() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true); // as a host view applies them
        // Creates a widget inflated from widget_layout for WidgetProvider and returns its new id.
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
        PackageManager pm = app.getPackageManager();
        // Loads the appwidget-provider XML named in the provider's receiver meta-data.
        XmlResourceParser info = pm.getReceiverInfo(new ComponentName(app, WidgetProvider.class),
                PackageManager.GET_META_DATA).loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // Skips to the first start tag, the root element that carries the configure attribute.
        while (info.next() != XmlPullParser.START_TAG) {
        }
        // The class comes from the metadata's android:configure attribute, so the assertion below
        // fails if the metadata names another activity.
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app, info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        assertEquals(WidgetConfigActivity.class.getName(), configure.getComponent().getClassName());
        return open(WidgetConfigActivity.class, configure);
    }

    /** Taps the rows of these currencies in the configure list. */
    static void tap(Activity config, String... codes) {
        // Clicks every row whose currency code matches, in the order the codes are given; a code
        // not in the list clicks nothing.
        ListView list = config.findViewById(R.id.widget_config_list);
        for (String code : codes) {
            for (int i = 0; i < list.getCount(); i++) {
                if (((Currency) list.getItemAtPosition(i)).getCode().equals(code)) {
                    shadowOf(list).performItemClick(i);
                }
            }
        }
    }

    /**
     * Clicks Done and idles so the saving and the widget redraw run, then returns the widget id
     * from the activity's intent, or 0 if it has none.
     */
    static int done(Activity config) {
        config.findViewById(R.id.widget_config_done_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
    }

    /**
     * Joins the adapter's codes with spaces and trims the trailing one; an empty adapter gives "".
     */
    private static String codes(android.widget.Adapter adapter) {
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            codes.append(((Currency) adapter.getItem(i)).getCode()).append(' ');
        }
        return codes.toString().trim();
    }

    @Test
    public void configureChoosesHomeAndUpToSixFavouritesThenDrawsTheWidget() throws Exception {
        WidgetConfigActivity config = addWidget();
        Spinner spinner = config.findViewById(R.id.widget_config_homecurrency_spinner);
        ListView list = config.findViewById(R.id.widget_config_list);
        // the app's base currency is the home currency; the list offers the app's favourites
        assertEquals("USD", ((Currency) spinner.getSelectedItem()).getCode());
        assertEquals("AUD BRL GBP CAD CNY EUR JPY CHF USD", codes(spinner.getAdapter()));
        assertEquals("AUD BRL GBP CAD CNY EUR JPY CHF", codes(list.getAdapter()));

        // Seven taps against a cap of six: the seventh, JPY, is refused with a toast naming the
        // limit.
        tap(config, "AUD", "BRL", "GBP", "CAD", "CNY", "EUR", "JPY");
        assertEquals(app.getString(R.string.strg_max_favorites, 6), ShadowToast.getTextOfLatestToast());
        // Lays the list out so its child rows exist before the first row's check mark is read.
        list.layout(0, 0, 1080, 1920);
        assertTrue(((CheckedTextView) list.getChildAt(0).findViewById(R.id.clist_checkbox)).isChecked());

        // the spinner picks the home currency: a favourite picked there leaves the favourites
        spinner.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AUD BRL GBP CAD CNY JPY CHF USD", codes(list.getAdapter()));

        int id = done(config);
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(config.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Of the taps only AUD to EUR were accepted, and EUR became the home, so five favourites
        // remain, stored in tap order with commas.
        assertEquals("AUD,BRL,GBP,CAD,CNY", prefs.getString("mcwidget_favorites_" + id, null));
        // The drawn widget already shows EUR as its home code, so Done also updated the widget.
        TextView home = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.widget_hc_code);
        assertEquals("EUR", home.getText().toString());
    }

    @Test
    public void backCancelsAndStoresNothing() throws Exception {
        WidgetConfigActivity config = addWidget();
        tap(config, "EUR");
        // Back ends the activity with RESULT_CANCELED and no favourites key for the id.
        config.onBackPressed();
        int id = config.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
        assertTrue(config.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("mcwidget_favorites_" + id));
    }

    @Test
    public void reopeningAWidgetsConfigurationShowsItsStoredChoices() throws Exception {
        WidgetConfigActivity first = addWidget();
        tap(first, "JPY", "GBP");
        Spinner spinner = first.findViewById(R.id.widget_config_homecurrency_spinner);
        // Position 7 of the spinner is CHF.
        spinner.setSelection(7); // CHF
        shadowOf(Looper.getMainLooper()).idle();
        int id = done(first);

        // Reopening with the first intent keeps the same widget id, so the activity must load that
        // id's stored choices.
        WidgetConfigActivity again = open(WidgetConfigActivity.class, first.getIntent());
        spinner = again.findViewById(R.id.widget_config_homecurrency_spinner);
        assertEquals("CHF", ((Currency) spinner.getSelectedItem()).getCode());
        // Done again keeps the stored favourites in their order
        done(again);
        // Tap order, JPY then GBP, is kept, although GBP comes before JPY in the list.
        assertEquals("JPY,GBP", PreferenceManager.getDefaultSharedPreferences(app).getString("mcwidget_favorites_" + id, null));
    }

    @Test
    public void aSecondResumeKeepsTheListAndTheChoices() throws Exception {
        WidgetConfigActivity config = addWidget();
        tap(config, "EUR");
        // A pause and resume must not refill the list twice or drop the tapped EUR.
        OPENED.get(0).pause().resume();
        assertEquals("AUD BRL GBP CAD CNY EUR JPY CHF", codes(((ListView) config.findViewById(R.id.widget_config_list)).getAdapter()));
        int id = done(config);
        assertEquals("EUR", PreferenceManager.getDefaultSharedPreferences(app).getString("mcwidget_favorites_" + id, null));
    }

    @Test
    public void aStoredHomeNoLongerOfferedGivesWayToTheFirstRow() throws Exception {
        WidgetConfigActivity first = addWidget();
        ((Spinner) first.findViewById(R.id.widget_config_homecurrency_spinner)).setSelection(7); // CHF
        shadowOf(Looper.getMainLooper()).idle();
        int id = done(first);
        ContentValues notFavourite = new ContentValues();
        notFavourite.put("is_favorite", 0);
        // Marks CHF, the stored home, as no longer a favourite through the content provider, so
        // the reopened spinner no longer offers it.
        app.getContentResolver().update(CurrencyDBContract.CurrencyEntry.CONTENT_URI, notFavourite, "code = 'CHF'", null);

        WidgetConfigActivity again = open(WidgetConfigActivity.class, first.getIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // With the stored home gone the spinner falls back to its first row, AUD, which then
        // leaves the list and lets USD in.
        assertEquals("AUD", ((Currency) ((Spinner) again.findViewById(R.id.widget_config_homecurrency_spinner)).getSelectedItem()).getCode());
        assertEquals("BRL GBP CAD CNY EUR JPY USD", codes(((ListView) again.findViewById(R.id.widget_config_list)).getAdapter()));
        done(again);
        // Done stores the fallback AUD as the widget's base currency.
        assertEquals("AUD", PreferenceManager.getDefaultSharedPreferences(app).getString("mcwidget_base_currency_" + id, null));
    }

    @Test
    public void aCountryWithoutAFlagIsShownWithoutAnIcon() {
        // A one-entry adapter whose country has no flag still inflates a row that shows the name.
        View row = new CurrencySpinnerAdapter<>(app, R.layout.spinner_row, new String[]{"United States"})
                .getView(0, null, new FrameLayout(app));
        assertEquals("United States", ((TextView) row.findViewById(R.id.text_base_currency_name)).getText().toString());
    }
}
