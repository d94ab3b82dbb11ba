/*
 * Checks navigation through the drawer menu. The slide method drives the drawer's animation one
 * frame at a time, and choose opens the drawer, taps an entry and returns the Intent that was
 * started. The first test walks main → info → settings → main, checking that back closes an open
 * drawer and that moving on finishes the current screen; the second covers the external entries,
 * which leave the main screen running.
 */
package com.norlelor.mycurrency.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.info.InfoActivity;
import com.norlelor.mycurrency.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Before
    public void start() throws Exception {
        AppTestSupport.startProviders();
    }

    /** Opens or closes the drawer, which slides only as the screen is drawn, frame by frame. */
    private static DrawerLayout slide(BaseDrawerActivity screen, Runnable action) {
        // The action runs first, then 60 frames of 16 ms each, about 960 ms; the drawer's scroller
        // advances only when the view is drawn, so idling the looper alone would leave it
        // mid-slide.
        action.run();
        View decor = screen.getWindow().getDecorView();
        // The canvas exists only so the frames can be drawn; the pixels are never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
        // The layout is returned after the frames so the caller checks the settled open or closed
        // state.
        return screen.findViewById(R.id.drawer_layout);
    }

    /** Opens the drawer, taps an entry and returns what it started; the drawer closes. */
    private static Intent choose(BaseDrawerActivity screen, int entry) {
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // The drawer must be fully open before the entry is tapped, as it is for a user.
        assertTrue(slide(screen, () -> drawer.openDrawer(GravityCompat.START)).isDrawerOpen(GravityCompat.START));
        NavigationView navigation = screen.findViewById(R.id.nav_view);
        // performIdentifierAction with flags 0 runs the item's selection as a tap would, and the
        // drawer must end closed.
        assertFalse(slide(screen, () -> navigation.getMenu().performIdentifierAction(entry, 0)).isDrawerOpen(GravityCompat.START));
        // getNextStartedActivity consumes the recorded intent and is null when nothing was
        // started.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void movesBetweenTheThreeScreens() {
        // Four screens for three moves: screen i is opened and entries[i] must lead to screen i +
        // 1.
        List<Class<? extends BaseDrawerActivity>> screens = List.of(MainActivity.class, InfoActivity.class, SettingsActivity.class, MainActivity.class);
        int[] entries = {R.id.nav_info, R.id.nav_settings, R.id.nav_converter};
        for (int i = 0; i < entries.length; i++) {
            BaseDrawerActivity screen = Robolectric.buildActivity(screens.get(i)).setup().get();
            // back closes an open drawer first
            slide(screen, () -> ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START));
            // Back while the drawer is open only closes the drawer, so the activity must not be
            // finishing.
            assertFalse(slide(screen, screen::onBackPressed).isDrawerOpen(GravityCompat.START));
            assertFalse(screen.isFinishing());
            // the next screen takes this one's place
            assertEquals(screens.get(i + 1).getName(), choose(screen, entries[i]).getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void opensWorldFirstRatingAndSupport() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This entry starts WorldFirstActivity by class name.
        assertEquals(WorldFirstActivity.class.getName(), choose(screen, R.id.nav_world_first).getComponent().getClassName());
        // no store app here
        choose(screen, R.id.nav_rate_app);
        // The intent returned for the rating entry is ignored because, with no store app to handle
        // it, only this toast shows.
        assertEquals("No Google Play Store installed on device!", ShadowToast.getTextOfLatestToast());

        // Support starts a chooser that wraps an ACTION_SEND email intent carrying the address in
        // EXTRA_EMAIL.
        Intent chooser = choose(screen, R.id.nav_support);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The external entries leave the main screen in place, unlike the moves between the three
        // screens.
        assertFalse(screen.isFinishing());
    }
}
