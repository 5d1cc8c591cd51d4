package util.random;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomSourceBase {
    /**
     * Each thread gets its own instance from ImplStorage, so no Random is shared across threads.
     */
    private final ImplStorage implStorage = new ImplStorage();

    @Override
    public Random getRandom() {
        return (Random) implStorage.get();
    }
}
