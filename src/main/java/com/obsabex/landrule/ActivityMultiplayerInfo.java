package com.obsabex.landrule;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obsabex.landrule.util.Log;

/**
 * Displays a web page in an embedded WebView.<br/>
 * <br/>
 * Expects an absolute url as an argument.
 * 
 *
 */
public class ActivityMultiplayerInfo extends ActivityBase
{
	/**
	 * Extra key for the absolute url to load; without it the activity logs an error and finishes.
	 */
	public static final String INTENT_EXTRA_URL = "com.obsabex.landrule.ActivityMultiplayerInfo.INTENT_EXTRA_URL";
	
	private static final String TAG = "ActivityMultiplayerInfo";
	private WebView mWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiplayer_info);
		setTitle(getString(R.string.activity_multiplayer_info_title));
		
		mWebView = (WebView) findViewById(R.id.activity_multiplayer_info_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// Routing links through this client keeps navigation inside the WebView and drives the
		// title bar progress indicator.
		mWebView.setWebViewClient(new EmbeddedWebViewClient());
		
		// A missing url ends the activity at once instead of showing an empty page.
		if (getIntent().getStringExtra(INTENT_EXTRA_URL) != null)
		{
			mWebView.loadUrl(getIntent().getStringExtra(INTENT_EXTRA_URL));
		}
		else
		{
			Log.e(TAG, "Missing url in intent extras.");
			finish();
		}	
	}
	
	/**
	 * Back steps through WebView history first; only when there is none does it fall through to
	 * the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Check if the key event was the Back button and if there's history
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
	        mWebView.goBack();
	        return true;
	    }
	    // If it wasn't the Back key or there's no web page history, bubble up to the default
	    // system behavior (probably exit the activity)
	    return super.onKeyDown(keyCode, event);
	}
	
	private class EmbeddedWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loads every link in this same view and reports it as handled, so no link ever opens
			// an external browser.
			view.loadUrl(url);	
			return true;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			// The progress indicator is shown on page start and hidden again in onPageFinished,
			// per page load.
			setTitlebarProgressVisibility(true);
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			setTitlebarProgressVisibility(false);
		}
	}
}
