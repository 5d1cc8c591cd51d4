/*
 * Builds a Component from an empty anonymous HeartbeatAgent implementation and the HeartbeatAgent
 * class.
 */
package app.heartbeat;

import com.google.firebase.components.Component;

public abstract class HeartbeatRegistrar {

    public static Component getComponent() {
        return Component.l(new HeartbeatAgent() {
        }, HeartbeatAgent.class);
    }
}
