/*
 * Starts a local game server for one test, publishes its URL to the client through a system
 * property, and on teardown stops it only after the client's request map has drained. waitFor
 * drives the Robolectric main looper while it polls, so results that background threads post there
 * are delivered during the wait; stop relies on this to see the map become empty.
 */
package com.obsabex.landrule;

import static org.junit.Assert.fail;

import android.os.Looper;

import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.download.RequestManager;
import gameserver.GameServer;

/** Test helper: the game-server stand-in on 127.0.0.1 with the client pointed at it, and waiting for background work. */
public final class TestServer {
    private TestServer() {
    }

    /** Starts a new stand-in server (boards from the map assets) and points the client at it. */
    public static GameServer start() throws Exception {
        GameServer server = new GameServer(0, Launcher::loadBoard);
        server.start();
        // The URL is read only after start, so the property carries the address the running server
        // reports.
        System.setProperty("landrule.server", server.getServerUrl());
        return server;
    }

    /**
     * Stops the server once no request of the test is in flight and every result has reached its screen, so that no
     * request outlives the test and posts its result into the next one.
     */
    public static void stop(GameServer server) throws Exception {
        try {
            // The request map is private, so reflection reads it; if the field is renamed this
            // throws NoSuchFieldException, and the finally block still stops the server.
            Field requests = RequestManager.class.getDeclaredField("requests");
            requests.setAccessible(true);
            Map<?, ?> inFlight = (Map<?, ?>) requests.get(RequestManager.getInstance());
            waitFor(inFlight::isEmpty);
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds (background threads post their results there), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before the check so results already posted are applied first;
            // the check also comes before the deadline test, so a condition met on the last pass
            // still succeeds.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                // The 20 ms pause gives background threads time to post; an interrupt becomes an
                // unchecked exception because the method declares none.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
