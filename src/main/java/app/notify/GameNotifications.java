/*
 * Posts the app's system notifications for turns, filled game rooms, game invitations, private
 * chats and tests. Each public method fixes a tag and a numeric id and builds the Intent that
 * tapping should launch. It wraps that Intent in an immutable PendingIntent and then calls
 * postNotification, which applies the shared look (icons, title, color, default sound) and hands
 * the result to the NotificationManager. The manager keys notifications by tag plus id. Tags that
 * embed a game key or a username therefore keep one live notification per game or chat partner,
 * and a newer post replaces the older one.
 */
package app.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import app.core.UserRepository;
import app.multiplayer2.UserChatFragment;

import com.obsabex.landrule.ActivityGameBoardMultiPlayer;
import com.obsabex.landrule.ActivityMain;
import com.obsabex.landrule.ActivityMultiplayerGameRoom;
import com.obsabex.landrule.ActivityShell;
import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.User;

import compat.NotificationChannelFactory;
import compat.NotificationSetup;

import java.util.Random;

public abstract class GameNotifications {
    private static final void postNotification(Context ctx, NotificationManager manager,
            PendingIntent resultIntent, String message, String tag, int notificationId,
            String vibrateKey, int numberVibrateRepeats) {
        // Build the notification
        String notificationChannelId = ctx.getString(R.string.fcm_notification_channel_id_default);
        // The device's default notification sound is used for every kind of notification posted
        // here.
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel removes the notification once the user taps it. The same message text is
        // used for both the body and the ticker.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, notificationChannelId).setSmallIcon(R.drawable.ic_notification_icon).setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon))
                .setContentTitle("Landrule").setContentText(message).setAutoCancel(true).setTicker(message).setContentIntent(resultIntent).setColor(Color.rgb(161, 133, 37)).setSound(alarmSound);
        // Check if we are running on Android 8.0 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationSetup.prepare();
            // Create the notification channel
            NotificationChannel channel = NotificationChannelFactory.create(
                    notificationChannelId, ctx.getString(R.string.fcm_notification_channel_name_default),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Channels only exist on Android 8.0 and later, where a notification on an
            // unregistered channel is not shown. Registering the channel before every notify
            // covers the case where it was never created, and re-creating an existing id does not
            // create a duplicate.
            manager.createNotificationChannel(channel);
        }
        // The pair (tag, id) identifies the notification. Posting again with the same pair
        // replaces the earlier one instead of adding a second.
        manager.notify(tag, notificationId, builder.build());
    }

    /**
     * One invitation notification per game room, because the tag ends with the room key. Tapping
     * it opens that room through postGameRoomNotification.
     */
    public static void postInvitationNotification(Context ctx, NotificationManager manager, String gameRoomKey, String invitationMessage) {
        // Define some parameters
        String tag = "com.obsabex.landrule.NOTIFICATION_TYPE_GAME_INVITATION_SIGNATURE" + gameRoomKey;
        int notificationId = 2;
        String prefKeyNumberVibrateRepeats = "sysnotifications_push_vibrate_notification_invitation";
        int numberVibrateRepeats = 0;
        // Build the notification
        postGameRoomNotification(ctx, manager, gameRoomKey, invitationMessage, tag, notificationId, prefKeyNumberVibrateRepeats, numberVibrateRepeats);
    }

    /**
     * Uses id 1 and its own tag prefix, so it never replaces an invitation (id 2) or a turn
     * notification (id 0) for the same game.
     */
    public static void postRoomHostFilledNotification(Context ctx, NotificationManager manager, String gkey, String message) {
        String tag = "com.obsabex.landrule.notif.gameroomhostfilled." + gkey;
        int notificationId = 1;
        // default # of vibations from user preference
        String vibratePrefKey = "sysnotifications_push_vibrate";
        // The repeat count comes from the user's preference through getRepeatCount, which falls
        // back to 1.
        int numberVibrateRepeats = getRepeatCount(ctx);
        postGameRoomNotification(ctx, manager, gkey, message, tag, notificationId, vibratePrefKey, numberVibrateRepeats);
    }

