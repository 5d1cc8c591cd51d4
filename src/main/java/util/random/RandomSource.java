/*
 * Abstract integer source whose Default singleton forwards each nextInt call to a platform
 * instance that is created once, when the class loads.
 */
package util.random;

import platform.PlatformRandom;

import java.io.Serializable;

public abstract class RandomSource {
    /**
     * Declared before DEFAULT, so it is set before Default can be used.
     */
    private static final RandomSource defaultInstance = PlatformRandom.INSTANCE.defaultRandom();

    public static final Default DEFAULT = new Default();

    public abstract int nextInt();

    public static final class Default extends RandomSource implements Serializable {
        private Default() {
        }

        @Override
        public int nextInt() {
            return RandomSource.getDefault().nextInt();
        }
    }

    public static final RandomSource getDefault() {
        return RandomSource.defaultInstance;
    }
}
