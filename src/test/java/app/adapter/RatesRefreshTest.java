package app.adapter;

import static com.norlelor.mycurrency.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.mycurrency.model.remote.ApiKeyProvider;
import com.norlelor.mycurrency.model.sync.ForegroundRatesSyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stub.server.RatesServer;

/** Refreshing the rates from the converter: menu item, pull-to-refresh and the auto-update timer. */
@RunWith(RobolectricTestRunner.class)
public class RatesRefreshTest {

    private RatesServer server;
    private Application app;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        // no API key kept from an earlier test: each test's first request asks the key manager
        Field key = ApiKeyProvider.class.getDeclaredField("cachedApiKey");
        key.setAccessible(true);
        key.set(null, null);
        AppTestSupport.startProviders();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.converter_list);
        waitUntil("the converter list", () -> rows().size() > 1);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** "CODE amount" of each row, the footer last. */
    private List<String> rows() {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView code = row.findViewById(R.id.tf_currency_code);
            rows.add(code != null ? code.getText() + " " + ((TextView) row.findViewById(R.id.tf_currency_rate)).getText()
                    : ((TextView) row.findViewById(R.id.tf_footer)).getText().toString());
        }
        return rows;
    }

    /** Runs the rates sync the converter started, as Android runs started services. */
    private void runStartedSync() {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundRatesSyncService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(ForegroundRatesSyncService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The menu's refresh item. */
    private void refresh() {
        shadowOf(activity).clickMenuItem(3);
        runStartedSync();
    }

    @Test
    public void menuPullAndTimerRefreshTheListFromTheServer() throws Exception {
        // pull-to-refresh: the listener the fragment gave the SwipeRefreshLayout
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        runStartedSync();
        // the auto-update timer's task, on a thread of its own as the Timer runs it
        Thread timer = new Thread(new RefreshTask((ConverterFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("converter_fragment")));
        timer.start();
        timer.join();
        runStartedSync();
        refresh();

        waitUntil("the server's rates", () -> rows().contains("EUR 0.86"));
        List<String> rows = rows();
        // 1 USD at the stand-in's rates (stubs/server/data/rates.csv), then the footer with today's date
        assertEquals(List.of("AUD 1.51", "BRL 5.41", "GBP 0.75", "CAD 1.38", "CNY 7.07", "EUR 0.86",
                "JPY 154.80", "CHF 0.80"), rows.subList(0, 8));
        assertEquals(true, rows.get(8).startsWith(DateUtils.formatDateTime(activity, System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_DATE) + "  "));
    }

    @Test
    public void failuresShowTheirMessageAndTheNextRefreshAsksAgain() throws Exception {
        String connectionError = activity.getString(R.string.strg_connection_error);
        server.stop();
        refresh();
        assertEquals(connectionError, ShadowToast.getTextOfLatestToast());
        assertEquals("EUR 0.91", rows().get(5));

        // a key manager that knows another key pair only refuses the app's key
        Path data = Files.createTempDirectory("refusing");
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.write(data.resolve(file.getName()), file.getName().equals("keys.csv")
                    ? "enc_key,dec_key\nother,key\n".getBytes() : Files.readAllBytes(file.toPath()));
        }
        server = RatesServer.start(0, data);
        System.setProperty("mycurrency.api.url", server.baseUrl());
        ShadowToast.reset();
        refresh();
        assertEquals(connectionError, ShadowToast.getTextOfLatestToast());

        // no failure was kept: with the server back the next refresh gets the key and the rates
        server.stop();
        server = AppTestSupport.startServer();
        refresh();
        waitUntil("the server's rates", () -> rows().contains("EUR 0.86"));
    }
}