    public static void postPrivateChatNotification(Context ctx, NotificationManager manager, String username, String message) {
        // Define some parameters
        String tag = "com.obsabex.landrule.NOTIFICATION_TYPE_PRIVATE_CHAT_SIGNATURE" + username;
        int notificationId = 4;
        String prefKeyNumberVibrateRepeats = "sysnotifications_push_vibrate_notification_chat";
        int numberVibrateRepeats = 0;

        // The User passed to the chat screen always has the username. Country and timestamp are
        // copied from the repository when the lookup works.
        User user = new User();
        user.setUsername(username);
        // If the repository has no such user or the lookup throws, the empty catch leaves country
        // and timestamp unset, and the notification is still posted.
        try {
            user.setCountry(UserRepository.getInstance().getUser(username).getCountry());
            user.setTimestamp(UserRepository.getInstance().getUser(username).getTimestamp());
        } catch (Exception e) {
        }
        Intent intent = ActivityShell.createIntent(ctx, UserChatFragment.class);
        UserChatFragment.putUserExtras(intent, user, false);
        // The request code comes from the tag, so with FLAG_CANCEL_CURRENT only a newer notification
        // with the same tag replaces the intent of an older one, extras included.
        PendingIntent resultIntent = PendingIntent.getActivity(ctx, tag.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        postNotification(ctx, manager, resultIntent, message, tag, notificationId, prefKeyNumberVibrateRepeats, numberVibrateRepeats);
    }

    /**
     * Opens the multiplayer game room for gkey. PendingIntent matching ignores extras, so the
     * request code taken from the tag's hash is what keeps the intents of different rooms apart.
     * FLAG_CANCEL_CURRENT then swaps in fresh extras when the same tag is posted again.
     */
    private static void postGameRoomNotification(Context ctx, NotificationManager manager, String gkey, String message, String tag, int notificationId, String vibratePrefKey, int numberVibrateRepeats) {
        // Build an intent to show ActivityMultiplayerGameRoom
        Intent intent = new Intent(ctx, ActivityMultiplayerGameRoom.class);
        intent.putExtra("com.obsabex.landrule.ActivityMultiplayerGameRoom.INTENT_EXTRA_GAMEROOM_KEY", gkey);
        PendingIntent resultIntent = PendingIntent.getActivity(ctx, tag.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        postNotification(ctx, manager, resultIntent, message, tag, notificationId, vibratePrefKey, numberVibrateRepeats);
    }

    /**
     * The tag includes the current time in milliseconds, so each test post is a new notification
     * rather than a replacement.
     */
    public static void postTestNotification(Context ctx, NotificationManager manager, String message) {
        // Define some parameters
        String tag = "com.obsabex.landrule.NOTIFICATION_TYPE_TEST_SIGNATURE" + System.currentTimeMillis();
        int notificationId = 5;
        // default # of vibations from user preference
        String prefKeyNumberVibrateRepeats = "sysnotifications_push_vibrate";
        int numberVibrateRepeats = getRepeatCount(ctx);
        // Let's just build a MainActivity intent
        Intent mainActivityIntent = new Intent(ctx, ActivityMain.class);
        // Generate a pending intent that will snap open MainActivity
        long srcId = SystemClock.elapsedRealtime();
        String scheme = "com.obsabex.landrule.c2dm.test";
        String action = scheme + "://";
        Uri data = Uri.parse(action + srcId);
        mainActivityIntent.setData(data);
        PendingIntent resultIntent = PendingIntent.getActivity(ctx, new Random().nextInt(Integer.MAX_VALUE) + 5, mainActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        postNotification(ctx, manager, resultIntent, message, tag, notificationId, prefKeyNumberVibrateRepeats, numberVibrateRepeats);
    }

    /**
     * One turn notification per game, since the tag ends with gkey. Tapping it opens the
     * multiplayer board with the game key and map name as extras.
     */
    public static void postTurnNotification(Context ctx, NotificationManager manager, String gkey, String mapName, String message) {
        // Define some parameters
        String tag = "com.obsabex.landrule.notif.usersturn." + gkey;
        int notificationId = 0;
        // default # of vibations from user preference
        String vibratePrefKey = "sysnotifications_push_vibrate";
        int numberVibrateRepeats = getRepeatCount(ctx);
        // Build an intent to show ActivityGameBoardMultiPlayer, then notify
        Intent intent = new Intent(ctx, ActivityGameBoardMultiPlayer.class);
        intent.putExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_KEY", gkey);
        intent.putExtra("com.obsabex.landrule.ActivityGameBoardINTENT_EXTRA_GAME_MAP_NAME", mapName);
        String scheme = "com.obsabex.landrule.c2dm.turn";
        Uri data = Uri.parse(scheme + "://" + SystemClock.elapsedRealtime());
        intent.setData(data);
        // Every turn notification uses request code 0. The time-based data URI set just above is
        // what stops FLAG_CANCEL_CURRENT from cancelling another game's still-visible
        // PendingIntent.
        PendingIntent resultIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        postNotification(ctx, manager, resultIntent, message, tag, notificationId, vibratePrefKey, numberVibrateRepeats);
    }

    /**
     * Reads the repeat count, which is stored as a string preference. For example, "3" gives 3,
     * while a missing value (parseInt(null)) or a non-numeric one such as "abc" throws and gives
     * 1.
     */
    private static final int getRepeatCount(Context ctx) {
        int repeatCount;
        String numRepeats = PreferenceManager.getDefaultSharedPreferences(ctx).getString("sysnotifications_push_num_repeats", null);
        try {
            repeatCount = Integer.parseInt(numRepeats);
        } catch (Exception e) {
            repeatCount = 1;
        }
        return repeatCount;
    }
}
