/*
 * Provides one shared Closeable whose close does nothing. getInstance ignores its arguments and
 * always returns that instance.
 */
package app.stub;

import java.io.Closeable;

import app.map.HexCodec;
import okio.Options;

public final class NoopCloseable implements Closeable {
    private static final NoopCloseable instance = new NoopCloseable(false, null);

    private NoopCloseable(boolean turn, Options localOptions) {
    }

    public static NoopCloseable getInstance(boolean turn, HexCodec hex) {
        return instance;
    }

    public final void close() {
    }
}
