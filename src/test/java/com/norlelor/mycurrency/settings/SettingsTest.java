/*
 * Checks the settings screen by tapping its rows as a user does and reading back what the app
 * stores and displays. start() brings up the providers and the SettingsActivity, whose fragment in
 * R.id.container holds the preferences. The static tap() helper is shared with LicenseTest. The
 * precision test goes on to open MainActivity, checking that the converter uses the stored choice
 * and not only the summary.
 */
package com.norlelor.mycurrency.settings;

import static com.norlelor.mycurrency.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import app.screen.SettingsFragment;

import com.norlelor.mycurrency.AppTestSupport;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.activities.MainActivity;
import com.norlelor.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private SettingsActivity activity;
    private SettingsFragment fragment;

    @Before
    public void start() throws Exception {
        AppTestSupport.startProviders();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the row of a preference in the settings list, as a user does. */
    static void tap(PreferenceFragmentCompat fragment, String key) {
        // Measures the list and lays it out 8000 pixels tall, so every row gets a bound view
        // holder; a row outside that height, or a key missing from the adapter, finds no holder
        // and the tap fails.
        RecyclerView list = fragment.getListView();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 8000);
        // The preference adapter implements PreferencePositionCallback, which maps a key to its
        // row position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idles the main looper so the click's posted work, such as showing a list dialog, has run
        // when tap() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void precisionListShowsSamplesAndTheConverterUsesTheChoice() {
        // Each entry pairs a number of decimals with a sample rounded to it, and the default
        // summary is the two-decimal entry.
        ListPreference precision = fragment.findPreference(activity.getString(R.string.prefs_precision));
        List<String> entries = new ArrayList<>();
        for (CharSequence entry : precision.getEntries()) {
            entries.add(entry.toString());
        }
        assertEquals(List.of("0  (1)", "1  (1.2)", "2  (1.23)", "3  (1.235)", "4  (1.2346)"), entries);
        assertEquals("2  (1.23)", precision.getSummary().toString());

        tap(fragment, precision.getKey());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 3 is the fourth entry, "3  (1.235)", since the entries start at zero decimals.
        dialog.getListView().performItemClick(null, 3, 3);
        // The summary is only read after the dialog closes, when the choice has been saved.
        waitUntil("the dialog to close", () -> !dialog.isShowing());
        assertEquals("3  (1.235)", precision.getSummary().toString());

        // A fresh MainActivity must read the choice from storage; the wait covers its list being
        // filled asynchronously.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rows = main.findViewById(R.id.converter_list);
        waitUntil("the converter list", () -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 1);
        // Lays the converter list out so its first child row exists to read.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 4000);
        // the first favourite, AUD, converted from 1 USD, now with three decimals
        assertEquals("1.479", ((TextView) rows.getChildAt(0).findViewById(R.id.tf_currency_rate)).getText().toString());
    }

    @Test
    public void switchesAndFrequencyAreStoredUnderTheKeysTheCodeReads() {
        // AppPreferences reads by resource id, so matching values prove the fragment writes under
        // the same keys the rest of the code reads.
        AppPreferences prefs = new AppPreferences(activity);
        // Each switch is tapped once, flipping it from its default; the frequency row opens a list
        // dialog whose position 3 is picked below.
        tap(fragment, activity.getString(R.string.prefs_autoupdate));
        tap(fragment, activity.getString(R.string.prefs_keypress_vibration));
        tap(fragment, activity.getString(R.string.prefs_refresh_on_start));
        tap(fragment, activity.getString(R.string.prefs_update_frequency));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        waitUntil("the dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());

        // each flipped from its default
        assertEquals(false, prefs.getBoolean(R.string.prefs_autoupdate, R.bool.prefs_autoupdate_default));
        assertEquals(true, prefs.getBoolean(R.string.prefs_keypress_vibration, R.bool.prefs_keypress_vibration_default));
        assertEquals(true, prefs.getBoolean(R.string.prefs_refresh_on_start, R.bool.prefs_refresh_on_start_default));
        // Position 3 of the frequency list stores the one-hour interval, and the summary shows the
        // same string.
        assertEquals(activity.getString(R.string.update_interval_1h),
                prefs.getString(R.string.prefs_update_frequency, R.string.prefs_update_frequency_default));
        assertEquals(activity.getString(R.string.update_interval_1h),
                fragment.findPreference(activity.getString(R.string.prefs_update_frequency)).getSummary().toString());
    }
}
