package com.obsabex.landrule.sysnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.obsabex.landrule.ActivityGameBoardMultiPlayer;
import com.obsabex.landrule.ActivityMain;
import com.obsabex.landrule.ActivityMultiplayerGameRoom;
import com.obsabex.landrule.R;

import java.util.Random;

/**
 * API for easily generating and displaying notifications
 * through Android's notification manager.
 */
public class NotificationFormatter {

	//---------- Types of notifications ----------
	
	public static final int NOTIFICATION_TYPE_GAMEROOM_USERS_TURN = 0;
	/**
	 * Type ids pair with a signature tag in nm.notify, so two notifications replace each other
	 * only when both tag and id match.
	 */
	public static final int NOTIFICATION_TYPE_GAMEROOM_HOST_FILLED = 1;
	public static final int NOTIFICATION_TYPE_GAME_INVITATION = 2;
	public static final int NOTIFICATION_TYPE_CHAT = 3;
	public static final int NOTIFICATION_TYPE_TEST = 4;
	
	//---------- Notification signatures ----------
	
	public static final String NOTIFICATION_TYPE_GAMEROOM_USERS_TURN_SIGNATURE = "com.obsabex.landrule.notif.usersturn.";
	/**
	 * The game key is appended to this prefix, giving one host-filled notification per game room.
	 */
	public static final String NOTIFICATION_TYPE_GAMEROOM_HOST_FILLED_SIGNATURE = "com.obsabex.landrule.notif.gameroomhostfilled.";
	public static final String NOTIFICATION_TYPE_GAME_INVITATION_SIGNATURE = "com.obsabex.landrule.NOTIFICATION_TYPE_GAME_INVITATION_SIGNATURE";
	public static final String NOTIFICATION_TYPE_CHAT_SIGNATURE = "com.obsabex.landrule.NOTIFICATION_TYPE_CHAT_SIGNATURE";
	public static final String NOTIFICATION_TYPE_TEST_SIGNATURE = "com.obsabex.landrule.NOTIFICATION_TYPE_TEST_SIGNATURE";
	
	//---------- Constructor ----------
	
	private NotificationFormatter() { }
	
	//---------- Generation methods ----------
	
	/**
	 * Generates a notification that it is the user's turn.
	 * @param context Context to use
	 * @param nm NotificationManager to use
	 * @param gameKey The game room's key
	 * @param mapName The game's map name
	 * @param prompt The prompt for the notification (displayed to the user)
	 */
	public static void generateNotificationYourTurn(Context context, NotificationManager nm, String gameKey, String mapName, String prompt) {
		/* //* * * * * * * * * * * * * * * * * * * * * * * * * * * */
		/* Create content Intent
		/* //* * * * * * * * * * * * * * * * * * * * * * * * * * * */
		
		
		Intent i = new Intent(context, ActivityGameBoardMultiPlayer.class);
		// These extra keys are plain strings, so they must match the keys the game board activity
		// reads.
		i.putExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_KEY", gameKey);
		i.putExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_MAP_NAME", mapName);
		// unique data keeps pending intents for different games apart
		i.setData(Uri.parse("com.obsabex.landrule.c2dm.turn://" + SystemClock.elapsedRealtime()));
		// Request code 0 is shared with other calls; the unique data set above is what makes this
		// intent differ from earlier ones when the system compares pending intents.
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Tagging by game key means a second turn notice for the same game replaces the first
		// instead of stacking.
		String sig = NOTIFICATION_TYPE_GAMEROOM_USERS_TURN_SIGNATURE + gameKey;
		generate(context, nm, pi, prompt, 
				sig,
				NOTIFICATION_TYPE_GAMEROOM_USERS_TURN,
				"sysnotifications_push_vibrate");
	}
	
