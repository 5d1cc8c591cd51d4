/*
 * Checked exception carrying a message and an optional extra string.
 */
package com.obsabex.landrulemodel;

public class LandruleException extends Exception
{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null when the one-argument constructor is used.
	 */
	private String mExtraEncoded;

	public LandruleException( String message )
	{
		super( message );
	}

	public LandruleException( String message, String extra )
	{
		super( message );
		this.mExtraEncoded = extra;
	}

	public String getExtraEncoded()
	{
		return mExtraEncoded;
	}
	
	
	
}
