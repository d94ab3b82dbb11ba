/*
 * Base for drawer screens: it routes each navigation menu choice to another activity, the store
 * page, a feedback email or WorldFirstActivity, and then closes the drawer. Subclasses must assign
 * drawerLayout and drawerToggle in their own onCreate after calling super, because
 * onNavigationItemSelected and onBackPressed use drawerLayout without a null check. onCreate here
 * only reads the app-start extra and, when it is set, counts a launch with AppRater. setupToolbar
 * installs a toolbar as the action bar so a drawer toggle can draw its indicator there.
 */
package com.norlelor.mycurrency.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import lib.core.util.Logger;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.info.InfoActivity;
import com.norlelor.mycurrency.settings.SettingsActivity;

import org.codechimp.apprater.AppRater;

public abstract class BaseDrawerActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = Logger.tagFor(BaseDrawerActivity.class);

    /**
     * Assigned by subclasses; read here when a menu item is chosen and when back is pressed.
     */
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;

    /**
     * Builds a plain-text email prefilled with the package, version, OS release with API level,
     * manufacturer and model, followed by a prompt for the user's own text, and offers it through
     * a chooser; for example, release "13" with SDK_INT 33 gives the OS line "13 (33)".
     */
    private void sendFeedback() {

        String versionName = getString(R.string.app_version);
        String applicationId = getPackageName();
        String fullOsVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";

        String finalMessage = "==============================" + "\n"
                + "App package: " + applicationId + "\n"
                + "App version: " + versionName + "\n"
                + "OS Version: " + fullOsVersion + "\n"
                + "Manufacturer: " + Build.MANUFACTURER + "\n"
                + "Model: " + Build.MODEL + "\n"
                + "==============================" + "\n"
                + "\n" + "Your feedback: ";

        Intent Email = new Intent(Intent.ACTION_SEND);
        Email.setType("text/plain");
        Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
        Email.putExtra(Intent.EXTRA_SUBJECT, "My Currency (android)");
        Email.putExtra(Intent.EXTRA_TEXT, finalMessage);

        // An ActivityNotFoundException from starting the chooser ends in a short toast instead of
        // a crash.
        try {
            startActivity(Intent.createChooser(Email, getString(R.string.strg_send_mail_with)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_converter:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.nav_info:
                startActivity(new Intent(this, InfoActivity.class));
                finish();
                break;
            case R.id.nav_rate_app: {
                Uri marketUri = Uri.parse(getString(R.string.market_link));
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                // resolveActivity checks that some app can view the store link before starting it.
                // The "rate_app" analytics event with source "main_menu" is logged only when the
                // store page was launched.
                if (marketIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(marketIntent);
                    Bundle ratingBundle = new Bundle();
                    ratingBundle.putString("rating_source", "main_menu");
                    FirebaseAnalytics.getInstance(this).logEvent("rate_app", ratingBundle);
                } else {
                    Toast.makeText(this, "No Google Play Store installed on device!", Toast.LENGTH_LONG)
                            .show();
                }
            }
            break;
            case R.id.nav_support:
                sendFeedback();
                break;
            case R.id.nav_world_first:
                startActivity(new Intent(this, WorldFirstActivity.class));
                break;
            case R.id.nav_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                finish();
                break;
            default:
                break;
        }

        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Call after setContentView with the layout's toolbar. The title is hidden and the home button
     * shown so a drawer toggle can use that slot.
     */
    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra defaults to false, so any intent without it skips the rating logic.
        boolean isAppStart = getIntent().getBooleanExtra("com.norlelor.mycurrency.intent.extra.IS_APP_START", false);

        if (isAppStart) {
            // Removing the extra after reading it means a later read of this same intent returns
            // false, so the launch is counted only once.
            getIntent().removeExtra("com.norlelor.mycurrency.intent.extra.IS_APP_START");

            // The rater's "don't remind" button is made visible before the launch is counted, so
            // any prompt that app_launched shows includes it.
            AppRater.setDontRemindButtonVisible(true);
            AppRater.app_launched(this);

        }
    }
}
