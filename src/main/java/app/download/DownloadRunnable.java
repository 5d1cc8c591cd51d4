/*
 * Runs one Request on a worker thread, telling a Handler first that it started and finally that it
 * completed; each message carries the request id as its object, with what 0 or 1.
 */
package app.download;

import android.os.Handler;
import android.os.Message;

public class DownloadRunnable implements Runnable, ApiClient {
    private long startTime;
    private Request request;
    private Handler handler;
    public DownloadRunnable(Request req, Handler handler) {
        this.request = req;
        this.handler = handler;
        startTime = System.currentTimeMillis();
    }
    private void waitDelay() {
        long delay = request.getDelay();
        if(delay > 0) {
            try {
                Thread.sleep(delay);
            }
            catch (InterruptedException ignore) {
            }
        }
    }
    private void sendCompleted() {
        Message msg = handler.obtainMessage(1, request.getId());
        handler.sendMessage(msg);
    }
    private void sendStarted() {
        Message msg = handler.obtainMessage(0, request.getId());
        handler.sendMessage(msg);
    }

    @Override
    public void run() {
        sendStarted();
        waitDelay();
        try {
            request.execute(this);
        }
        catch (Exception ex) {
            // Failures are stored on the request instead of thrown, so the completion message is
            // still sent and receivers read getError.
            request.setError(ex);
        }
        sendCompleted();
    }



}
