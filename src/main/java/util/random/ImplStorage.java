/*
 * Creates a Random lazily on each thread's first get, so no two threads ever use the same
 * instance.
 */
package util.random;

import java.util.Random;

/**
 * Per-thread holder of the Random that ThreadLocalRandomSource uses; each thread gets a new one.
 */
final class ImplStorage extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
