/*
 * Keeps chat messages in a map keyed by a string and stores them as a JSON array file in the
 * primary cache directory. load replaces the in-memory map with the file's contents, and save
 * rewrites the whole file from the map, so messages added with putMessage persist only once save
 * runs.
 */
package app.multiplayer;

import android.text.TextUtils;

import com.obsabex.landrulemodel.types.ChatMessage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.core.StorageDirs;
import app.map.AppUtils;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class ChatHistory {
	/**
	 * Raw map from key string to ChatMessage; a later put with the same key replaces the earlier
	 * message.
	 */
	private Map messages;

	public ChatHistory() {
		messages = new HashMap();
	}

	public void putMessage(String key, ChatMessage message) {
		messages.put(key, message);
	}

	protected File getChatFile() {
		String cacheDir = StorageDirs.getInstance().getPrimaryCacheDir()
				.getAbsolutePath();
		return new File(cacheDir, "i51bX28V");
	}

	public void load() throws IOException, JsonException {
		// Cleared first so a missing or empty file leaves an empty history rather than stale
		// entries.
		messages.clear();

		File file = getChatFile();
		if (file.exists()) {
			String fileData = AppUtils.readFile(file.getAbsolutePath());
			if (!TextUtils.isEmpty(fileData)) {
				JsonArray arr = new JsonArray(fileData);
				for (int i = 0; i < arr.length(); i++) {
					JsonObject obj = arr.getJsonObject(i);
					// Each array element holds the key under "u" and the message object under "m",
					// the same layout save writes.
					String key = obj.getString("u");
					ChatMessage message = new ChatMessage(obj.getJsonObject("m"));
					messages.put(key, message);
				}
			}
		}
	}

	public void save() throws IOException, JsonException {
		JsonArray arr = new JsonArray();
		Set entrySet = messages.entrySet();
		Iterator it = entrySet.iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			JsonObject messageObj = new JsonObject();
			messageObj.put("u", entry.getKey());
			ChatMessage message = (ChatMessage) entry.getValue();
			messageObj.put("m", message.toJson());

			arr.put(messageObj);
		}

		AppUtils.writeFile(getChatFile(), arr.toString());
	}
}
