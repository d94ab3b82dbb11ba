/*
 * Hosts the chart screen: it reads the two currency codes from the launching intent and puts a
 * ChartsFragment built from them into the fragment container. In landscape it hides the status bar
 * and the action bar, both at creation and on an orientation change while running, and it shows
 * them again in portrait. onConfigurationChanged is called only when the activity is declared to
 * handle that change itself; otherwise the activity is recreated and onCreate's orientation check
 * applies. The toolbar's up arrow is routed to onBackPressed.
 */
package com.norlelor.mycurrency.chart;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import lib.core.util.Logger;

import com.norlelor.mycurrency.R;

public class ChartsActivity extends AppCompatActivity {

    private static final String TAG = Logger.tagFor(ChartsActivity.class);

    /**
     * SYSTEM_UI_FLAG_FULLSCREEN hides only the status bar, while SYSTEM_UI_FLAG_VISIBLE clears all
     * system UI flags at once.
     */
    private void setFullscreen(boolean fullscreen) {

        if (fullscreen) {
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        } else {
            // Show the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishActivity(1024);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final ActionBar actionBar = getSupportActionBar();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(true);
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            setFullscreen(false);
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_charts);

        // Either value is null if the intent lacks that extra; both are passed on unchecked.
        final String firstCurrency = getIntent().getStringExtra("first_currency");
        final String secondCurrency = getIntent().getStringExtra("second_currency");

        final Toolbar toolbar = findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullscreen(true);

            final ActionBar actionBar = getSupportActionBar();

            setFullscreen(true);

            if (actionBar != null) {
                actionBar.hide();
            }
        }

        // Runs on every creation, including recreation, where replace swaps out any fragment
        // restored into the container, so only one chart fragment remains.
        final ChartsFragment chartFragment =
                ChartsFragment.newInstance(firstCurrency, secondCurrency);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, chartFragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // android.R.id.home is the up arrow enabled in onCreate, and it behaves exactly like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
