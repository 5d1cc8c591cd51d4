/*
 * Builds a GameStatesManager from a Context and a second dependency. get() reads both providers on
 * every call and passes the results to createStore, which casts the dependency to GameStore. A
 * provider that yields some other type makes get() fail with a ClassCastException, and each call
 * creates a new manager.
 */
package app.factory;

import android.content.Context;

public final class SecondaryStoreFactory implements w0.b_2
{
	private final u4.a_2 contextProvider;
	private final u4.a_2 dependencyProvider;


	public SecondaryStoreFactory(u4.a_2 contextProvider,
	                             u4.a_2 dependencyProvider)
	{
		this.contextProvider = contextProvider;
		this.dependencyProvider = dependencyProvider;
	}


	@Override public GameStatesManager get()
	{
		return createStore((Context) contextProvider.get(), dependencyProvider.get());
	}

	public static SecondaryStoreFactory create(u4.a_2 contextProvider,
	                                           u4.a_2 dependencyProvider)
	{
		return new SecondaryStoreFactory(contextProvider, dependencyProvider);
	}

	public static GameStatesManager createStore(Context context, Object game)
	{
		return new GameStatesManager(context, (GameStore) game);
	}
}
