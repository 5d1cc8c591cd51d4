/*
 * Supplies its Random through getImpl, taking it from the implStorage field that each instance
 * creates.
 */
package util.random;

import java.util.Random;

import kotlin.random.AbstractPlatformRandom;

public final class ThreadLocalRandomSource extends AbstractPlatformRandom {
    private final ImplStorage implStorage = new ImplStorage();

    @Override
    public Random getImpl() {
        return (Random) implStorage.get();
    }
}
