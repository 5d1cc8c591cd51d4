// Stand-in for the old Google Analytics SDK (GoogleAnalyticsTracker), which can't be had: only the
// members the app calls, with their real names. It records and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return instance;
    }

    public void start(String accountId, Context context) {
    }

    public void trackPageView(String page) {
    }

    public boolean dispatch() {
        return false;
    }

    public void stop() {
    }
}
