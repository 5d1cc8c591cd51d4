/*
 * Singleton Executor that posts each Runnable to a Handler on the main Looper, so the task runs
 * later on the main thread.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Executes tasks on the application main thread.
 */
public enum MainThreadExecutor implements Executor {
    INSTANCE;

    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable command) {
        mainHandler.post(command);
    }
}
