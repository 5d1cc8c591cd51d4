/*
 * Shows an exception's message to the user as a short toast, with fixed text when no exception is
 * given.
 */
package com.obsabex.landrule.util;

import android.content.Context;
import android.widget.Toast;

import com.obsabex.landrulemodel.LandruleException;

public class ToastErrors
{
	private ToastErrors()
	{
	}
	
	public static void toastError( Context context, Exception ex )
	{
		// A null exception gets fallback text instead of a message lookup.
		if( ex == null )
		{
			Toast.makeText( context, "Unknown exception.", Toast.LENGTH_SHORT ).show();
		}
		else if( ex instanceof LandruleException )
		{
			LandruleException exx = (LandruleException) ex;
			Toast.makeText( context, exx.getMessage(), Toast.LENGTH_SHORT ).show();
		}
		else
		{
			Toast.makeText( context, ex.getMessage(), Toast.LENGTH_SHORT ).show();
		}
	}
}
