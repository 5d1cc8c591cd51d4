package app.core;

import android.content.Context;
import android.content.Intent;

import com.obsabex.landrulemodel.types.ChatMessage;

import java.util.List;

import account.Session;
import json.JsonObject;
import app.map.Logger;
import app.multiplayer.ChatHistory;
import app.multiplayer.GameDataFile;
import app.multiplayer.MessageCache;

/**
 * Manages persistence of all chat messages and an index that maps messages to a user.
 */
public class ChatManager {

	private static final String TAG = "i";
	public static final String NEW_CHAT_ACTION = "com.obsabex.landrule." + ChatManager.class.getSimpleName()
		+ ".BROADCAST_NEW_CHAT";

	private static ChatManager instance;

	private Context context;
	private ChatHistory chatIndex;   // Stores mappings in username:chat manner.
	private GameDataFile currentConversation;

	private ChatManager(Context context) {
		this.context = context;
	}

	public static ChatManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Call init before use.");
		}

		return instance;
	}

	/**
	 * Parse a message object sent by broadcast from this module.
	 * @param intent Intent object, not modified.
	 * @return The message, or null if an error occurred.
	 */
	public static ChatMessage parseMessage(Intent intent) {

		ChatMessage message = null;
		try {
			// Reads the "chat" extra written by saveMessage; a missing or malformed extra yields
			// null.
			JsonObject json = new JsonObject(intent.getStringExtra("chat"));
			message = new ChatMessage(json);
		} catch (Exception eat) {}

		return message;
	}

	public static void init(Context context) {
		instance = new ChatManager(context);
	}

	private synchronized void ensureIndexLoaded() {

		if (chatIndex == null) {

			try {
				chatIndex = new ChatHistory();
				// On a load failure the index is kept with whatever state it holds, so saveMessage
				// can still use it.
				chatIndex.load();
			} catch (Exception ex) {
				Logger.error(TAG, "Error loading.", ex);
			}
		}
	}

	/**
	 * Load the messages from a conversation into the given object.
	 * @param conversationName Unique tag for a conversation, the friend's username.
	 * @param messages On return, all persisted messages at the time of call.
	 */
	public synchronized void loadMessages(String conversationName, List<ChatMessage> messages) {

		messages.clear();
		// Serves the open conversation from memory so it matches the object that saveMessage
		// appends to.
		if (currentConversation != null && currentConversation.getFileName().equals(conversationName)) {

			messages.addAll(currentConversation.getMessages());

		} else {

			MessageCache cache = new GameDataFile(conversationName);
			try {
				cache.load();
				messages.addAll(cache.getMessages());
			} catch (Exception ex) {
				Logger.error(TAG, "Error loading chat messages.", ex);
			}
		}
	}

	/**
	 * Save the message, update the index for its conversation partner and broadcast it.
	 * @param message The data.
	 */
	public synchronized void saveMessage(ChatMessage message) {

		ensureIndexLoaded();

		String conversationTag;
		// A message sent by this user is filed under the recipient; any other message is filed
		// under its sender.
		if (message.getUsername().equals(Session.getInstance().getUsername())) {
			conversationTag = message.getUsernameTo();
		} else {
			conversationTag = message.getUsername();
		}

		chatIndex.putMessage(conversationTag, message);
		try {
			chatIndex.save();
		} catch (Exception ex) {
			Logger.error(TAG, "Error saving index.", ex);
		}

		try {
			// Writing through the open conversation keeps its in-memory list in step with the
			// file.
			if (currentConversation != null && currentConversation.getFileName().equals(conversationTag)) {

				currentConversation.add(message);
				currentConversation.save();

			} else {

				MessageCache cache = new GameDataFile(conversationTag);
				cache.load();
				cache.add(message);
				cache.save();
			}
		} catch (Exception ex) {
			Logger.error(TAG, "Error saving file.", ex);
		}

		// Finally, notify the rest of the app:

		Intent broadcast = new Intent(NEW_CHAT_ACTION);
		try {
			broadcast.putExtra("chat", message.toJson().toString());
			context.sendBroadcast(broadcast);
		} catch (Exception ex) {
			Logger.error(TAG, "Error broadcasting.", ex);
		}
	}

	/**
	 * Forget the open conversation.  It can be called again without error.
	 */
	public synchronized void closeConversation() {
		currentConversation = null;
	}

	/**
	 * Open the conversation with the given user and load its messages.
	 * @param username Conversation identifier.
	 */
	public synchronized void openConversation(String username) {

		// Replaces any open conversation; a failed load leaves it open with whatever it loaded.
		currentConversation = new GameDataFile(username);
		try {
			currentConversation.load();
		} catch (Exception eat) {}
	}
}
