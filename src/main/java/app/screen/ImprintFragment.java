/*
 * Shows the imprint page bundled in the app's assets inside a WebView, with JavaScript turned on.
 */
package app.screen;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.norlelor.mycurrency.R;

import lib.core.util.Logger;

public class ImprintFragment extends Fragment {

    private static final String TAG = Logger.makeLogTag(ImprintFragment.class);

    /**
     * The lint suppression covers the JavaScript setting enabled below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        WebView webview = view.findViewById(R.id.webview_main);
        webview.loadUrl("file:///android_asset/html/imprint.html");
        // A plain WebViewClient keeps links opened from the page inside this WebView instead of
        // handing them to another app.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes this fragment take part in the activity's options menu callbacks.
        setHasOptionsMenu(true);
    }

}
