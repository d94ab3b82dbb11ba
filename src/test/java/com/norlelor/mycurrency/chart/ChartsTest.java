/*
 * Covers the pair charts screen, from a click on a converter row through loading each tab's series
 * to swapping the pair and rotating the screen. Started TimeSeriesService intents are only
 * recorded, so runLoads runs them one at a time against the local RatesServer and then delivers
 * their replies on the main looper; plotted then reads the resumed page for a period. Two further
 * tests check the no-data message for an unknown pair and for a symbol too short to be a pair.
 */
package com.norlelor.mycurrency.chart;

import static com.norlelor.mycurrency.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.android.material.tabs.TabLayout;
import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrency.model.sync.TimeSeriesService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.server.RatesServer;

/** Charts of a currency pair: opened from a converter row, one series per tab, the swap button. */
@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    /**
     * Started before each test and stopped after it, so every test gets its own port.
     */
    private RatesServer server;
    /**
     * The application the tests query and start services through.
     */
    private Application app;

    @Before
    public void start() throws Exception {
        // The server URL is set before the providers and activities come up.
        server = AppTestSupport.startServer();
        AppTestSupport.startProviders();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Runs the time series requests the charts started, as Android runs started services. */
    private void runLoads() {
        // The loop drains every recorded start, running each service synchronously on this thread.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(TimeSeriesService.class, started).create().handleIntent();
        }
        // Idling delivers whatever the loads posted back to the main thread before the chart is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String pair(ChartsActivity activity) {
        return ((TextView) activity.findViewById(R.id.text_first_currency)).getText() + " "
                + ((TextView) activity.findViewById(R.id.text_second_currency)).getText();
    }

    /** "points last-quote" of the plotted series of the chart page shown for the period. */
    private String plotted(ChartsActivity activity, String period) {
        // The activity hosts one fragment whose child fragments are the tab pages; several pages
        // can exist at once, so the match must be both resumed and for the given period.
        Fragment charts = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        for (Fragment page : charts.getChildFragmentManager().getFragments()) {
            if (page.isResumed() && period.equals(page.getArguments().getString("time_range"))) {
                LineChart chart = ((ChartFragment) page).chart;
                // "nothing" covers both a chart without data and a hidden chart.
                if (chart.getData() == null || chart.getVisibility() != View.VISIBLE) {
                    return "nothing";
                }
                List<Entry> points = chart.getData().getDataSets().get(0).getValues();
                // For example "25 0.862002" means 25 points whose last y value is 0.862002.
                return points.size() + " " + points.get(points.size() - 1).getY();
            }
        }
        return "no page";
    }

    @Test
    public void aRowOpensThePairsChartsWithASeriesPerTabAndTheSwapReversesIt() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.converter_list);
        waitUntil("the converter list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // Child 5 is the sixth row, and with the favourites in the order AUD, BRL, GBP, CAD, CNY,
        // EUR, that row is EUR.
        View row = list.getChildAt(5);
        assertEquals("EUR", ((TextView) row.findViewById(R.id.tf_currency_code)).getText());
        row.findViewById(R.id.container).performClick();
        Intent charts = shadowOf(main).getNextStartedActivity();
        assertEquals(ChartsActivity.class.getName(), charts.getComponent().getClassName());

        // The controller is kept for the configuration change at the end.
        ActivityController<ChartsActivity> controller = Robolectric.buildActivity(ChartsActivity.class, charts).setup();
        ChartsActivity activity = controller.get();
        // The base currency comes first and the row's currency second.
        assertEquals("USD EUR", pair(activity));
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> series = new ArrayList<>();
        // Tab i pairs with the period at index i of the array, from 0 → "1d" to 4 → "2y".
        for (int i = 0; i < 5; i++) {
            tabs.getTabAt(i).select();
            // Selecting a tab only starts its load, so the loads must run before the page is read.
            runLoads();
            series.add(tabs.getTabAt(i).getText() + " " + plotted(activity, new String[]{"1d", "1m", "3m", "1y", "2y"}[i]));
        }
        // the stand-in's history of EUR per USD (stubs/server/data/history.csv), each period to its last point
        assertEquals(List.of("1D 25 0.862002", "1M 31 0.862002", "3M 92 0.862002", "1Y 53 0.862002", "2Y 105 0.862002"), series);

        activity.findViewById(R.id.switch_currencies_btn).performClick();
        runLoads();
        assertEquals("EUR USD", pair(activity));
        // After the swap, the 2y series ends at 1.16009, which is the reciprocal of 0.862002 to
        // five decimals.
        assertEquals("105 1.16009", plotted(activity, "2y"));

        // the screen handles a rotation itself, and the rebuilt chart keeps its series
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same activity reference is read again, so the assertion holds only if the instance
        // survives the change.
        controller.configurationChange(landscape);
        assertEquals("105 1.16009", plotted(activity, "2y"));
    }

    @Test
    public void aPairTheServerDoesNotKnowShowsTheNoDataText() {
        // the intent the converter sends for a USD -> XMR row (the stand-in has no XMR history)
        ChartsActivity activity = Robolectric.buildActivity(ChartsActivity.class, new Intent(app, ChartsActivity.class)
                .putExtra("first_currency", "USD").putExtra("second_currency", "XMR")).setup().get();
        // Only the loads started by opening the screen run here.
        runLoads();
        assertEquals("nothing", plotted(activity, "1y"));
        // The message names the pair joined by a slash, followed by the period.
        assertEquals(true, ShadowToast.showedToast(String.format(app.getString(R.string.strg_err_no_data), "USD/XMR, 1y")));
    }

    @Test
    public void aSymbolTooShortForAPairIsAnsweredWithTheNoDataText() {
        List<String> replies = new ArrayList<>();
        // The receiver is registered before the service runs so that its reply cannot be missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getStringExtra("com.norlelor.mycurrency.intent.extra.ERROR_MESSAGE"));
            }
        }, new IntentFilter("com.norlelor.mycurrency.intent.action.FINISHED_LOAD_TIME_SERIES_DATA"));
        // The two-letter symbol "EU" is sent straight to the service with the actions and extras
        // spelled out as strings.
        Robolectric.buildIntentService(TimeSeriesService.class, new Intent("com.norlelor.mycurrency.intent.action.LOAD_TIME_SERIES_DATA")
                .putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_SYMBOL", "EU")
                .putExtra("com.norlelor.mycurrency.extra.TIME_SERIES_PERIOD", "1y")).create().handleIntent();
        // The local broadcast is delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // There must be exactly one reply, naming the bare symbol rather than a slashed pair.
        assertEquals(List.of(String.format(app.getString(R.string.strg_err_no_data), "EU, 1y")), replies);
    }
}
