/*
 * Hosts an information screen: onCreate sets up the toolbar, the navigation drawer and its toggle,
 * then adds an InfoFragment into R.id.container. A back stack listener swaps the drawer indicator
 * for the toolbar's own navigation icon while fragments are stacked. A click on that icon goes
 * through InfoActivityClickListener to navigateUp, which pops the back stack.
 */
package com.norlelor.mycurrency.info;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.screen.InfoFragment;

import com.google.android.material.navigation.NavigationView;
import com.norlelor.mycurrency.R;
import com.norlelor.mycurrency.activities.BaseDrawerActivity;

public class InfoActivity extends BaseDrawerActivity
        implements FragmentManager.OnBackStackChangedListener
{

    /*
     * Navigates up by popping the fragment back stack if possible.
     */
    public void navigateUp(View view) {
        // Does nothing unless the back stack entry count is positive.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackStackChanged()
    {
        // While the back stack entry count is positive the drawer is locked closed; it unlocks once the count is back
        // to zero.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // With the indicator off, a click on the toolbar navigation icon goes to the listener
            // set in onCreate instead of opening the drawer.
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // Redraws the toolbar icon so it matches the indicator flag just set.
        drawerToggle.syncState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        /*
         * Action bar.
         */
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setupToolbar(toolbar);

        /*
         * Navigation drawer.
         */

        drawerLayout = findViewById(R.id.drawer_layout);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // This listener is only reached while the drawer indicator is disabled, that is while the
        // back stack has entries.
        drawerToggle.setToolbarNavigationClickListener(new InfoActivityClickListener(this));

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_info);
        navigationView.setNavigationItemSelectedListener(this);

        /*
         * Fragments.
         */
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // On recreation the fragment manager restores the fragment it already had, so adding one
        // here again would put a second InfoFragment in the container.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, new InfoFragment(), null);
            transaction.commit();
        }
    }
}
