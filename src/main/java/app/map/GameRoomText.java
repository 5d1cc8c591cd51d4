/*
 * Builds the user-visible strings for game rooms and players. These cover status lines, shot-clock
 * text, dates, share messages and dropped-player notices. Each method reads only its arguments or
 * the room and turn state it is given, then formats them through string resources or
 * locale-dependent formatters.
 */
package app.map;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.GameRoom;
import com.obsabex.landrulemodel.types.UserState;
import com.obsabex.landrulemodel.types.turnstate.TurnState;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public abstract class GameRoomText {

	/** Get the display name for a player, normally the username, but in the case of borged users it's "Username Human If Borged (ai)" */
	public static String getDisplayName(TurnState ts, String username) 
	{
	    UserState us = ts.getUserStates().get(username);
	    // Falls back to the plain username when there is no state, when the user is not AI, or
	    // when no human name was recorded.
	    if((null == us) || 
	      (false == us.getAi()) ||
	      (TextUtils.isEmpty(us.getUsernameHumanIfBorged())))
	    { return username; }
	    return us.getUsernameHumanIfBorged() + " (ai)";
	}

	public static String getRoomStatus(Context c, GameRoom game) {
		// The checks run in priority order. A started game is always "in progress", an empty room
		// gives "", a full room waits on the host, and any other room is waiting for players.
		if(game.getStarted() > 0)
			return c.getString(R.string.activity_multiplayer_game_room_status_in_progress);
		if(game.getNumPlayers() == 0)
			return "";
		if(game.getNumRegistered() == game.getNumPlayers())
			return c.getString(R.string.activity_multiplayer_game_room_status_waiting_host);
		return c.getString(R.string.activity_multiplayer_game_room_status_waiting);
	}
	
	public static String getPlayersStatus(Context c, GameRoom game) {
		// Once started, the sign of getEnded picks the text: positive means ended, negative means
		// the other resource, and zero means in progress.
		if(game.getStarted() > 0) {
			if(game.getEnded() > 0) 
				return c.getString(R.string.activity_multiplayer_game_rooms_players_ended, game.getNumRegistered(),game.getNumPlayers());
			if(game.getEnded() < 0)
				return c.getString(R.string.activity_multiplayer_game_rooms_players_other, game.getNumRegistered(),game.getNumPlayers());
			return c.getString(R.string.activity_multiplayer_game_rooms_players_in_progress, game.getNumRegistered(),game.getNumPlayers());
		}
		if(game.getNumRegistered() == game.getNumPlayers())
			return c.getString(R.string.activity_multiplayer_game_rooms_players_waiting_host, game.getNumRegistered(),game.getNumPlayers());
		return c.getString(R.string.activity_multiplayer_game_rooms_players_waiting, game.getNumRegistered(),game.getNumPlayers());
	}
	
	public static String getShotClockUsernamesText(Context context, GameRoom room) {
		StringBuilder duration = new StringBuilder(getShotClockDurationText(context, room));
		// Each name is prefixed with ", ". For example, 2 hours with [a, b] gives "2 hours, a, b".
		// If the duration is zero, the text starts with ", ".
		for (int i = 0, max = room.getShotClockUsernames().size(); i < max; i++) {
			String username = room.getShotClockUsernames().get(i);
			duration.append(", ").append(username);
		}
		return duration.toString();
	}

	public static String getShotClockDurationText(Context context, GameRoom room) {
		// Integer division truncates. For example, 5,400,000 ms gives 90 minutes, which is over
		// 60, so it becomes 90 / 60 = 1 and the text is "1 hour". 150 minutes gives "2 hours".
		long minutes = room.getShotClockDuration() / 1000 / 60;
		StringBuilder text = new StringBuilder(64);
		String timeScale = "";
		// Zero minutes yields an empty string. This also covers durations under one minute.
		if (minutes == 0) {
			timeScale = "";
		} else if (minutes <= 60) {
			text.append(minutes);
			timeScale = " minutes";
		} else {
			long hours = minutes / 60;
			text.append(hours);
			timeScale = hours == 1 ? " hour" : " hours";
		}
		text.append(timeScale);
		return text.toString();
	}
	
	/** 
	 * @param date Milliseconds since the start of January 1, 1970, midnight UTC.
	 */
	public static String formatDate(long date) {
		// The format follows the device's default locale.
		return DateFormat.getDateInstance(DateFormat.DEFAULT).format(date);
	}

	/** 
	 * @param date Milliseconds since the start of January 1, 1970, midnight UTC.
	 */
	public static String formatDateTime(long date) {
		return DateFormat.getDateInstance(DateFormat.DEFAULT).format(date) + "  " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}
	
	public static String getShareMessage(Context c, String shareId, boolean success) {
		String url = "https://www.gamesite.example/gameroom?share=" + shareId;
		// success selects the host wording instead of the plain share wording. Both receive the
		// same link.
		return c.getString(success ? R.string.activity_share_game_link_share_message_host : R.string.activity_share_game_link_share_message, url);
	}
	public static final String getLocalGameName() {
        final long currentTimeMillis = System.currentTimeMillis();
        // The name is stamped with the current time, so two games started within the same minute
        // get identical names.
        return "Local game " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(currentTimeMillis);
    }
	
	public static String getPlayerLabel(Context c, String player, String username, boolean isAdmin, boolean blinking) {
		// A null or empty slot is shown as "(open)".
		if(TextUtils.isEmpty(player))
			return "(open)";
		if(player.equals(username)) {
			return isAdmin ? player +" (host, that's you!)" : player + " (that's you!)";
		}
		return isAdmin ? player +" (host)" : player;
	}
	
	public static String getDroppedPlayersMessage(List<String> droppedUsernames,List<String> quitUsernames, String username) {
		StringBuilder message = new StringBuilder(256);
		// A single dropped name is worded according to whether it is the viewer and whether it
		// appears in quitUsernames. In the multi-name branches below, quitUsernames is not
		// consulted.
		if(droppedUsernames.size() == 1) {
			if(droppedUsernames.get(0).equals(username)) {
				if(quitUsernames != null && quitUsernames.contains(droppedUsernames.get(0)))
					message.append("You have left the game!");
				else
					message.append("Your shotclock expired, you've been dropped from the game!");
			} else {
				if(quitUsernames != null && quitUsernames.contains(droppedUsernames.get(0))) {
					message.append(droppedUsernames.get(0));
					message.append(" has quit the game!");
				} else {
					message.append(droppedUsernames.get(0));
					message.append(" missed their shotclock, they've been dropped from the game!");
				}
			}
		} else {
			if(droppedUsernames.contains(username)) {
				// This removes the viewer from the caller's list, so the caller sees the list
				// shortened after the call.
				droppedUsernames.remove(username);
				message.append("You missed your shotclock along with ");
				for(int i = 0; i < droppedUsernames.size(); i++) {
					message.append(droppedUsernames.get(i));
					if(i < droppedUsernames.size()-1)
						message.append(", ");
				}
				message.append("!");
			} else {
				// An empty list also reaches this branch and produces the suffix with no names.
				for(int i = 0; i < droppedUsernames.size(); i++) {
					message.append(droppedUsernames.get(i));
					if(i < droppedUsernames.size()-1)
						message.append(", ");
				}
				message.append(" missed their shotclock and have been dropped from the game!");
			}
		}
		return message.toString();
	}
	
	public static String joinNames(List<String> names) {
		StringBuilder sb = new StringBuilder(256);
		if(names != null) {
			for(String s : names) {
				sb.append(s).append(", ");
			}
			// The check skips trimming when nothing was appended. For example, [a, b] builds "a,
			// b, ", and the last two characters are then cut to give "a, b".
			if(sb.length() > 1)
				sb.delete(sb.length()-2, sb.length());
		}
		return sb.toString();
	}
	
	public static String getShotClockText(Resources res, long currentDate, long shotClockEnd) {
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
		DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
		Date date = new Date(shotClockEnd);
		// Only shotClockEnd is formatted, as a long date plus a short time, in the default locale.
		return res.getString(R.string.activity_game_shotclock,dateFormat.format(date),timeFormat.format(date));
	}
	
	public static final String formatNumber(long number) {
		// Digits are grouped in threes using the locale's separator. For example, 1234567 becomes
		// "1,234,567" in English locales.
		return new DecimalFormat("###,###,###").format(number);
	}
	
}
