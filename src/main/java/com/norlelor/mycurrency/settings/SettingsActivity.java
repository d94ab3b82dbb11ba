/*
 * Shows the settings screen inside the shared navigation drawer. onCreate inflates the layout and
 * ties a drawer toggle to the toolbar. It then marks the settings entry as checked and sends
 * drawer selections back to this activity. On a fresh start it also adds a SettingsFragment into
 * the container.
 */
package com.norlelor.mycurrency.settings;

import android.os.Bundle;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.screen.SettingsFragment;

import com.google.android.material.navigation.NavigationView;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.activities.BaseDrawerActivity;

public class SettingsActivity extends BaseDrawerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        // The title is a literal string, not a string resource, so it does not follow the device
        // language.
        toolbar.setTitle("\u2728 Release by Sample Modder \u2728");
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState makes the toolbar's drawer icon match whether the drawer is open or closed
        // right now.
        drawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_settings);
        navigationView.setNavigationItemSelectedListener(this);
        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second SettingsFragment in the container.
        if (savedInstanceState == null) {
            FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
            tx.add(R.id.container, new SettingsFragment(), null);
            tx.commit();
        }
    }
}
