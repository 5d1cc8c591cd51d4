/*
 * Service that the Firebase messaging library calls back on. FcmManager owns the token, and
 * PushMessageRouter decides what a message does.
 */
package app.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.core.FcmManager;
import app.notify.PushMessageRouter;

/**
 * Receives push messaging: a new token is stored and sent to the game server, each message is
 * handed to PushMessageRouter.
 */
public class PushMessagingService extends FirebaseMessagingService {

	@Override
	public void onNewToken(String token) {
		// The token is stored before registerToken runs, which takes no token argument.
		FcmManager.getInstance().saveToken(token);
		FcmManager.getInstance().registerToken();
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		PushMessageRouter.onMessageReceived(this, message.getData());
	}
}
