/*
 * Sends form-encoded POST requests through one OkHttpClient and returns each response body as a
 * String. Headers from the constructor and from addHeaders are copied onto every request. A
 * non-empty version is always the first form field, ahead of the caller's pairs.
 */
package app.api2;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestSigner {
    /**
     * Entries with an empty key or value may be stored here, but applyHeaders skips them when it
     * builds a request.
     */
    private final Map headers = new HashMap();
    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final String version;

    public RequestSigner(String userAgent, String version) {
        if (!TextUtils.isEmpty(userAgent)) {
            this.headers.put("User-Agent", userAgent);
        }
        if (!TextUtils.isEmpty(version)) {
            this.version = version;
        } else {
            // An empty version is stored as null, so post leaves the "version" field out entirely.
            this.version = null;
        }
    }

    private void applyHeaders(Request.Builder builder) {
        Map map = this.headers;
        if (map != null) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                if (!TextUtils.isEmpty((CharSequence) entry.getKey()) && !TextUtils.isEmpty((CharSequence) entry.getValue())) {
                    builder.addHeader((String) entry.getKey(), (String) entry.getValue());
                }
            }
        }
    }

    public void addHeaders(Map map) {
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            // Overwrites any existing key, including a User-Agent set by the constructor.
            this.headers.put((String) entry.getKey(), (String) entry.getValue());
        }
    }

    // Posts the name/value pairs as a form to the given URL and returns the response body.
    public String post(String url, String... namesAndValues) throws IOException {
        Request.Builder requestBuilder = new Request.Builder();
        applyHeaders(requestBuilder);
        FormBody.Builder builder = new FormBody.Builder();
        if (!TextUtils.isEmpty(this.version)) {
            builder.add("version", this.version);
        }
        // namesAndValues must alternate names and values. An odd length throws
        // ArrayIndexOutOfBoundsException when the last name is read.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = namesAndValues[i];
            String value = namesAndValues[i + 1];
            // A pair is dropped when its name or its value is null or empty, so optional fields
            // vanish instead of being sent blank.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value)) {
                builder.add(name, value);
            }
        }
        FormBody formBody = builder.build();
        Request request = requestBuilder.url(url).post(formBody).build();
        // execute blocks the calling thread until the response arrives. The body is read whatever
        // the HTTP status code is.
        Response response = this.okHttpClient.newCall(request).execute();
        String result;
        try {
            result = response.body().string();
        } catch (Throwable th) {
            try {
                response.close();
            } catch (Throwable th2) {
                // The close failure is attached to the read failure, so the original read
                // exception is the one rethrown.
                th.addSuppressed(th2);
            }
            throw th;
        }
        response.close();
        return result;
    }
}
