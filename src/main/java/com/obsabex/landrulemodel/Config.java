/*
 * Holds compile-time constant switches; the private constructor prevents instances.
 */
package com.obsabex.landrulemodel;

public class Config
{

	private Config()
	{
	}

	public static final boolean USE_PORTABLE_SHUFFLE = true;
	
	public static final boolean DEBUG = false;
}
