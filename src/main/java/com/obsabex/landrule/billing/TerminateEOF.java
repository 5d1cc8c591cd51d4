/*
 * Small file helpers, plus routines that build strings from arrays of char codes (one of them can
 * reverse the result) and a generator for a fixed 20-entry int array.
 */
package com.obsabex.landrule.billing;

import java.io.File;

public class TerminateEOF {

	//1.delete file
	public void deleteFile( File output )
	{
		if( output != null )
		{
			// The result of delete is dropped, so callers cannot tell whether the file was
			// removed.
			boolean stuff = output.delete();
		}
	}
	
	//2. check 
	public boolean checkIfFileExists( File path )
	{
		boolean okay = false;
		// A file that exists but is not executable yields false, as does a directory.
		if(( path != null ) && ( path.canExecute() ))
		{
			okay  = path.isFile();
		}
		return okay;
	}
	
	// Builds a string from the char codes; returned as is when path3 > 2
	// and the array is not empty, reversed otherwise.
	public String repackage( String path1, int[] arrayOfInteger, int path3 )
	{
		int i = 0;
		StringBuilder stringBuilder = new StringBuilder();
		
		for(  i = 0 ; i < arrayOfInteger.length ; i++ ) stringBuilder.append( (char) arrayOfInteger[ i ] );
		
		String repon = stringBuilder.toString();
		if( repon != null )
		{
			
			// With path3 = 3 the loop reaches i = 2 and returns the forward string; with path3 = 2
			// it stops at i = 1 and falls through to the reversed string.
			for( i = 0 ; i < path3 ; i++ )
			{
				if(( arrayOfInteger != null ) && ( arrayOfInteger.length > 0 ))
				{
					if( i == 2 ) return repon;
				}
			}
			repon = stringBuilder.reverse().toString();
			return repon;
				
		}
		else repon = stringBuilder.reverse().toString(); 
		return repon;
		
	}
	
	
	public String repackage10( int[] arrayOfInteger )
	{
		StringBuilder stringBuilder = new StringBuilder();
		for( int i = 0 ; i < arrayOfInteger.length ; i++ ) stringBuilder.append( (char) arrayOfInteger[ i ] );
		return stringBuilder.toString();
	}
	
	public int[] firstNode()
	{
		int[] result = new int[ 20 ];
		// Each entry is 21*i + 7, so 7, 28, 49 and so on up to 406 at index 19.
		for( int i = 0; i < result.length; i++) result[ i ] = ( i*22 )+7-i;
		return result;
		
	}
	 
}
