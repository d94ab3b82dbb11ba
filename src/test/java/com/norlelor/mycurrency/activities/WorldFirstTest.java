/*
 * Checks WorldFirstActivity: the WebView loads a bundled HTML asset, the button opens an external
 * account page or shows a toast when no browser exists, and both the toolbar's close item and its
 * navigation arrow finish the screen. Each test starts from a fresh activity built in the setup
 * method.
 */
package com.norlelor.mycurrency.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WorldFirstTest {

    /**
     * Reassigned in the second test, because the first instance is already finishing by then.
     */
    private WorldFirstActivity activity;

    @Before
    public void start() throws Exception {
        AppTestSupport.startProviders();
        activity = Robolectric.buildActivity(WorldFirstActivity.class).setup().get();
    }

    @Test
    public void showsThePageAndOpensTheAccountPage() {
        WebView page = activity.findViewById(R.id.webView);
        // The page is loaded from the APK's assets, not from the network.
        assertEquals("file:///android_asset/html/world_first.html", shadowOf(page).getLastLoadedUrl());

        activity.findViewById(R.id.btn_more_info).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://www.worldfirst.com/for-you/open-account/"));

        // without a browser: the toast
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btn_more_info).performClick();
        assertEquals("Cannot open a browser on your device!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeItemAndToolbarArrowFinish() {
        ((Toolbar) activity.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.action_close, 0);
        assertTrue(activity.isFinishing());

        // A new activity is needed because the previous one has already finished.
        activity = Robolectric.buildActivity(WorldFirstActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        // The navigation arrow is an ImageButton without an id, so it is found by checking that
        // its drawable is the same object as the toolbar's navigation icon.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
