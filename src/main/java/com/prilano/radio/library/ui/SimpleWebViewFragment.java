/*
 * Hosts a WebView, built in code and added to the inflated container, that loads the URL passed in
 * the fragment arguments under KEY_WEBURL. JavaScript and DOM storage are enabled, the page loads
 * on every resume, and the WebView is destroyed with the fragment's view.
 */
package com.prilano.radio.library.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.prilano.radio.library.ApplicationActivity;
import com.prilano.radio.library.R;

// Displays web content

public class SimpleWebViewFragment extends Fragment {
    public static final String KEY_WEBURL = "webUrl";   //Bundle Argument: Use this key to pass the url to load in the webview
    public static final String  NAME = "SimpleWebViewFragment";

    private ApplicationActivity activity;
    public WebView webView;
    
    public static SimpleWebViewFragment newInstance(Bundle data) {
        SimpleWebViewFragment frag = new SimpleWebViewFragment();
        frag.setArguments(data);
        return frag;
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.webview_container, container, false);
        activity = (ApplicationActivity) getActivity();

        // setup the view components
        webView = new WebView(activity);
        // Returning false lets each link load inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)  {
                return false;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        view.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading here rather than in onCreateView reloads the page each time the fragment comes
        // back to the foreground.
        loadWeblink();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null)
            webView.destroy();
    }

    private void loadWeblink() {
        // getArguments() must not be null, so the fragment needs a non-null Bundle, as passed to
        // newInstance; a null or empty URL leaves the WebView blank.
        String url = getArguments().getString(KEY_WEBURL);
        if (url != null && !url.isEmpty() && webView != null)
            webView.loadUrl(url);
    }
}
