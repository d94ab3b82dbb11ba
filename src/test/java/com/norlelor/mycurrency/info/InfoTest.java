/*
 * Robolectric tests of the info screen. Each test builds the converter activity first, then the
 * info activity, and reads or taps the rows of its list. The helpers idle the main looper before
 * looking anything up, so posted layouts, clicks and fragment transactions have already run. The
 * tap helper sends a real down/up touch pair, so the list's own click handling picks the row. The
 * tests check each row's text and icon, then what each tap starts: an activity intent, a chooser,
 * a fragment with a web view, or a toast when nothing resolves the rating link.
 */
package com.norlelor.mycurrency.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.screen.ImprintFragment;
import app.screen.InfoFragment;
import app.screen.WebViewFragment;

import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // all rows on screen
public class InfoTest {

    private InfoActivity activity;

    @Before
    public void start() throws Exception {
        AppTestSupport.startProviders();
        // the app starts on the converter, which loads the remote config defaults
        Robolectric.buildActivity(MainActivity.class).setup();
        activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
    }

    private ListView list() {
        // Idling first lets the activity's pending layout and fragment work finish, so the list
        // and its child views exist.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(android.R.id.list);
    }

    /** Taps row i of the info list with the finger, as a user does. */
    private void tap(int i) {
        // getChildAt counts only rows that are laid out, which is why the tall screen qualifier is
        // set; an index past the last laid-out view gives null.
        View row = list().getChildAt(i);
        long t = SystemClock.uptimeMillis();
        // The touch lands at the vertical middle of the row: a row with top 200 and height 100 is
        // hit at y 250, with x fixed at 50.
        float y = row.getTop() + row.getHeight() / 2f;
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, y, 0));
        // The list performs the click from a runnable it posts on touch-up; idling for a second
        // runs it along with any delayed tap callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Fragment shown() {
        // Row taps and back presses commit fragment transactions asynchronously, so the looper is
        // idled before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String loadedUrl() {
        // The URL comes from the shadow, so it is the one handed to loadUrl, whether or not a page
        // actually rendered.
        return shadowOf((WebView) activity.findViewById(R.id.webview_main)).getLastLoadedUrl();
    }

    @Test
    public void showsTheRowsWithTheirIcons() {
        ListView list = list();
        List<String> rows = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        // The first seven children are the rows; an empty value column shows up as nothing after
        // the bar.
        for (int i = 0; i < 7; i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.infoview_list_item_name)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.infoview_list_item_value)).getText());
            // The shadow records which resource id the drawable was created from, so icons are
            // compared as resource ids.
            icons.add(shadowOf(((ImageView) row.findViewById(R.id.list_item_icon)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(List.of("My Currency|", "Version|3.7.5", "Website|rates-service.example", "Support|",
                "Imprint|", "Rate this app|", "Privacy policy|"), rows);
        assertEquals(List.of(R.mipmap.ic_launcher, R.drawable.ic_info_outline_36dp, R.drawable.ic_web_36dp,
                R.drawable.ic_mail_outline_36dp, R.drawable.ic_impressum_36dp, R.drawable.ic_star_outline_36dp,
                R.drawable.ic_security_black_36dp), icons);
    }

    @Test
    public void tapsOpenTheirPages() throws Exception {
        tap(2);
        // The website row starts a view intent that carries the site address as its data.
        assertEquals("https://rates-service.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        tap(3);
        // The support row wraps a send intent in a chooser, so the mail intent is read from the
        // chooser's extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        tap(4);
        assertTrue(shown() instanceof ImprintFragment);
        assertEquals("file:///android_asset/html/imprint.html", loadedUrl());
        // Opening the asset throws if the imprint page is not among the assets, so this also
        // proves the loaded page exists.
        activity.getAssets().open("html/imprint.html").close();
        activity.onBackPressed();
        assertTrue(shown() instanceof InfoFragment);

        tap(5);
        // With nothing resolving the store link, the tap only shows a toast. Registering a
        // resolver for the same intent makes the second tap start it, so the order of these steps
        // matters.
        assertEquals("No Google Play Store installed on device!", ShadowToast.getTextOfLatestToast());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.market_link)));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market,
                ShadowResolveInfo.newResolveInfo("Store", "com.android.vending", "Store"));
        tap(5);
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());

        tap(6);
        assertTrue(shown() instanceof WebViewFragment);
        assertEquals("https://rates-service.example/privacy.html", loadedUrl());
        activity.onBackPressed();
        assertTrue(shown() instanceof InfoFragment);

        // the footer below the rows does nothing
        ShadowToast.reset();
        // Child 7 comes after the seven rows, so it is the footer view.
        tap(7);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }
}
