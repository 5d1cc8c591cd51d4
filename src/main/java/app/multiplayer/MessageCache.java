/*
 * Caches up to 30 chat messages of one game in <gameKey>.json in the conversations directory.
 * addAll merges new messages, skipping timestamp duplicates. It then sorts by ChatMessage's
 * natural order, takes the first message's timestamp as lastUpdated and trims the tail to 30. load
 * replaces the list from the file, and save writes at most 30 messages back with the key and
 * lastUpdated.
 */
package app.multiplayer;

import android.text.TextUtils;

import com.obsabex.landrulemodel.types.ChatMessage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.core.StorageDirs;
import app.map.AppUtils;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class MessageCache {
	private String gameKey;
	private List messages;
	private long lastUpdated;

	public MessageCache(String k) {
		gameKey = k;
		messages = new ArrayList();
		lastUpdated = 0;
	}

	/**
	 * Wraps a single message in a list so it goes through the same dedupe, sort and trim as a
	 * batch.
	 */
	public void add(ChatMessage m) {
		ArrayList ms = new ArrayList();
		ms.add(m);
		addAll(ms);
	}

	public void addAll(List ms) {
		Iterator newIterator = ms.iterator();

		while(newIterator.hasNext()) {
			ChatMessage m = (ChatMessage)newIterator.next();
			// A message counts as new unless a cached message has the same timestamp. This
			// includes messages added earlier in the same batch, so two new messages with equal
			// timestamps keep only the first.
			boolean s = true;

			// a message whose timestamp is already cached is skipped
			for(Iterator cachedIterator = messages.iterator(); cachedIterator.hasNext(); ) {
				ChatMessage x = (ChatMessage)cachedIterator.next();
				if(m.getTimestamp() == x.getTimestamp()) {
					s = false;
					break;
				}
			}

			if(s) {
				messages.add(m);
			}
		}

		// lastUpdated comes from index 0 after sorting, so it depends on ChatMessage's compareTo
		// order. If the list is empty, lastUpdated keeps its previous value.
		Collections.sort(messages);
		if(messages.size() > 0) {
			lastUpdated = ((ChatMessage)messages.get(0)).getTimestamp();
		}

		// Removes from the end until 30 remain. For example, with 33 messages, indices 32, 31 and
		// 30 are removed and the method returns.
		if(messages.size() > 30) {
			for(int i = messages.size() - 1; i > -1; --i) {
				messages.remove(i);
				if (messages.size() == 30) {
					return;
				}
			}
		}
	}

	public List getMessages() {
		return messages;
	}

	public File getFile() {
		return new File(getDirectory().getAbsolutePath(), gameKey + ".json");
	}

	public File getDirectory() {
		return StorageDirs.getInstance().getConversationsDir();
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * The list is always cleared, but lastUpdated is only overwritten when the file exists and is
	 * not empty. Otherwise it keeps its old value.
	 */
	public void load() throws IOException, JsonException {
		messages.clear();
		File f = getFile();
		if(f.exists()) {
			String fileContent = AppUtils.readFile(f.getAbsolutePath());
			if(TextUtils.isEmpty(fileContent)) {
				return;
			}

			JsonObject jObj = new JsonObject(fileContent);
			lastUpdated = jObj.getLong("timestamp-last-updated");
			JsonArray jArray = jObj.getJsonArray("messages");

			for(int i = 0; i < jArray.length(); ++i) {
				ChatMessage cMess = new ChatMessage(jArray.getJsonObject(i));
				messages.add(cMess);
			}
		}

	}

	public void delete() {
		File f = getFile();
		if(f.exists()) {
			f.delete();
		}

	}

	public void save() throws IOException, JsonException {
		JsonArray jArray = new JsonArray();
		Iterator messageIterator = messages.iterator();

		while(messageIterator.hasNext()) {
			ChatMessage elem = (ChatMessage)messageIterator.next();
			jArray.put(elem.toJson());
			// Stops once 30 messages are written, the same cap that addAll keeps.
			if(jArray.length() == 30) {
				break;
			}
		}

		JsonObject jObj = new JsonObject();
		jObj.put("key-game", gameKey);
		jObj.put("timestamp-last-updated", lastUpdated);
		jObj.put("messages", jArray);
		AppUtils.writeFile(getFile(), jObj.toString());
	}
}
