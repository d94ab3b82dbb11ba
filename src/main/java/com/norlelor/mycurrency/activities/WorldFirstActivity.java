/*
 * Standalone screen that shows a bundled HTML page in a WebView and has a button that opens an
 * external account page in a browser. The user leaves through the white-tinted back arrow, the
 * close menu item or system back, and each of these finishes the activity. Clicks are delegated to
 * CloseClickListener and OpenAccountListener, which call close and openAccount here. It does not
 * extend BaseDrawerActivity, so it has no drawer, and the activity that started it stays
 * underneath.
 */
package com.norlelor.mycurrency.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import lib.core.util.Logger;

import com.norlelor.mycurrency.R;

public class WorldFirstActivity extends AppCompatActivity {

    private static final String TAG = Logger.tagFor(WorldFirstActivity.class);

    public void close(View view) {

        finish();
    }

    public void openAccount(View view) {

        // Starting a view intent when no app can handle it throws ActivityNotFoundException, which
        // becomes a long toast instead of a crash.
        try {

            String url = "https://www.worldfirst.com/for-you/open-account/?ID=PARTNER_ID&layout=mobile";

            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Cannot open a browser on your device!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_world_first);

        final Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle(R.string.title_activity_world_first);
        setSupportActionBar(toolbar);

        // getDrawable can return null. In that case the toolbar keeps its default navigation icon;
        // otherwise the icon is wrapped so DrawableCompat can tint it white.
        Drawable netIcon = ContextCompat.getDrawable(this,
                R.drawable.ic_arrow_back_36dp);
        if (netIcon != null) {
            Drawable netIconWrapped = DrawableCompat.wrap(netIcon);
            DrawableCompat.setTint(netIconWrapped,
                    Color.WHITE);
            toolbar.setNavigationIcon(netIconWrapped);
        }

        toolbar.setNavigationOnClickListener(new CloseClickListener(this));

        final WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/html/world_first.html");
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());

        findViewById(R.id.btn_more_info).setOnClickListener(new OpenAccountListener(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_world_first, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The close menu item finishes the screen directly; any other item goes to the default
        // handling.
        if (id == R.id.action_close) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
