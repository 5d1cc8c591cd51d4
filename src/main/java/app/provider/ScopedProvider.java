package app.provider;

import app.inject.Provider;

/**
 * Scoped {@link Provider}.
 *
 * @param <T> the type of the instance to provide.
 */
public final class ScopedProvider<T> implements Provider<T> {
	/**
	 * Sentinel distinct from every possible result, so a null returned by the delegate is cached
	 * too and not requested again.
	 */
	private static final Object UNINITIALIZED = new Object();

	/**
	 * Reference to a {@link Provider}. This will be a reference to {@code null}
	 * after calling {@link #get()}.
	 */
	private volatile Provider<T> delegate;
	private volatile Object cachedValue = UNINITIALIZED;

	private ScopedProvider(Provider<T> delegate) {
		this.delegate = delegate;
	}

	/**
	 * Gets a scoped provider for the specified {@code provider}.
	 *
	 * @param provider the provider.
	 * @return the scoped provider.
	 */
	public static <T> Provider<T> of(final Provider<T> provider) {
		Checks.checkNotNull(provider);
		// Already scoped instances are returned as-is, so wrapping twice never adds another cache
		// layer.
		if ( provider instanceof ScopedProvider ) {
			return provider;
		}
		return new ScopedProvider<T>(provider);
	}

	@SuppressWarnings("unchecked")
	public static <T> T checkReentrant(T first, T second) {
		// A first value still equal to the sentinel means no recursive call stored a result.
		T current = (T) UNINITIALIZED;
		if(first != current && first != second) {
			throw new IllegalStateException("Scoped provider was invoked recursively returning "
					+ "different results: " + first + " & " + second
					+ ". This is likely due to a circular dependency.");
		}
		return second;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get() {
		T t = (T)cachedValue;
		if ( t == UNINITIALIZED ) {
			synchronized ( this ) {
				t = (T)cachedValue;
				if ( t == UNINITIALIZED ) {
					t = delegate.get();
					// The lock is reentrant, so a delegate calling back into get() on the same
					// thread can store a value first. The outer result must then be that same
					// object, or this throws.
					cachedValue = checkReentrant(cachedValue, t);
					// Dropped once a value is cached, because get() never reads it again.
					delegate = null;
				}
			}
		}
		return t;
	}
}
