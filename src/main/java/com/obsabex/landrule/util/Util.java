/*
 * Static helpers for reading and writing files and streams, splitting file extensions, dumping
 * stack traces, local cache state and directory trees as text, launching the store, browser,
 * e-mail and game-room search screens through Intents, and URL encoding. The browser, store and
 * e-mail launchers catch launch failures and log them or show a toast. Both helpers that take an
 * InputStream close it, so callers must not reuse it.
 */
package com.obsabex.landrule.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.obsabex.landrule.ActivityMultiplayerGameRooms;
import com.obsabex.landrule.App;
import com.obsabex.landrule.R;
import com.obsabex.landrule.database.DatabaseGames;
import com.obsabex.landrule.files.FileChatMessages;
import com.obsabex.landrule.serversingleplayer.DatabaseGameStates;
import com.obsabex.landrulemodel.types.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class Util
{
    private static final String TAG = "Util";

    private Util()
    {
    }

    /**
     * Reads the whole file in 8 KB chunks through the platform default charset, and the finally
     * block closes the stream even if reading throws.
     */
    public static String fileContentsToString( String path ) throws Exception
    {
        File            file     = new File( path );
        FileInputStream fis      = new FileInputStream( file );

        String fileContentsString = null;
        try
        {
            Reader reader         = new BufferedReader( new InputStreamReader( fis ));
            StringBuilder buf     = new StringBuilder();
            char[]        chars   = new char[8192];	// buffer
            int           len     = 0;
            while( (len = reader.read( chars, 0, chars.length )) > 0 )
            {
                buf.append( chars, 0, len );
            }
            fileContentsString = buf.toString();
        }
        finally
        {
            fis.close();
        }

        return fileContentsString;
    }

    /**
     * Rebuilds the text line by line, so every line, including the last, ends with "\n" whatever
     * the original line endings were.
     */
    public static String fileContentsToString( InputStream is ) throws Exception
    {
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( is ));
        StringBuilder  buff           = new StringBuilder();
        String         line;

        while( (line = bufferedReader.readLine()) != null )
        {
            buff.append( line ).append( "\n" );
        }
        is.close();

        return buff.toString();
    }

    /**
     * Writes contents in the platform default charset, replacing any existing file.
     */
    public static void stringToFile( File file, String contents ) throws Exception
    {
        FileOutputStream fo = new FileOutputStream( file );
        fo.write( contents.getBytes() );
        fo.close();
    }

    /**
     * Copies every byte to dst, overwriting it, then closes both streams.
     */
    public static void copyFile( InputStream isSrc, File dst ) throws Exception
    {
        OutputStream out = new FileOutputStream( dst );

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int    len;
        while( (len = isSrc.read( buf )) > 0 )
        {
            out.write( buf, 0, len );
        }
        isSrc.close();
        out.close();
    }

    /**
     * Does the same byte copy between two paths, opening both files itself.
     */
    public static void copyFile( String pathSrc, String pathDst ) throws Exception
    {
        File f1  = new File( pathSrc );
        File f2  = new File( pathDst );

        InputStream in = new FileInputStream( f1 );
        OutputStream out = new FileOutputStream( f2 );

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int    len;
        while( (len = in.read( buf )) > 0 )
        {
            out.write( buf, 0, len );
        }
        in.close();
        out.close();

    }

    /**
     * Cuts at the last dot anywhere in the string, e.g. "maps/level.json" becomes "maps/level";
     * with no dot, the path comes back unchanged.
     */
    public static String stripFileExtension( String path )
    {
        int index = path.lastIndexOf( '.' );
        String stripped = (index > -1) ? path.substring( 0, index ) : path;
        return stripped;
    }

    /**
     * Returns the text after the last dot, e.g. "level.json" gives "json"; with no dot, the whole
     * path is returned, not an empty string.
     */
    public static String getFileExtension( String path )
    {
        int index = path.lastIndexOf( '.' );
        String fileExtension = (index > -1) ? path.substring( index + 1, path.length() ) : path;
        return fileExtension;
    }

    /**
     * Prints the full stack trace, causes included, into an in-memory writer and returns it as
     * text.
     */
    public static String getStackTraceAsString( Throwable throwable )
    {
        Writer result      = new StringWriter();
        PrintWriter printWriter  = new PrintWriter( result );
        throwable.printStackTrace( printWriter );
        return result.toString();
    }

    /**
     * Logs both game databases and all stored chat conversations under the tag STATE, opening and
     * closing each database just for the dump.
     */
    public static void printCacheStates( Context context )
    {
        Log.e( "STATE", "Database state:" );
        DatabaseGames dbg = new DatabaseGames( context );
        Log.e( "STATE", dbg.toString() );
        dbg.close();

        DatabaseGameStates dbs = new DatabaseGameStates( context );
        Log.e( "STATE", dbs.toString() );
        dbs.close();

        Log.e( "STATE", "Conversations:" );
        Log.e( "STATE", FileChatMessages.toStringAll() );
    }

    /**
     * Walks the tree depth first and writes one absolute path per line, indented two spaces per
     * level; e.g. /a holding b yields "/a", then "  /a/b".
     */
    public static String printFiles( File root )
    {
        StringBuilder sb = new StringBuilder();
        printFiles( root, 0, sb );
        return sb.toString();
    }

    private static void printFiles( File root, int depth, StringBuilder sb )
    {
        for( int j = 0; j < depth; j ++ ) sb.append( "  " );
        sb.append( root.getAbsolutePath() ).append( "\n" );

        File   file  = null;
        // list returns null for a plain file or an unreadable directory, which ends the recursion
        // there.
        String files[] = root.list();
        if( files != null )
        {
            for( int i = 0; i < files.length; i ++ )
            {
                file = new File( root.getAbsolutePath() + "/" + files[i] );
                printFiles( file, depth + 1, sb );
            }

        }
    }

    /**
     * Opens the store link that App supplies; a missing handler or a bad link is only logged.
     */
    public static void startMarketplacePage( Context context )
    {
        try
        {
            Intent intent = new Intent();
            intent.setData( Uri.parse( App.getGoogleMarketplaceLink() ));
            intent.setAction( Intent.ACTION_VIEW );
            context.startActivity( intent );
        }
        catch( Exception ex )
        {
            Log.e( "Update", "Error starting marketplace page.", ex );
        }
    }

    public static void startBrowser( Context context, String url )
    {
        try
        {
            Intent intent = new Intent();
            intent.setData( Uri.parse( url ));
            intent.setAction( Intent.ACTION_VIEW );
            context.startActivity( intent );
        }
        catch( Exception ex )
        {
            Log.e( "Browser", "Error starting browser for page.", ex );
        }
    }

    /**
     * A null or empty Build.DEVICE becomes "", so callers never get null.
     */
    public static final String getDeviceName()
    {
        String name = Build.DEVICE;
        if( TextUtils.isEmpty( name ) )
        {
            name = "";
        }
        return name;
    }

    /**
     * Sends a message/rfc822 intent through a chooser titled with the subject, which narrows the
     * choice to mail apps. Recipients are added only when mailto is non-null, and when no app can
     * take the intent, a long toast shows the error text instead.
     */
    public static final void startEmailClient( Context  context,
                                         		    String[] mailto,
                                         		    String   subject,
                                         		    String   message )
    {
        Intent intent = new Intent( Intent.ACTION_SEND );
        intent.putExtra( Intent.EXTRA_SUBJECT, subject );
        if( mailto != null)
        {
            intent.putExtra( Intent.EXTRA_EMAIL, mailto );
        }
        intent.putExtra( Intent.EXTRA_TEXT, message );
        intent.setType( "message/rfc822" );
        try
        {
            context.startActivity( Intent.createChooser( intent, subject ));
        }
        catch( ActivityNotFoundException e )
        {
            Toast.makeText( context,
                    context.getText( R.string.activity_about_email_error ),
                    Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Creates the .nomedia and .nocache marker files in dir when they are absent; .nomedia tells
     * the Android media scanner to skip the folder. Creation failures are ignored.
     */
    public static void addNoMediaFile( File dir )
    {
        File file = new File( dir, ".nomedia" );
        if( !file.exists() )
        {
            try
            {
                file.createNewFile();
            }
            catch( Exception e )
            {
                // NOP
            }
        }
        file = new File( dir, ".nocache" );
        if( !file.exists() )
        {
            try
            {
                file.createNewFile();
            }
            catch( Exception e )
            {
                // NOP
            }
        }
    }

    /**
     * Opens the game-room list filtered to one user, passing a title formatted with the username
     * and the username itself as two string extras; a null user or a blank name does nothing.
     */
    public static void findGamesForUser( Context context, User user )
    {
        if( (user == null) || TextUtils.isEmpty( user.getUsername() ))
        {
            // NOP
        }
        else
        {
            String username = user.getUsername();

            Intent intent = new Intent( context, ActivityMultiplayerGameRooms.class );
            intent.putExtra( "com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_TITLE",
                             context.getResources().getString( R.string.activity_multiplayer_game_rooms_title_search_by_user, username ));
            intent.putExtra( "com.obsabex.landruleFragmentMultiplayerGameRooms.INTENT_EXTRA_GAMEROOMS_FILTER_USERNAME", username );
            context.startActivity( intent );
        }
    }

    /*
     * Utility functions for encoding/decoding strings.
     */
    public static String urlEncode( String text )
    {
        try
        {
            // UTF-8 form encoding turns spaces into "+" and other reserved characters into %XX
            // escapes; if encoding throws, the original text is returned.
            text = URLEncoder.encode( text, "utf-8" );
        }
        catch( Exception ex )
        {
            // NOP
        }
        return text;
    }

    public static String urlDecode( String text )
    {
        try
        {
            // If the decoder throws on a malformed escape, the input comes back unchanged.
            text = URLDecoder.decode( text, "utf-8" );
        }
        catch( Exception ex )
        {
            // NOP
        }
        return text;
    }

}
