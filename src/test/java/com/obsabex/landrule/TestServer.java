package com.obsabex.landrule;

import static org.junit.Assert.fail;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/** Test helper: the game-server stand-in on 127.0.0.1 with the client pointed at it, and waiting for background work. */
public final class TestServer {
    private TestServer() {
    }

    /** Starts a new stand-in server (boards from the map assets) and points the client at it. */
    public static GameServer start() throws Exception {
        GameServer server = new GameServer(0, Launcher::loadBoard);
        server.start();
        System.setProperty("landrule.server", server.getServerUrl());
        return server;
    }

    /** Runs the main looper until the condition holds (background threads post their results there), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
