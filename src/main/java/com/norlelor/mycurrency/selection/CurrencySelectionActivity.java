package com.norlelor.mycurrency.selection;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.o;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.y;

import com.norlelor.mycurrency.R;

/**
 * Hosts the currency selection fragment under a toolbar.
 */
public class CurrencySelectionActivity extends o {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the back press, also finishes any activity this one started with request code
        // 1024.
        finishActivity(1024);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_selection);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        a(toolbar);
        if (j() != null) {
            j().d(true);
        }

        // presenting fragment
        CurrencySelectionFragment fragment = CurrencySelectionFragment.newInstance();
        y transaction = e().a();
        transaction.a(R.id.fragment_container, fragment);
        transaction.a();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up button behaves exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
