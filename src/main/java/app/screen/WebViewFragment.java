/*
 * Inflates fragment_webview and loads the page whose address comes from the Firebase Remote Config
 * key "privacy_policy_url". It also registers the fragment to take part in the options menu.
 */
package app.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.norlelor.mycurrency.R;

public class WebViewFragment extends Fragment {

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_webview, container, false);

    WebView webView = view.findViewById(R.id.webview_main);

    String url = FirebaseRemoteConfig.getInstance().getString("privacy_policy_url");
    webView.loadUrl(url);
    // A plain WebViewClient makes followed links load inside this WebView instead of being handed
    // to another app.
    webView.setWebViewClient(new WebViewClient());

    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
  }

}
