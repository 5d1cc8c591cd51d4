package app.service;

import kotlin.KotlinVersion;

public abstract class BuildInfo {
	public static String toStringOrNull()
	{
		// the runtime library may be missing from the classpath
		try
		{
			// Touching the class is what raises NoClassDefFoundError when it is absent, so it must
			// stay inside the try.
			KotlinVersion version = KotlinVersion.CURRENT;
			return version.toString();
		}
		catch (NoClassDefFoundError e)
		{
			return null;
		}
	}
}
