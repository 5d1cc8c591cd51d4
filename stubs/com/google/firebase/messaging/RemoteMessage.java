// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging:
// its AAR is served, but not all of its dependencies resolve): only the members the app uses, with
// their real names. The data payload is the bundle's string values, as in the real class.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        // Keeps every string value, whereas the real class leaves out from, collapse_key and keys
        // that start with google.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
