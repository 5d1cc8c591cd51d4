// Stand-in for the Facebook SDK's FacebookSdk (the SDK is not served): only the members the app
// calls. Nothing is initialized.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