	/**
	 * Generates a notification that the host needs a player to take part in a game.
	 * @param context Context to use
	 * @param nm NotificationManager to use
	 * @param gameKey The game room's key
	 * @param prompt The prompt for the notification (displayed to the user)
	 */
	public static void generateNotificationHostGameRoomFilled(Context context, NotificationManager nm, String gameKey, String prompt) {
		// The signature includes the game key, so repeated host notices for one room collapse into
		// one entry.
		generateNotificationTargetGameRoom(context, nm, gameKey, prompt, 
				NOTIFICATION_TYPE_GAMEROOM_HOST_FILLED_SIGNATURE + gameKey,
				NOTIFICATION_TYPE_GAMEROOM_HOST_FILLED,
				"sysnotifications_push_vibrate");
	}
	
	
	
	/**
	 * Generates a notification that the user has received a game invitation.
	 * @param context Context to use
	 * @param nm NotificationManager to use
	 * @param gameKey The game room's key
	 * @param prompt The prompt for the notification (displayed to the user)
	 */
	public static void generateNotificationGameInvitation(Context context, NotificationManager nm, String gameKey, String prompt) {
		// The invitation uses its own preference key, so its vibration can be set apart from turn
		// and host notices.
		generateNotificationTargetGameRoom(context, nm, gameKey, prompt, 
				NOTIFICATION_TYPE_GAME_INVITATION_SIGNATURE + gameKey,
				NOTIFICATION_TYPE_GAME_INVITATION,
				"sysnotifications_push_vibrate_notification_invitation");
	}
	
