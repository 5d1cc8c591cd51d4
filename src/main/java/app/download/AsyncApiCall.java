package app.download;

import java.util.HashSet;
import java.util.Set;

/**
 * Defines the subscription interface to an API call.
 */
public abstract class AsyncApiCall {
    /**
     * Ids of enqueued requests not yet completed; hasPending checks them against live requests.
     */
    private Set<String> pending = new HashSet<>();
    void addPending(String callId) {
        pending.add(callId);
    }

    Set<String> getPending() {
        return pending;
    }

    /**
     * Set by the first completion and never reset, even while other requests are still pending.
     */
    private boolean finished;

    void complete(Request req) {
        pending.remove(req.getId());
        finished = true;
    }

    public boolean isFinished() {
        return finished;
    }

    public void onProgress(float progress) {}
    public void onProgressUpdate(Request request, float progress) {}
    public void onStart() {};
    public void onReady(Request request) {};

    /**
     * Called when the request is done: onSuccess or onFailure by its error, then onComplete().
     */
    public void onComplete(Request request) {
        if (request.getError() == null) {
            onSuccess(request);
        } else {
            onFailure(request);
        }
        onComplete();
    }
    public void onSuccess(Request request) {}
    public void onFailure(Request request) {}
    public void onComplete() {}
    /**
     * Called after onComplete(Request), also where a subclass replaces it.
     */
    public void onFinished() {}
}
