/*
 * Reads and writes version-check data in the "version" shared preferences. saveVersion commits the
 * check time, the notification version as JSON, and several values passed through
 * StringScrambler.unscramble. hasSignValue and hasEpsValue pass their stored value through
 * StringScrambler.scramble and test for a "true___" prefix. getVersionCode parses the stored
 * version JSON.
 */
package app.multiplayer;

import android.content.Context;
import android.content.SharedPreferences;

import com.obsabex.landrulemodel.types.ClientStartup;
import com.obsabex.landrulemodel.types.NotificationVersion;

import app.map.Logger;
import app.map.StringScrambler;
import json.JsonException;
import json.JsonObject;

public abstract class VersionStore {
	/**
	 * Returns 0 when no version has been saved yet.
	 */
	public static final long getLastCheckTime(Context context) {
		SharedPreferences pref = context.getSharedPreferences("version", Context.MODE_PRIVATE);
		return pref.getLong("last-check-time-app-marketplace-version-", 0L);
	}

	/**
	 * Pairs with saveVersion, which stores the billing-logs flag text followed by "___" and the
	 * time. Any exception while decoding gives false.
	 */
	public static final boolean hasEpsValue(Context context) {
		SharedPreferences pref = context.getSharedPreferences("version", Context.MODE_PRIVATE);

		try {
			String decoded = StringScrambler.scramble(pref.getString("eps-value", ""));
			return decoded.startsWith("true___");
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Same check as hasEpsValue, for the value saveVersion builds from getShowLounge().
	 */
	public static final boolean hasSignValue(Context context) {
		SharedPreferences pref = context.getSharedPreferences("version", Context.MODE_PRIVATE);

		try {
			String decoded = StringScrambler.scramble(pref.getString("sign-value", ""));
			return decoded.startsWith("true___");
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Returns -100 when no version is stored or reading it throws; the exception is logged.
	 */
	public static final int getVersionCode(Context context) {
		try {
			NotificationVersion version = readNotificationVersion(context);
			if(version != null) {
				return version.getVersionCode();
			}
		} catch (Exception ex) {
			Logger.error("FileVersion", "Error opening version file.", ex);
		}

		return -100;
	}

	/**
	 * An absent or empty string gives null instead of being parsed.
	 */
	private static final NotificationVersion readNotificationVersion(Context context) throws JsonException {
		SharedPreferences pref = context.getSharedPreferences("version", Context.MODE_PRIVATE);
		String content = pref.getString("app-marketplace-version", "");
		if(content.length() > 0) {
			JsonObject jObj = new JsonObject(content);
			return new NotificationVersion(jObj);
		} else {
			return null;
		}
	}

	/**
	 * All values go through one editor and are committed together. If building any of them throws,
	 * for example on a null part of client, the error is logged and nothing is committed.
	 */
	public static final void saveVersion(Context context, ClientStartup client) {
		try {
			SharedPreferences pref = context.getSharedPreferences("version", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("last-check-time-app-marketplace-version-", System.currentTimeMillis());
			editor.putString("app-marketplace-version", client.getNotificationVersion().toJson().toString());
			editor.putString("image", StringScrambler.unscramble(client.getAdFiltering().toJson().toString()));
			editor.putString("sub-system", StringScrambler.unscramble(System.currentTimeMillis() +"ofFlPLK39f9fnlkfnNFNIEW"));
			editor.putString("sign-value", StringScrambler.unscramble(client.getShowLounge() + "___" + System.currentTimeMillis()));
			editor.putString("eps-value", StringScrambler.unscramble(client.getShowBillingLogs() + "___" + System.currentTimeMillis()));
			editor.commit();
		} catch (Exception ex) {
			Logger.error("FileVersion", "Error saving version file.", ex);
		}

	}
}