	/**
	 * Generates a notification that the user has received a chat message.
	 * @param context Context to use
	 * @param nm NotificationManager to use
	 * @param gameKey The game room's key
	 * @param message The chat message (displayed to the user)
	 */
	public static void generateNotificationChatMessage(Context context, NotificationManager nm, String gameKey, String message) {
		/* //* * * * * * * * * * * * * * * * * * * * * * * * * * * */
		/* Create content Intent
		/* //* * * * * * * * * * * * * * * * * * * * * * * * * * * */
		
		
		// The game room screen shows the room's chat.
		Intent i = new Intent(context, ActivityMultiplayerGameRoom.class);
		i.putExtra("com.obsabex.landrule.ActivityMultiplayerGameRoom.INTENT_EXTRA_GAMEROOM_KEY", gameKey);
		// unique data keeps pending intents for different game rooms apart
		i.setData(Uri.parse("com.obsabex.landrule.c2dm.chat://" + SystemClock.elapsedRealtime()));
		PendingIntent pi = PendingIntent.getActivity(context, -1, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		String sig = NOTIFICATION_TYPE_CHAT_SIGNATURE + gameKey;
		generate(context, nm, pi, message, 
				sig,
				NOTIFICATION_TYPE_CHAT, 
				"sysnotifications_push_vibrate_notification_chat");
	}
	
	/**
	 * Generate a test notification.  This can be used to test 
	 * notification tone, vibrations, etc.
	 * @param context
	 * @param nm
	 * @param message
	 */
	public static void generateNotificationTest(Context context, NotificationManager nm, String message) {
		/* //* * * * * * * * * * * * * * * * * * * * * * * * * * * */
		/* Create content Intent
		/* //* * * * * * * * * * * * * * * * * * * * * * * * * * * */
		Intent i = new Intent(context, ActivityMain.class);
		// Elapsed time makes the data unique per call so each test gets its own pending intent.
		i.setData(Uri.parse("com.obsabex.landrule.c2dm.test://" + SystemClock.elapsedRealtime())); 
		// Adding 4 keeps the random code from 4 up, clear of the low codes used elsewhere; nextInt
		// stays below MAX_VALUE so the sum never overflows.
		PendingIntent pi = PendingIntent.getActivity(context, new Random().nextInt(Integer.MAX_VALUE) + 4, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		// Timestamp tag makes every test notification new rather than replacing a prior one.
		String sig = NOTIFICATION_TYPE_TEST_SIGNATURE + System.currentTimeMillis();
		generate(context, 
				nm, 
				pi, 
				message, 
				sig, 
				NOTIFICATION_TYPE_TEST,
				"sysnotifications_push_vibrate");
	}
	
	
	//---------- Helper methods ----------
	
	/**
	 * A simple method to generate a notification that on click navigates the user to
	 * a game room.
	 * @param nm NotificationManager to use
	 * @param gameKey The game room's key
	 * @param prompt The prompt for the notification (displayed to the user)
	 */
	private static void generateNotificationTargetGameRoom(Context context, NotificationManager nm, String gameKey, String prompt, String typeSignature, int typeId, String prefKeyBuzzThrottle) {
		/* //* * * * * * * * * * * * * * * * * * * * * * * * * * * */
		/* Create content Intent
		/* //* * * * * * * * * * * * * * * * * * * * * * * * * * * */
		
		Intent i = new Intent(context, ActivityMultiplayerGameRoom.class);
		i.putExtra("com.obsabex.landrule.ActivityMultiplayerGameRoom.INTENT_EXTRA_GAMEROOM_KEY", gameKey);
		// Request code -1 is shared with the chat notification, which opens the same activity; the
		// unique data set here keeps their pending intents apart.
		i.setData(Uri.parse("com.obsabex.landrule.c2dm.gameroom://" + SystemClock.elapsedRealtime()));
		PendingIntent pi = PendingIntent.getActivity(context, -1, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		generate(context, nm, pi, prompt, typeSignature, typeId, prefKeyBuzzThrottle);
	}
	
	/**
	 * Shared builder for every notification type; the test notification uses the general
	 * vibrate preference key.
	 */
	private static final void generate(Context context, NotificationManager nm, PendingIntent pi, String prompt, 
			String typeSignature, 
			int typeId,
			String prefKeyBuzzThrottle) {
		
		// The title is fixed for every type; only the text varies.
		String notificationTitle = "Landrule";
		String notificationText = prompt;
		
		/* //* * * * * * * * * * * * * * * * * * * * * * * * * * * 
		 * Prepare notification (includes status bar icon and 
		 * initial ticker text). 
		 * //* * * * * * * * * * * * * * * * * * * * * * * * * * * 
		 */
		
		NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.fcm_notification_channel_id_default))
				.setSmallIcon(R.drawable.icon).setTicker(prompt).setWhen(System.currentTimeMillis());

		// populate info that is visible upon pull-down
		notification.setContentTitle(notificationTitle).setContentText(notificationText).setContentIntent(pi);

		// dismiss when clicked
		notification.setAutoCancel(true);
		
		/* //* * * * * * * * * * * * * * * * * * * * * * * * * * * */
		/* Maybe setup sound and vibrate
		/* //* * * * * * * * * * * * * * * * * * * * * * * * * * * */
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A missing preference reads as false, so sound and vibration stay off until the user
		// enables them.
		boolean vibrate = prefs.getBoolean(prefKeyBuzzThrottle, false);
		
		// maybe vibrate
		if (vibrate == true) {
			// The pattern is off/on pairs in milliseconds: start at once, buzz 100, pause 200,
			// buzz 300.
			notification.setVibrate(new long[] { 0, 100, 200, 300 });
			// The sound plays right away when the notification is built, not through the
			// notification itself, and only when vibration is enabled.
			playNotificationSoundIfRequested(context, prefs);
		} else {
			// An all-zero pattern gives no buzz.
			notification.setVibrate(new long[] { 0, 0, 0, 0 });
		}
		
		// Notifying with the same tag and id replaces any existing notification.
		nm.notify(typeSignature, typeId, notification.build());
	}
	
	/**
	 * Plays the notification sound (if it is enabled)
	 * @param context
	 * @param prefs
	 */
	private static final void playNotificationSoundIfRequested(Context context, SharedPreferences prefs) {
		final String uriString = prefs.getString("sysnotifications_push_ringtone", null);
		// A missing or empty ringtone preference means silence.
		if (TextUtils.isEmpty(uriString) == false) {
			Uri uri = Uri.parse(uriString);
			if (uri != null) {
				Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
				if (ringtone != null) {
					// Play on the notification stream so the notification volume setting applies.
					ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
					ringtone.play();
				}
			}
		} 
	}

}
