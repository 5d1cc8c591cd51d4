/*
 * Receives GCM intents on the IntentService worker thread and passes only regular messages on to
 * dispatchMessage. That method routes each message by its "type" extra to a handler, and each
 * handler checks its required extras before posting through NotificationPoster. Invitations are
 * also stored, and their notification depends on a preference and on ContactFilter. Private
 * messages are saved to ChatMessageStore only when they are addressed to the session user and come
 * from a registered contact.
 */
package com.obsabex.landrule;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.obsabex.landrule.d.ContactFilter;
import com.obsabex.landrule.d.InvitationManager;
import com.obsabex.landrule.f.UserSession;
import com.obsabex.landrule.g.ChatMessageStore;
import com.obsabex.landrule.g.ContactRegistry;
import com.obsabex.landrule.m.Logger;
import com.obsabex.landrule.sysnotifications.GcmBroadcastReceiver;
import com.obsabex.landrule.sysnotifications.NotificationPoster;
import com.obsabex.landrulemodel.types.ChatMessage;

/**
 * Handles incoming GCM messages and posts the matching notifications.
 */
public class GCMIntentService extends IntentService {

	public GCMIntentService() {
		super("GCMIntentService");
	}

	/**
	 * Missing or unrecognised "type" values fall through with no effect. The NotificationManager
	 * is looked up once here and shared by whichever handler runs.
	 */
	private static void dispatchMessage(Context cx, Intent intent) {

		Bundle extras = intent.getExtras();
		if (extras != null) {
			final NotificationManager nm = (NotificationManager) cx.getSystemService(Context.NOTIFICATION_SERVICE);

			String type = extras.getString("type");
			if(type != null) {
				if (type.equals("t")) {
					showMessageNotification(cx, extras, nm);
				} else if (type.equals("hgrf")) {
					showGroupNotification(cx, extras, nm);
				} else if (type.equals("invitation")) {
					handleInvitation(cx, extras, nm);
				} else if (type.equals("chat")) {
					handleChat(cx, extras, nm);
				} else if (type.equals("pmsg")) {
					handlePrivateMessage(cx, extras, nm);
				} else if (type.equals("test")) {
					showTestNotification(cx, extras, nm);
				}
			}
		} 
	}
	
	/**
	 * All four extras must be non-empty, yet only the group key, sender name and message are
	 * passed to the poster.
	 */
	private static final void showMessageNotification(Context cx, Bundle extras, NotificationManager nm) {
		String message = extras.getString("m");
		String groupKey = extras.getString("gk");
		String groupName = extras.getString("un");
		String senderName = extras.getString("mn");
		if(!TextUtils.isEmpty(message) && !TextUtils.isEmpty(groupKey) && !TextUtils.isEmpty(groupName) && !TextUtils.isEmpty(senderName)) {
			NotificationPoster.showMessage(cx, nm, groupKey, senderName, message);
		}
	}
	
	/**
	 * Same required set as the message case, except the sender name comes from "gn" and only the
	 * group key and message are posted.
	 */
	private static final void showGroupNotification(Context cx, Bundle extras, NotificationManager nm) {
		String message = extras.getString("m");
		String groupKey = extras.getString("gk");
		String groupName = extras.getString("un");
		String senderName = extras.getString("gn");
		if(!TextUtils.isEmpty(message) && !TextUtils.isEmpty(groupKey) && !TextUtils.isEmpty(groupName) && !TextUtils.isEmpty(senderName)) {
			NotificationPoster.showGroupMessage(cx, nm, groupKey, message);
		}
	}
	
	private static final void handleInvitation(Context cx, Bundle extras, NotificationManager nm) {
		String username = extras.getString("m");
		String groupKey = extras.getString("gk");
		String groupName = extras.getString("un");
		if(!TextUtils.isEmpty(username) && !TextUtils.isEmpty(groupKey) && !TextUtils.isEmpty(groupName)) {
			// Any exception from storing, preference lookup or filtering is swallowed, so the
			// message is dropped without being logged.
			try {
				InvitationManager invitationManager = new InvitationManager();
				invitationManager.open();
				invitationManager.store(groupKey, username, groupName);
				invitationManager.close();
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(cx);
				
				// Defaults to false, so no invitation notification appears until this preference
				// has been set to true.
				boolean shouldShowInfoOnGCM = preferences.getBoolean("sysnotifications_show_notification_invitation", false);
				
				if(shouldShowInfoOnGCM) {
					// Runs after the invitation was stored; a notification follows only if
					// isInvited reports false and the filter allows the group name.
					if(!invitationManager.isInvited(groupKey)) {
						ContactFilter f = new ContactFilter();
						f.load();
						if(f.allows(groupName)) {
							NotificationPoster.showInvitation(cx, nm, groupKey, username);
						}
					}
				}
				
			} catch(Exception e) {}
		} 
	}
	
	/**
	 * The "chat" type is recognised but deliberately does nothing.
	 */
	private static final void handleChat(Context cx, Bundle extras, NotificationManager nm) {
	}
	
	private static final void handlePrivateMessage(Context cx, Bundle extras, NotificationManager nm) {
		String me = extras.getString("un");
		String from = extras.getString("unFrom");
		String message = extras.getString("m");
		String timestamp = extras.getString("time");
		if(!TextUtils.isEmpty(me) && !TextUtils.isEmpty(from) && !TextUtils.isEmpty(message)) {
			// Both checks must pass before anything is shown or saved.
			if (me.equals(UserSession.getInstance().getUsername())) {
				if (ContactRegistry.getInstance().contains(from)) {
					NotificationPoster.showPrivateMessage(cx, nm, from, message);
					// The notification gets the raw text, while the stored copy drops the "sender:
					// " prefix and every double quote, e.g. from "ann" with m "ann: \"hi\"" is
					// saved as hi.
					String realMessage = message.replace(from + ": ", "");
					realMessage = realMessage.replace("\"", "");
					
					ChatMessage cm = new ChatMessage();
					cm.setUsername(from);
					cm.setUsernameTo(me);
					// A missing or non-numeric "time" throws NumberFormatException after the
					// notification was posted; onHandleIntent catches and logs it, so nothing is
					// saved.
					cm.setTimestamp(Long.parseLong(timestamp));
					cm.setMessage(realMessage);
					ChatMessageStore.getInstance().save(cm);
				}
			}
		}
	
		
	}
	
	/**
	 * The message is not validated and may be null.
	 */
	private static final void showTestNotification(Context cx, Bundle extras, NotificationManager nm) {
		String message = extras.getString("m");
		NotificationPoster.showTestMessage(cx, nm, message);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	       Bundle extras = intent.getExtras();
	        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	        String messageType = gcm.getMessageType(intent);

	        // Extras are assumed non-null here.
	        if (!extras.isEmpty()) {
	            // Only regular messages are dispatched; send errors and deletions are ignored.
	            if (GoogleCloudMessaging.
	                    MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	            } else if (GoogleCloudMessaging.
	                    MESSAGE_TYPE_DELETED.equals(messageType)) {
	            } else if (GoogleCloudMessaging.
	                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					try {
						dispatchMessage(GCMIntentService.this, intent);
					} catch (Exception e) {
						Logger.error("GCMIntentService", "Error handling gcm message.", e);
					}
	            }
	        }
	        
	        // Reached after every branch that gets past the extras check, so the wakeful start
	        // made by the receiver is released.
	        GcmBroadcastReceiver.finishWakefulIntent(intent);

	}
	 
}
