/*
 * Decrypts a hex-encoded AES ciphertext using a key derived from a text seed, and returns the
 * plaintext as a string. decrypt turns the seed into bytes and passes them to deriveKey, which
 * builds a 128-bit key. It converts the hex input to bytes with hexToBytes and hands both to
 * aesDecrypt. No state is kept, so every call derives the key again.
 */
package app.map;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesCrypto {
	public static String decrypt(String base64Key, String hexCrypted) throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// The seed's raw string bytes are used as given, without Base64 decoding, so the same
		// string must be passed on every call to get the same key.
		byte[] derivedKey = deriveKey(base64Key.getBytes());
		byte[] unCrypted = aesDecrypt(derivedKey, hexToBytes(hexCrypted));
		// The plaintext bytes are decoded with the platform default charset.
		return new String(unCrypted);
	}
	
	/**
	 * @param raw Raw key
	 * @param crypted encrypted data
	 * @return decrypted data
	*/
	private static byte[] aesDecrypt(byte[] raw, byte[] crypted) throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		// The bare "AES" transformation leaves mode and padding to the provider's defaults. A
		// wrong key or damaged input usually shows up as BadPaddingException from doFinal.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] decrypted = cipher.doFinal(crypted); // aes
		return decrypted;
	}
		
	/** Create key from seed */
	private static byte[] deriveKey(byte[] bytes) throws NoSuchAlgorithmException {
		byte[] finalKey = null;

		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
		// The generator is seeded before it produces any output, and this is what ties the
		// generated key to the seed bytes.
		sr.setSeed(bytes);
		// A key size of 128 makes getEncoded return a 16-byte key.
		kgen.init(128, sr);

		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();
		finalKey = raw;
		return finalKey;
	}

	/**
	 * Each pair of hex digits becomes one byte. For example, "0aff" gives {10, -1}, because 0xff
	 * parses to 255 and byteValue wraps it to -1. A trailing odd digit is dropped, and a non-hex
	 * pair throws NumberFormatException.
	 */
	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			String s = hex.substring(i * 2, i * 2 + 2);
			bytes[i] = Integer.valueOf(s, 16).byteValue();
		}
		return bytes;
	}
}
