/*
 * Keeps a process-wide registry of in-flight requests and their weakly held callbacks, runs each
 * request on a five-thread pool, and turns the workers' Handler messages back into AsyncApiCall
 * callbacks. init must run before getInstance; enqueue assigns an id if missing, records the
 * request and callback under it, then submits a DownloadRunnable. Messages 0, 1 and 2 map to
 * start, completion and progress.
 */
package app.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Global manager for requests. Requests run on a fixed pool of worker threads;
 * their callbacks are delivered through a Handler.
 */
public class RequestManager {
    private static RequestManager instance;
    private ThreadPoolExecutor executor;
    private final Map<String, Request> requests;
    /**
     * Weak references let a callback's owner be collected while its request runs; a cleared
     * reference just silences the callbacks.
     */
    private final Map<String, WeakReference<AsyncApiCall>> callbacks;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String reqId = (String) msg.obj;
            Request req = requests.get(reqId);
            WeakReference<AsyncApiCall> wr = callbacks.get(reqId);
            AsyncApiCall cb = wr != null ? wr.get() : null;
            switch(msg.what) {
                case 0: // started
                    if (cb != null) {
                        cb.onStart();
                        cb.onReady(req);
                    }
                    break;
                case 1: // completed
                    // Removing the entries before notifying means hasPending already reports this
                    // id as done inside the callbacks.
                    forget(reqId);
                    if (cb != null) {
                        cb.complete(req);
                        cb.onComplete(req);
                        cb.onFinished();
                    }
                    break;
                case 2: // progress, arg1 in percent
                    if (cb != null) {
                        // arg1 is an integer percent, so 45 becomes 0.45.
                        float progress = msg.arg1 / 100.f;
                        cb.onProgress(progress);
                        cb.onProgressUpdate(req, progress);
                    }
                    break;
            }
        }
    };

    private RequestManager(Context context) {
        requests = new HashMap<>();
        callbacks = new HashMap<>();
        this.executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
    }

    private void forget(String callId) {
        requests.remove(callId);
        callbacks.remove(callId);
    }

    private String generateId() {
        return UUID.randomUUID().toString();
    }

    public static RequestManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call init before use.");
        }
        return instance;
    }

    public static void init(Context context) {
        // Each call replaces the singleton with one that has empty maps and a new pool.
        instance = new RequestManager(context);
    }

    public boolean hasPending(AsyncApiCall callback) {
        // True if any id this callback was given is still registered; ids leave the registry when
        // their completion message is handled.
        for(String id : callback.getPending()) {
            if(requests.containsKey(id)) {
                return true;
            }
        }
        return false;
    }

    public void enqueue(Request req, AsyncApiCall callback) {
        String reqId = req.getId();
        // A null or empty id gets a random UUID; a caller-set id that repeats overwrites the
        // earlier request entry.
        if(reqId == null || reqId.length() == 0) {
            reqId = generateId();
            req.setId(reqId);
        }
        requests.put(reqId, req);
        if(callback != null) {
            callback.addPending(reqId);
            WeakReference callbackReference = new WeakReference(callback);
            callbacks.put(reqId, callbackReference);
        }

        executor.submit(new DownloadRunnable(req, handler));
    }
}
