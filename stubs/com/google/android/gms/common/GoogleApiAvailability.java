// Stand-in for Google Play services (com.google.android.gms:play-services-base): the served AAR
// asks the device for the Play services app, which Robolectric has not, so it would always answer
// "missing"; only the members this app calls, with their real names. It reports
// Google Play services as available, so that the app's push registration runs over the messaging
// stand-in (com.google.firebase.messaging).
package com.google.android.gms.common;

import android.content.Context;

/**
 * Availability of Google Play services on the device.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    private static final int SUCCESS = 0;
    private static final int SERVICE_MISSING = 1;

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }

    public String getErrorString(int errorCode) {
        // Only codes 0 and 1 get names here, whereas the library names more codes.
        switch (errorCode) {
            case SUCCESS: return "SUCCESS";
            case SERVICE_MISSING: return "SERVICE_MISSING";
        }
        return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }

    /**
     * Version code of the installed Google Play services package, 0 when there is none.
     */
    public int getApkVersion(Context context) {
        // Always 0, even though availability is reported as SUCCESS.
        return 0;
    }
}
