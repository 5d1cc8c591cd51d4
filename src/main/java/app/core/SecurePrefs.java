package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import java.nio.charset.StandardCharsets;
import app.map.CryptoUtil;

/**
 * Wrappers around preferences that are stored encrypted.
 */
public abstract class SecurePrefs {

	private static Context appContext;
	/**
	 * Index 0 holds the key material and index 1 holds the token and subscription flag.
	 */
	private static final String[] prefNames = new String[] {"v8T4lsxf", "tRa5adax"};

	/**
	 * Encrypt a string and return it in a storable format.
	 * @param data Text, can be null.
	 * @return Empty if data is null or empty.
	 * @throws UnsupportedEncodingException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	private static final String encrypt(String data) throws UnsupportedEncodingException, InvalidKeyException,
		NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		String result = "";
		// Null or empty input is stored as an empty string and never encrypted, which getEncrypted
		// in turn reads back as empty.
		if (!TextUtils.isEmpty(data)) {

			String[] keyParts = loadKeyParts();
			// The key is the hash of both parts, so a change to any of the three stored values
			// makes older stored data undecryptable.
			byte[] sha256 = CryptoUtil.sha256(keyParts[0].getBytes(StandardCharsets.UTF_8), keyParts[1].getBytes(StandardCharsets.UTF_8));
			byte[] encrypted = CryptoUtil.encryptBytes(sha256, data.getBytes(StandardCharsets.UTF_8));
			// The flags must match those in getEncrypted, or decoding fails.
			encrypted = Base64.encode(encrypted, Base64.NO_WRAP | Base64.NO_PADDING);
			result = new String(encrypted, StandardCharsets.UTF_8);
		}

		return result;
	}

	/**
	 * Build the strings used to encrypt data.
	 * @return Two substrings that make the key.
	 */
	private static String[] loadKeyParts() {

		String[] parts = new String[2];
		SharedPreferences prefs = appContext.getSharedPreferences(prefNames[0], Context.MODE_PRIVATE);
		String key1 = prefs.getString("N4sepRab", "");
		String key2 = prefs.getString("KhecUwup", "");
		String key3 = prefs.getString("dAcrazE8", "");

		// Reverses the first value, drops the first half of the reversed text, then appends the
		// third; for "abcdef" with third "XY" the result is "cbaXY".
		StringBuilder builder1 = new StringBuilder(key1);
		builder1.reverse();
		builder1.delete(0, builder1.length() / 2);
		builder1.append(key3);

		StringBuilder builder2 = new StringBuilder(key2);
		builder2.reverse();

		parts[0] = builder1.toString();
		parts[1] = builder2.toString();
		return parts;
	}

	/**
	 * Reads false until a flag has been written.
	 */
	public static final boolean isSubscribed() {

		SharedPreferences prefs = appContext.getSharedPreferences(prefNames[1], Context.MODE_PRIVATE);
		boolean subscribed = prefs.getBoolean("Sub8ustu", false);
		return subscribed;
	}

	/**
	 * Keep a reference to the app context for use when saving and extracting private data.
	 * @param context Caller's context.
	 */
	public static void setContext(Context context) {
		// Must be called before any other method, since they all dereference this context.
		appContext = context;
	}

	/**
	 * Get the saved push notification token.
	 * @return The token, or empty if none is saved.
	 * @throws UnsupportedEncodingException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static final String getToken() throws UnsupportedEncodingException, InvalidKeyException,
		NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		return getEncrypted(prefNames[1], "eaPrAwaj");
	}

	/**
	 * Decrypt saved data and return it.
	 * @param prefName Preferences namespace.
	 * @param key Key for the value you want.
	 * @return Empty string if value was null or empty.
	 * @throws UnsupportedEncodingException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static String getEncrypted(String prefName, String key) throws UnsupportedEncodingException, InvalidKeyException,
		NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		SharedPreferences prefs = appContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		String value = prefs.getString(key, null);
		String result = "";
		if (!TextUtils.isEmpty(value)) {

			String[] keyParts = loadKeyParts();
			byte[] sha256 = CryptoUtil.sha256(keyParts[0].getBytes(StandardCharsets.UTF_8), keyParts[1].getBytes(StandardCharsets.UTF_8));
			// Wrong key material or a corrupted value surfaces here as a padding or block-size
			// exception.
			byte[] encrypted = CryptoUtil.decryptBytes(sha256, Base64.decode(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.NO_PADDING));
			result = new String(encrypted, StandardCharsets.UTF_8);
		}

		return result;
	}

	/**
	 * Save whether this device is subscribed on the server.
	 * @param subscribed The state.
	 */
	public static final void setSubscribed(boolean subscribed) {

		SharedPreferences prefs = appContext.getSharedPreferences(prefNames[1], Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so the flag is on disk before this returns.
		editor.putBoolean("Sub8ustu", subscribed).commit();
	}

	/**
	 * Save the token for this device/app combo.
	 * @param token The token.
	 * @param subscribed True if the token is subscribed on the server.
	 * @throws UnsupportedEncodingException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	public static final void saveToken(String token, boolean subscribed) throws UnsupportedEncodingException, InvalidKeyException,
		NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		SharedPreferences prefs = appContext.getSharedPreferences(prefNames[1], Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// apply writes in the background, so a getToken right after may still read the older value
		// from memory only if another process reads the file.
		editor.putString("eaPrAwaj", encrypt(token));
		editor.putBoolean("Sub8ustu", subscribed);
		editor.apply();
	}

	/**
	 * Ensure all three prefs are saved regardless of how many times the function is called.
	 * Makes no attempt to extract information or read or write encrypted preferences.
	 */
	public static final void ensureKeys() {

		boolean edited = false;
		SharedPreferences prefs = appContext.getSharedPreferences(prefNames[0], Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		String key = "";
		if (!prefs.contains("N4sepRab")) {

			// Only missing values are generated; existing ones are never overwritten, because
			// replacing any would break decryption of saved data.
			key = UUID.randomUUID().toString();
			editor.putString("N4sepRab", key);
			edited = true;
		}
		if (!prefs.contains("KhecUwup")) {

			key = UUID.randomUUID().toString();
			editor.putString("KhecUwup", key);
			edited = true;
		}
		if (!prefs.contains("dAcrazE8")) {

			key = UUID.randomUUID().toString();
			editor.putString("dAcrazE8", key);
			edited = true;
		}

		if (edited) {
			// Synchronous so that encrypt and decrypt, which read these values next, never see
			// them missing.
			editor.commit();   // All three keys should be available before using them.
		}
	}
}
