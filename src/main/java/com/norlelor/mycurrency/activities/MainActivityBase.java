/*
 * Converter host screen: it inflates the drawer layout, wires the toolbar toggle and navigation
 * menu, adds the converter fragment on first creation, and starts a Firebase Remote Config fetch.
 * It assigns the drawerLayout and drawerToggle fields that BaseDrawerActivity relies on. Its
 * back-stack listener locks the drawer and hides the toggle icon while any fragment is on the back
 * stack. Back presses go first to the drawer, then to the converter's amount field, then to the
 * default handling. openCharts starts ChartsActivity with the two currency codes under the extra
 * keys that ChartsActivity reads.
 */
package com.norlelor.mycurrency.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapter.ConverterFragment;

import lib.core.util.Logger;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.chart.ChartUiLoader;
import com.norlelor.mycurrency.chart.ChartsActivity;

public abstract class MainActivityBase extends BaseDrawerActivity
        implements FragmentManager.OnBackStackChangedListener, ChartUiLoader {

    private static final String TAG = Logger.tagFor(MainActivityBase.class);

    @Override
    public void openCharts(String firstCurrency, String secondCurrency) {

        Intent chartsIntent = new Intent(this, ChartsActivity.class);
        chartsIntent.putExtra("first_currency", firstCurrency);
        chartsIntent.putExtra("second_currency", secondCurrency);

        startActivity(chartsIntent);
    }

    @Override
    public void onBackPressed() {

        ConverterFragment converterFragment;

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (getSupportFragmentManager().findFragmentByTag("converter_fragment") != null) {
            converterFragment = ((ConverterFragment) getSupportFragmentManager().findFragmentByTag("converter_fragment"));

            // A focused amount field takes the back press by losing focus, so a second press is
            // needed to leave.
            if (converterFragment.hasAmountFocus()) {
                converterFragment.clearAmountFocus();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onBackStackChanged() {

        // With one or more back-stack entries, the toggle shows no drawer icon and the drawer
        // cannot be swiped open. At a count of 0, both are restored. syncState then redraws the
        // indicator to match.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        drawerToggle.syncState();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        final Toolbar toolbar = findViewById(R.id.tool_bar);
        setupToolbar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);

        // The toggle is built after setContentView so the toolbar and drawer exist. Registering it
        // as a drawer listener lets it follow the drawer's movement, and syncState sets its
        // initial icon.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
        );

        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_converter);
        navigationView.setNavigationItemSelectedListener(this);

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Only on a fresh start: after recreation, the fragment manager restores the tagged
        // converter fragment itself, and adding it again would create a second copy.
        if (savedInstanceState == null) {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_container, new ConverterFragment(), "converter_fragment");
            transaction.commit();
        }

        final FirebaseRemoteConfig remoteConfig =
                FirebaseRemoteConfig.getInstance();

        final FirebaseRemoteConfigSettings.Builder configBuilder =
                new FirebaseRemoteConfigSettings.Builder();

        // A minimum fetch interval of zero seconds lets each fetchAndActivate go to the server
        // instead of reusing a recent fetch.
        final long cacheExpiration = 0L;

        configBuilder.setMinimumFetchIntervalInSeconds(cacheExpiration);

        remoteConfig.setConfigSettingsAsync(configBuilder.build());
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Asynchronous; the returned task is not observed, so fetched values take effect whenever
        // activation completes.
        remoteConfig.fetchAndActivate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs queued fragment transactions, such as the converter add from onCreate, right away,
        // so tag lookups such as the one in onBackPressed can find the fragment.
        getSupportFragmentManager().executePendingTransactions();
    }
}
