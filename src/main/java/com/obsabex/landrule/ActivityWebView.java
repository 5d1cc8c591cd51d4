/*
 * Shows a web page inside the app, taking the title and URL from intent extras. Page loads switch
 * the shared progress indicator on and off, links open in the same WebView, and Back steps through
 * the page history before it leaves the activity.
 */
package com.obsabex.landrule;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.map.Logger;

public class ActivityWebView extends ActivityBase {

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multiplayer_info);

        // Setup the action bar title
        String title = getIntent() != null && getIntent().hasExtra("com.obsabex.landrule.ActivityMultiplayerInfo.INTENT_EXTRA_TITLE")
                ? getIntent().getStringExtra("com.obsabex.landrule.ActivityMultiplayerInfo.INTENT_EXTRA_TITLE") : getString(R.string.activity_multiplayer_info_title);

        // When the intent or its title extra is missing, the default title string is used.
        setTitle(title);

        // Setup our custom web view client.
        webView = (WebView) findViewById(R.id.activity_multiplayer_info_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setWebViewClient(new WebPageClient());

        // Without a URL extra there is nothing to show, so the activity logs a warning and closes.
        if (getIntent().getStringExtra("com.obsabex.landrule.ActivityMultiplayerInfo.INTENT_EXTRA_URL") != null) {
            webView.loadUrl(getIntent().getStringExtra("com.obsabex.landrule.ActivityMultiplayerInfo.INTENT_EXTRA_URL"));
        } else {
            Logger.warn("ActivityMultiplayerInfo", "Missing url in intent extras.");
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through page history first, and the default handling runs only once there is
        // no earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class WebPageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setProgressVisible(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            setProgressVisible(true);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every link inside this WebView instead
            // of passing it to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
