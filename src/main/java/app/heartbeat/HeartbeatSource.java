/*
 * Declares the single call that produces the heartbeats header asynchronously as a Task.
 */
package app.heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartbeatSource {
    Task getHeartbeatsHeader();
}
