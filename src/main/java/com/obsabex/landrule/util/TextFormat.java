/*
 * Static helpers turn game-room, player, turn-state and shot-clock data into display strings for
 * the screens. Several read a GameRoom's start and end times, registered and total player counts,
 * shot-clock duration and owners, then pick a localized resource string through Context or
 * Resources. Others build English text directly with StringBuilder. Date helpers format epoch
 * milliseconds with java.text.DateFormat in the device's default locale and time zone. No state is
 * kept between calls.
 */
package com.obsabex.landrule.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.GameRoom;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class TextFormat
{
    private TextFormat()
    {
    }

    /**
     * Labels a player slot. A null or empty name shows as "(open)" whatever the flags are, the
     * logged-in user's own name gets a "that's you" suffix, and the host gets "(host)". Example:
     * username "p1" with usernameLoggedIn "p1" and isHost true gives "p1 (host, that's you!)",
     * while "p1" with another logged-in name and isHost false stays "p1".
     */
    public static String fmtUsernameMultiplayer( Context context,
                                                 String  username,
                                                 String  usernameLoggedIn,
                                                 boolean isHost,
                                                 boolean isAi )
    {
        if( TextUtils.isEmpty( username ) )
        {
            username = "(open)";
        }
        else
        {
            // equals is case-sensitive, so a name that differs only in case counts as another
            // player.
            if( username.equals( usernameLoggedIn ) )
            {
                if( isHost )
                {
                    username += " (host, that's you!)";
                }
                else
                {
                    username += " (that's you!)";
                }
            }
            else
            {
                if( isHost )
                {
                    username += " (host)";
                }
            }
        }

        return username;
    }

    /**
     * DateFormat.format(Object) accepts a Number and treats it as epoch milliseconds, so the long
     * is boxed and no Date is built; a new formatter is created on each call.
     */
    public static String fmtDate( long epochMillis )
    {
        DateFormat dfDate = DateFormat.getDateInstance( DateFormat.MEDIUM );

        String fmtDate = dfDate.format( epochMillis );

        return fmtDate;
    }

    public static String fmtDateTime( long epochMillis )
    {
        DateFormat dfDate = DateFormat.getDateInstance( DateFormat.MEDIUM );
        DateFormat dfTime = DateFormat.getTimeInstance( DateFormat.SHORT );

        // Date and time are joined by two spaces: a medium date, then a short time.
        String fmtDateTime = dfDate.format( epochMillis ) + "  " + dfTime.format( epochMillis );

        return fmtDateTime;
    }

    /**
     * Picks one of four player-count strings by game phase: started and ended, started and still
     * running, not started with every seat taken (waiting on the host), or not started with open
     * seats. Each resource gets the registered count and then the total, e.g. 3 registered of 4 in
     * an unstarted room selects the plain waiting string with arguments 3 and 4.
     */
    public static String buildNumPlayersString( Context  context, GameRoom gameRoom )
    {
        String numPlayers;
        // Start and end are read as timestamps, and zero or less means that event has not happened
        // yet.
        if( gameRoom.getStarted() > 0 )
        {
            if( gameRoom.getEnded() > 0 )
            {
                numPlayers = context.getString( R.string.activity_multiplayer_game_rooms_players_ended,
                                                gameRoom.getNumRegistered(),
                                                gameRoom.getNumPlayers() );
            }
            else
            {
                numPlayers = context.getString( R.string.activity_multiplayer_game_rooms_players_in_progress,
                                                gameRoom.getNumRegistered(),
                                                gameRoom.getNumPlayers() );
            }
        }
        else
        {
            if( gameRoom.getNumRegistered() == gameRoom.getNumPlayers() )
            {
                numPlayers = context.getString( R.string.activity_multiplayer_game_rooms_players_waiting_host,
                                                gameRoom.getNumRegistered(),
                                                gameRoom.getNumPlayers() );
            }
            else
            {
                numPlayers = context.getString( R.string.activity_multiplayer_game_rooms_players_waiting,
                                                gameRoom.getNumRegistered(),
                                                gameRoom.getNumPlayers() );
            }
        }
        return numPlayers;
    }

    /**
     * Uses the same phases but has no ended case, so any started room, ended or not, gets the
     * in-progress string.
     */
    public static String buildGameStatusString( Context  context, GameRoom gameRoom )
    {
        String gameStatus;
        if( gameRoom.getStarted() > 0 )
        {
            gameStatus = context.getString( R.string.activity_multiplayer_game_room_status_in_progress );
        }
        else
        {
            // Checked before the seat comparison, because 0 registered of 0 players would
            // otherwise match the waiting-for-host case; such a room gets an empty status.
            if( gameRoom.getNumPlayers() == 0 )
            {
                gameStatus = "";
            }
            else
            {
                if( gameRoom.getNumRegistered() == gameRoom.getNumPlayers() )
                {
                    gameStatus = context.getString( R.string.activity_multiplayer_game_room_status_waiting_host );
                }
                else
                {
                    gameStatus = context.getString( R.string.activity_multiplayer_game_room_status_waiting );
                }
            }
        }

        return gameStatus;
    }

    /**
     * The end instant becomes a Date shown as a long date and a short time, passed in that order
     * as the two format arguments of the shot-clock resource.
     */
    public static String getShotClockEnd( Resources res,
                                          long      shotClockDuration,
                                          long      shotClockEnd )
    {
        DateFormat dfDate = DateFormat.getDateInstance( DateFormat.LONG );
        DateFormat dfTime = DateFormat.getTimeInstance( DateFormat.SHORT );

        Date       dateEnd = new Date( shotClockEnd );
        String     display;

        display = res.getString( R.string.activity_game_shotclock,
                                 dfDate.format( dateEnd ),
                                 dfTime.format( dateEnd ));

        return display;
    }

    /*
     * Dumb builder function for the message shown when users have been borged.
     * Removes the viewer from the borged list when several users are borged.
     */
    public static String getBorgedUsernames( List<String> listBorgedUsernames,
                                             List<String> listQuitUsernames,
                                             String       usernameViewer )
    {
        StringBuilder sb = new StringBuilder( 256 );

        // A single entry picks one of four messages: whether it is the viewer or another player,
        // and whether the name is in listQuitUsernames (a null quit list counts as nobody having
        // quit).
        if( listBorgedUsernames.size() == 1 )
        {
            if( listBorgedUsernames.get( 0 ).equals( usernameViewer ) )
            {
                // Current user has been borged.
                if( (listQuitUsernames != null) && (listQuitUsernames.contains( listBorgedUsernames.get( 0 ) ) ))
                {
                    // User has quit the game.
                    sb.append( "You have left the game!" );
                }
                else
                {
                    sb.append( "Your shotclock expired, you've been dropped from the game!" );
                }
            }
            else
            {
                if( (listQuitUsernames != null) && (listQuitUsernames.contains( listBorgedUsernames.get( 0 ) ) ))
                {
                    // User has quit the game.
                    sb.append( listBorgedUsernames.get( 0 ) ).append( " has quit the game!" );
                }
                else
                {
                    sb.append( listBorgedUsernames.get( 0 ) ).append( " missed their shotclock, they've been dropped from the game!" );
                }
            }
        }
        else	// Multiple usernames borged.
        {
            // The removal changes the list the caller passed in, so the caller sees it without the
            // viewer afterwards. The quit list is not consulted in this branch. Example: borged
            // [a, me, b] for viewer me gives "You missed your shotclock along with a, b!".
            if( listBorgedUsernames.contains( usernameViewer ) )
            {
                // Build list of usernames (except for current user).
                listBorgedUsernames.remove( usernameViewer );
                sb.append( "You missed your shotclock along with " );
                for( int i = 0; i < listBorgedUsernames.size(); i ++ )
                {
                    sb.append( listBorgedUsernames.get( i ));
                    // The separator goes only between names, never after the last one.
                    if( i < (listBorgedUsernames.size() - 1 ))
                    {
                        sb.append( ", " );
                    }
                }
                sb.append( "!" );
            }
            else
            {
                // Build list of all borged usernames.
                for( int i = 0; i < listBorgedUsernames.size(); i ++ )
                {
                    sb.append( listBorgedUsernames.get( i ));
                    if( i < (listBorgedUsernames.size() - 1 ) )
                    {
                        sb.append( ", " );
                    }
                }
                sb.append( " missed their shotclock and have been dropped from the game!" );
            }
        }

        return sb.toString();
    }

    /**
     * Joins names by appending ", " after every name and then cutting the final two characters.
     * Example: [a, b] builds "a, b, " and ends as "a, b"; a null or empty list yields "".
     */
    public static String getListAsCommaSeparatedString( List<String> listUsernames )
    {
        StringBuilder sb = new StringBuilder( 256 );

        if( listUsernames != null )
        {
            for( String username : listUsernames )
            {
                sb.append( username ).append( ", " );
            }
            // The length exceeds 1 only after at least one name and its separator were appended,
            // so deleting two characters stays in range.
            if( sb.length() > 1 ) sb = sb.delete( sb.length() - 2, sb.length() );
        }

        return sb.toString();
    }

    /**
     * Shows the shot-clock duration, given in milliseconds, as whole minutes up to 60 and as whole
     * hours beyond that, truncating each division. Example: 5,400,000 ms is 90 minutes, which is
     * over 60, so 90 / 60 gives "1 hour". 3,600,000 ms gives "60 minutes", and anything under
     * 60,000 ms gives "".
     */
    public static String buildShotclockDurationString( Context  context, GameRoom gameroom )
    {
        long shotclockDuration = gameroom.getShotClockDuration();
        long shotclockMinutes = (shotclockDuration / 1000) / 60;

        StringBuilder sb = new StringBuilder( 64 );

        if( shotclockMinutes == 0 )	        { sb.append( "" ); }
        else if( shotclockMinutes <= 60 )   { sb.append( shotclockMinutes ).append( " minutes" ); }
        else
        {
            // Integer-divide to whole hours.
            long shotclockHours = shotclockMinutes / 60;
            sb.append( shotclockHours );
            if( shotclockHours == 1L )
            {
                sb.append( " hour" );
            }
            else    // 2 or more
            {
                sb.append( " hours" );
            }
        }

        return sb.toString();
    }

    /**
     * Puts ", " and a name after the duration text for each owner, e.g. "2 hours, p1, p2"; when
     * the duration text is empty, the result starts with the separator.
     */
    public static String buildShotclockDurationAndOwners( Context  context, GameRoom gameroom )
    {
        StringBuilder sb = new StringBuilder( buildShotclockDurationString( context, gameroom ));

        int numShotClockUsernames = gameroom.getShotClockUsernames().size();
        for( int i = 0; i < numShotClockUsernames; i ++ )
        {
            sb.append( ", " ).append( gameroom.getShotClockUsernames().get( i ));
        }
        return sb.toString();
    }

    /**
     * Lists only the owners, separated by ", " with none leading or trailing; an empty owner list
     * gives "".
     */
    public static String buildShotclockOwners( GameRoom gameroom )
    {
        StringBuilder sb = new StringBuilder();

        int numShotClockUsernames = gameroom.getShotClockUsernames().size();
        for( int i = 0; i < numShotClockUsernames; i ++ )
        {
            sb.append( gameroom.getShotClockUsernames().get( i ));
            if( i < (numShotClockUsernames - 1) )
            {
                sb.append( ", " );
            }
        }
        return sb.toString();
    }

    /**
     * Shows an AI-controlled seat under the name of the human it replaced: a user state with ai
     * set and usernameHumanIfBorged "p1" gives "p1 (ai)". A username missing from the turn's user
     * states, a non-AI user, or an AI with no recorded human name keeps the plain username.
     */
    public static String buildAiName( TurnState turnstate,
                                      String username )
    {
        String aiName = username;
        UserState userstate = turnstate.getUserStates().get( username );
        if( userstate != null )
        {
            if( userstate.getAi() )
            {
                if( !TextUtils.isEmpty( userstate.getUsernameHumanIfBorged() ))
                {
                    aiName = userstate.getUsernameHumanIfBorged() + " (ai)";
                }
            }
        }
        return aiName;
    }

    /**
     * Builds the share link by appending gameKey as the share query value, then inserts it into
     * the host or the guest share message.
     */
    public static String fmtShareGameLinkMessage( Context context, String gameKey, boolean isGameHost )
    {
        final String endpoint = "http://www.strategygame.example/gameroom?share=" + gameKey;

        return context.getString( isGameHost ? R.string.activity_share_game_link_share_message_host :
                                  R.string.activity_share_game_link_share_message, endpoint );
    }
}
