package app.download;

import com.obsabex.landrulemodel.LandruleException;

import java.io.IOException;

import json.JsonException;

/**
 * Designed to run on the download thread.
 */
public abstract class Request {

    /**
     * Filled in by RequestManager.enqueue when null or empty, and used as the key of its maps.
     */
    private String id;
    /**
     * DownloadRunnable stores an exception from execute here and still sends completion.
     */
    private Throwable error;

    public String getId() {
        return id;
    };
    public Throwable getError() { return error; };

    /**
     * Milliseconds slept on the worker before execute; zero or less means no wait.
     */
    private long delay;
    public long getDelay() {
        return delay;
    }
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setError(Throwable error) {
        this.error = error;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Called on the download thread.
     * @param client the runner executing this request.
     */
    public abstract void execute(ApiClient client) throws LandruleException, IOException, JsonException;
}
