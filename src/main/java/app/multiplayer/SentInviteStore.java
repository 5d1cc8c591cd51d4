/*
 * Records invites this device sent, each with target username and time, to throttle further
 * invites. sendInvites prepends one record per username, drops records older than an hour and
 * saves. filterRateLimited reads the records to refuse a whole batch once more than twenty were
 * sent in the last hour, and to drop users invited three times in the last five minutes. The
 * records are kept in an encrypted JSON file in app-private storage, and load and save use the
 * same key from getKeyBytes.
 */
package app.multiplayer;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.obsabex.landrule.R;
import com.obsabex.landrulemodel.types.User;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.map.AesCrypto;
import app.map.BorderDrawable;
import app.map.CryptoUtil;
import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class SentInviteStore {
	public static class SentInvite {
		private long timestamp;
		private String targetUsername;

		public SentInvite(JsonObject obj) throws JsonException {
			// getString and getLong throw when a field is missing, so one bad record aborts load
			// with a JsonException.
			targetUsername = obj.getString("usernameTarget");
			timestamp = obj.getLong("timestamp");
		}

		public SentInvite(String username, long timestamp) {
			this.targetUsername = username;
			this.timestamp = timestamp;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public String getTargetUsername() {
			return targetUsername;
		}

		public JsonObject toJson() throws JsonException {
			JsonObject out = new JsonObject();
			out.put("usernameTarget", targetUsername);
			out.put("timestamp", timestamp);
			return out;
		}
	}

	private List sentInvites;

	public SentInviteStore() {
		sentInvites = new ArrayList();
	}

	public void sendInvites(Context context, List usernames)
			throws IOException, NoSuchAlgorithmException, JsonException {
		long now = System.currentTimeMillis();

		// record an invite to each user
		Iterator usernameIterator = usernames.iterator();
		while (usernameIterator.hasNext()) {
			String username = (String) usernameIterator.next();
			// Each record is inserted at index 0, so the list stays newest first and every record
			// in one batch shares the same timestamp.
			sentInvites.add(0, new SentInvite(username, now));
		}

		// remove sent invites older than an hour
		for (int i = sentInvites.size() - 1; i > -1; i--) {
			long elapsed = now
					- ((SentInvite) sentInvites.get(i)).getTimestamp();
			if (elapsed > 1000 * 60 * 60) {
				sentInvites.remove(i);
			}
		}

		save(context);
	}

	/**
	 * Returns the users that may be invited now, without recording anything. The hourly check uses
	 * > 20, so 20 records in the last hour still pass and 21 throw with a localized message.
	 * Elements of the argument are read as User objects here.
	 */
	public List filterRateLimited(Context context, List usernames) throws Exception {
		List list = new ArrayList();
		 long now = System.currentTimeMillis();
		 int numInvitesInLastHour = 0;
		
		// rate limit invites per hour
		for(SentInvite sentInvite: (List<SentInvite>) sentInvites){
			// only allow 20 invites per hour
			long elapsedSentAgo = now - sentInvite.getTimestamp();
			if(elapsedSentAgo < 1000*60*60){
				numInvitesInLastHour++;
			}
		}
		if(numInvitesInLastHour > 20){
			throw new Exception(context.getString(R.string.activity_multiplayer_invites_hourly_rate_exceeded));
		}
		
		// For each user, counts records to that username from the last 300,000 ms; a user with two
		// such records is kept and one with three is dropped.
		for(User user: (List<User>) usernames){
			// check previously sent invites
			int numInvitesToUser = 0;
			for (SentInvite sentInvite : (List<SentInvite>) sentInvites) {
				 long elapsedSentAgo = now - sentInvite.getTimestamp();
				 if (elapsedSentAgo < 1000 * 60 * 5 &&
				 sentInvite.getTargetUsername().equals(user.getUsername())) {
					 numInvitesToUser++;
				 }
			}
			if(numInvitesToUser < 3){
				list.add(user);
			}
		}
		
		return list;
	}

	private final String getCipherKey() {
		int[] key = new int[] { 80, 76, 65, 67, 69, 72, 79, 76, 68, 69,
				82, 95, 75, 69, 89, 95 };

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < key.length; i++) {
			builder.append((char) key[i]);
		}
		return builder.toString();
	}

	/**
	 * Key material is the BorderDrawable bytes and Build.MODEL combined by CryptoUtil.sha256, so
	 * the key depends on the device model.
	 */
	private final byte[] getKeyBytes() throws NoSuchAlgorithmException {
		byte[] keyBytes1 = new BorderDrawable().getCombinedSegments();
		byte[] keyBytes2 = Build.MODEL.getBytes();
		byte[] keyBytes = CryptoUtil.sha256(keyBytes1, keyBytes2);
		return keyBytes;
	}

	public void load(Context context) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException, JsonException {
		sentInvites.clear();

		String contents = null;
		try {
			// Reads the app-private file line by line and joins the lines without separators. A
			// missing file returns quietly with the list left empty.
			FileInputStream inputStream = context.openFileInput("c7achek3.json");
            BufferedReader r = new BufferedReader(new InputStreamReader(
                    inputStream));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line);
            }
            inputStream.close();
		    contents = total.toString();
		} catch (FileNotFoundException e) {
			return;
		}

		// Empty content leaves the list empty; a decryption or parse failure throws after the list
		// has already been cleared.
		if(!TextUtils.isEmpty(contents)){
			// Decrypted with the same key that save encrypts with.
			String json = CryptoUtil.decryptString(getKeyBytes(), contents);

			JsonObject obj = new JsonObject(json);
			JsonArray arrSentInvites = obj.optJsonArray("sent");
			if (arrSentInvites != null) {
				for (int i = 0; i < arrSentInvites.length(); i++) {
					sentInvites.add(new SentInvite(arrSentInvites.getJsonObject(i)));
				}
			}
		}
	}

	public void save(Context context) throws IOException,
			NoSuchAlgorithmException, JsonException {
		JsonArray arrSentInvites = new JsonArray();
		for (SentInvite sentInvite : (List<SentInvite>) sentInvites) {
			arrSentInvites.put(sentInvite.toJson());
		}
		JsonObject saveObj = new JsonObject();
		saveObj.put("sent", arrSentInvites);

		String json = saveObj.toString();
		byte[] keyBytes = getKeyBytes();
		String encrypted = CryptoUtil.encryptString(keyBytes, json);

		// MODE_PRIVATE replaces any earlier contents, so each save rewrites the full set of
		// records.
		FileOutputStream stream = context.openFileOutput("c7achek3.json", Context.MODE_PRIVATE);
		stream.write(encrypted.getBytes());
		stream.close();
	}
}
