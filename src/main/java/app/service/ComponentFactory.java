/*
 * Builds component registrations that add ServiceKey entries to a set. binding adds a fixed name
 * and value. provider requires a Context and computes the value from it through a ContextResolver
 * whenever the container resolves the set.
 */
package app.service;

import android.content.Context;

import components.Registration;
import components.Requirement;
import components.Resolver;

public abstract class ComponentFactory {
	public static Registration binding(String name, String value)
	{
		return Registration.intoSet(ServiceKey.of(name, value), ServiceKey.class);
	}

	public static Registration provider(String name,ContextResolver contextResolver)
	{
		return Registration.intoSetBuilder(ServiceKey.class)
			.add(Requirement.required(Context.class))
			.factory(c -> create(name,contextResolver,c))
			.build();
	}

	private static ServiceKey create(String name, ContextResolver contextResolver, Resolver container)
	{
		Context context = (Context)container.get(Context.class);
		return ServiceKey.of(name,contextResolver.resolve(context));
	}

	public interface ContextResolver {
		String resolve(Object value);
	}
}
