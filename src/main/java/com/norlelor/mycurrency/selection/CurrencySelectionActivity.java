/*
 * Hosts the currency selection screen. It sets up the toolbar with an up arrow and places a
 * CurrencySelectionFragment in the fragment container. The toolbar's home button is routed into
 * the same back handling as the system back key, so both paths end the same way.
 */
package com.norlelor.mycurrency.selection;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.norlelor.mycurrency.R;

public class CurrencySelectionActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, this also finishes any activity this one started for a
        // result with request code 1024.
        finishActivity(1024);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selection);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // presenting fragment
        CurrencySelectionFragment fragment = CurrencySelectionFragment.newInstance();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, such as one the fragment manager
        // restored after recreation, so only one list is shown.
        transaction.replace(R.id.fragment_container, fragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow reuses onBackPressed, so it also triggers finishActivity(1024).
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
