package app.service;

import runtime.RuntimeVersion;

public abstract class BuildInfo {
	public static String toStringOrNull()
	{
		// the runtime library may be missing from the classpath
		try
		{
			// Touching the class is what raises NoClassDefFoundError when it is absent, so it must
			// stay inside the try.
			RuntimeVersion version = RuntimeVersion.CURRENT;
			return version.toString();
		}
		catch (NoClassDefFoundError e)
		{
			return null;
		}
	}
}
