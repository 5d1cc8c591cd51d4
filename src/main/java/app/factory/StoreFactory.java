/*
 * Builds a GameStore from a Context and two further values read from the three providers. Every
 * get() call reads all three providers again and constructs a new GameStore, so nothing is cached
 * here. The two extra values are cast to e1.a_2, and a provider that yields another type makes
 * get() throw a ClassCastException. The static create and createStore let callers build either the
 * factory or the store directly.
 */
package app.factory;

import android.content.Context;

public final class StoreFactory implements w0.b_2
{
	private final u4.a_2 contextProvider;
	private final u4.a_2 dependencyProvider;
	private final u4.a_2 dependencyProvider2;


	public StoreFactory(u4.a_2 contextProvider,
	                    u4.a_2 dependencyProvider,
	                    u4.a_2 dependencyProvider2)
	{
		this.contextProvider = contextProvider;
		this.dependencyProvider = dependencyProvider;
		this.dependencyProvider2 = dependencyProvider2;
	}


	@Override public GameStore get()
	{
		return createStore((Context) contextProvider.get(),
				(e1.a_2) dependencyProvider.get(),
				(e1.a_2) dependencyProvider2.get());
	}

	public static StoreFactory create(u4.a_2 contextProvider,
	                                  u4.a_2 dependencyProvider,
	                                  u4.a_2 dependencyProvider2)
	{
		return new StoreFactory(contextProvider, dependencyProvider, dependencyProvider2);
	}

	public static GameStore createStore(Context context,
	                                    e1.a_2 dependencyProvider,
	                                    e1.a_2 dependencyProvider2)
	{
		GameStore dbGames = new GameStore(context, dependencyProvider, dependencyProvider2);
		return dbGames;
	}
}
