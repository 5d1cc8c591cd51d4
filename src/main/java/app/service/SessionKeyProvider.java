/*
 * Supplies a key string made of name/version pairs. The container's ServiceKey set is joined once
 * at construction, and getKey appends the pairs currently held by the SourceRegistry on each call.
 */
package app.service;

import java.util.Iterator;
import java.util.Set;

import components.Registration;
import components.Requirement;
import components.Resolver;

public class SessionKeyProvider implements KeySource {
	private final String key;
	private final SourceRegistry sources;

	SessionKeyProvider(Set baseKeys,SourceRegistry sourceRegistry)
	{
		key = joinKeys(baseKeys);
		sources = sourceRegistry;
	}

	public static Registration registration()
	{
		return Registration.builder(KeySource.class)
			.add(Requirement.setOf(ServiceKey.class))
			.factory(c -> create(c))
			.build();
	}

	private static KeySource create(Resolver container)
	{
		Set baseKeys = container.getSet(ServiceKey.class);
		return new SessionKeyProvider(baseKeys,SourceRegistry.getInstance());
	}

	/**
	 * Pairs are space separated in set iteration order, so keys a/1 and b/2 give "a/1 b/2", and an
	 * empty set gives an empty string. Every element must be a ServiceKey, or the cast throws
	 * ClassCastException.
	 */
	private static String joinKeys(Set keys)
	{
		StringBuilder builder = new StringBuilder();
		Iterator iterator = keys.iterator();
		while (iterator.hasNext())
		{
			ServiceKey key = (ServiceKey)iterator.next();
			builder.append(key.getName());
			builder.append('/');
			builder.append(key.getVersion());
			if (iterator.hasNext())
				builder.append(' ');
		}
		return builder.toString();
	}

	@Override
	public String getKey()
	{
		// With no registered sources, only the base key is returned, without a trailing space.
		if (sources.getSources().isEmpty())
		{
			return key;
		}
		else
		{
			return key + " " + joinKeys(sources.getSources());
		}
	}
}
