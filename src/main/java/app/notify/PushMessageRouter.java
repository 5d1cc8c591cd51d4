/*
 * Routes incoming push payloads, given as a map of string fields, to a handler chosen by the
 * "type" field. Handlers read short keys such as "m" (message text), "gk" (game key) and "un"
 * (username). Most of them require the keys they use to be non-empty before they post through
 * GameNotifications or store data. A null or empty map, a missing type or an unknown type is
 * ignored, and a payload that fails a handler's checks posts nothing.
 */
package app.notify;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.core.ChatManager;
import app.core.UserRepository;
import app.multiplayer.FriendList;
import app.multiplayer.InviteStore;

import com.obsabex.landrulemodel.types.ChatMessage;

import java.util.Map;

import account.Session;

public abstract class PushMessageRouter {

    private static final void handleChatNotification(Context ctx, Map messageData,
            NotificationManager manager) {
    }

    /**
     * An invitation is notified only when the invitation preference is on (it defaults to off),
     * the game had no stored invite before, and the sender is on the friend list.
     */
    private static final void handleInvitation(Context ctx, Map messageData,
            NotificationManager manager) {
        String message = (String) messageData.get("m");
        String gkey = (String) messageData.get("gk");
        String username = (String) messageData.get("un");
        // This if has no braces and guards the whole try below, so a payload missing m, gk or un
        // touches neither the store nor the notification.
        if (!TextUtils.isEmpty(message) && !TextUtils.isEmpty(gkey) && !TextUtils.isEmpty(username))
            try {
                // Any failure while loading, saving or checking friends lands in the empty catch.
                // The invite and its notification are then dropped without notice.
                InviteStore store = new InviteStore();
                store.load();
                boolean isNewInvite = !store.hasInviteForGame(gkey);
                // The invite is stored even when no notification follows, so the invite list stays
                // complete whatever the preference says.
                store.addInvite(gkey, message, username);
                store.save();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
                // after we store the invitation, we notify the user about it, but only notify if has friended user
                boolean shouldNotify = pref.getBoolean("sysnotifications_show_notification_invitation", false);
                // Whether the game already had an invite is read before this one is saved.
                if(shouldNotify && isNewInvite)
                {
                	// The friend list is loaded only once the other conditions already hold.
                	FriendList fl = new FriendList();
                	fl.load();
                	if(fl.isFriend(username))
                	{
                		GameNotifications.postInvitationNotification(ctx, manager, gkey, message);
                	}
                }
            } catch (Exception e) {
            }
    }

    private static final void handleChatMessage(Context ctx, Map messageData,
            NotificationManager manager) {
        // A private message is accepted only if it is addressed to the signed-in user and the
        // sender is known to the user repository.
        String un = (String) messageData.get("un");
        String unFrom = (String) messageData.get("unFrom");
        String message = (String) messageData.get("m");
        String time = (String) messageData.get("time");
        if (!TextUtils.isEmpty(un) && !TextUtils.isEmpty(unFrom) && !TextUtils.isEmpty(
                message) && un.equals(
                Session.getInstance().getUsername()) && UserRepository.getInstance().hasUser(unFrom)) {
            // The notification shows the raw text. Only the stored copy is cleaned below.
            GameNotifications.postPrivateChatNotification(ctx, manager, unFrom, message);
            // Strips the sender prefix and all double quotes. For example, with unFrom "bob", the
            // text 'bob: "hi"' becomes 'hi'.
            message = message.replace(unFrom + ": ", "").replace("\"", "");
            ChatMessage msg = new ChatMessage();
            msg.setUsername(unFrom);
            msg.setUsernameTo(un);
            msg.setTimestamp(Long.parseLong(time));
            msg.setMessage(message);
            // Saved with the sender as username and the recipient as usernameTo, using the
            // payload's time value as the timestamp.
            ChatManager.getInstance().saveMessage(msg);
        }
    }

    private static final void handleTest(Context ctx, Map messageData,
            NotificationManager manager) {
        // Unlike the other handlers, the test message is passed on without a check for emptiness.
        String message = (String) messageData.get("m");
        GameNotifications.postTestNotification(ctx, manager, message);
    }

    private static final void handleRoomHostFilled(Context ctx, Map messageData, NotificationManager manager) {
		String message = (String) messageData.get("m");
		String gkey = (String) messageData.get("gk");
		String username = (String) messageData.get("un");
		// The map name comes from "gn" here. All four values must be non-empty, even though only
		// the message and game key are passed on.
		String mapName = (String) messageData.get("gn");
		if (!TextUtils.isEmpty(message) 
				&& !TextUtils.isEmpty(gkey) 
				&& !TextUtils.isEmpty(username) 
				&& !TextUtils.isEmpty(mapName)) {
			GameNotifications.postRoomHostFilledNotification(ctx, manager, gkey, message);
		}
    }
    
    private static final void handleTurn(Context ctx, Map messageData, NotificationManager manager) {
    	String message = (String) messageData.get("m");
    	String gkey = (String) messageData.get("gk");
    	String username = (String) messageData.get("un");
    	// Here the map name comes from "mn", not "gn" as in the filled-room payload. It is passed
    	// on so the board can open on that map.
    	String mapName = (String) messageData.get("mn");
    	if (!TextUtils.isEmpty(message) 
    			&& !TextUtils.isEmpty(gkey) 
    			&& !TextUtils.isEmpty(username) 
    			&& !TextUtils.isEmpty(mapName)) {
    		GameNotifications.postTurnNotification(ctx, manager, gkey, mapName, message);
    	}
    }

    public static void onMessageReceived(Context ctx, Map messageData) {
        // Returns before looking up the system service, so a null or empty payload costs nothing.
        if (messageData == null || messageData.isEmpty()) return;
        // Dispatch here down into the notification code
        // Here messageData has the type. skip if none.
        NotificationManager manager = (NotificationManager) ctx.getSystemService(
                Context.NOTIFICATION_SERVICE);

        // The type is compared with equals, so a missing type falls through and nothing is posted.
        String type = (String) messageData.get("type");
        if (type != null) {
            if (type.equals("t")) {
                handleTurn(ctx, messageData, manager); 
            } else if (type.equals("hgrf")) {
            	handleRoomHostFilled(ctx, messageData, manager);
            } else if (type.equals("invitation")) {
                handleInvitation(ctx, messageData, manager);
            } else if (type.equals("chat")) {
                handleChatNotification(ctx, messageData, manager);
            } else if (type.equals("pmsg")) {
                handleChatMessage(ctx, messageData, manager);
            } else if (type.equals("test")) {
                handleTest(ctx, messageData, manager);
            }
        }
    }
}
