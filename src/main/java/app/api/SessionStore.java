/*
 * Process-wide holder of shared params and headers that ApiRequest copies into each new request.
 * init must be called first, and calling it again replaces the instance and drops any stored
 * entries.
 */
package app.api;

import java.util.HashMap;
import java.util.Map;

public class SessionStore {
    private static SessionStore s;
    private Map sharedParams = new HashMap();
    private Map sharedHeaders = new HashMap();

    private SessionStore() {
    }

    public static SessionStore getInstance() {
        if (s == null)
            throw new IllegalStateException("init");
        else
            return s;
    }

    public static void init() {
        s = new SessionStore();
    }

    public Map getParams() {
        return sharedParams;
    }

    public Map getHeaders() {
        return sharedHeaders;
    }

    public void putParam(String param, String value) {
        // Entries added after a request is built do not reach that request, since ApiRequest
        // copies the maps at construction.
        sharedParams.put(param, value);
    }

    public void putHeader(String param, String value) {
        sharedHeaders.put(param, value);
    }
}
