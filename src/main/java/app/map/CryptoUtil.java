/*
 * AES encryption and decryption of byte arrays and hex strings, plus SHA-256 over two concatenated
 * inputs. Both directions use the provider's default mode and padding for "AES", so data must be
 * decrypted with the same key and the same defaults it was encrypted with.
 */
package app.map;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class CryptoUtil {
	
	/**
	 * Returns null on any failure, such as bad hex, a key that is not 16, 24 or 32 bytes, or bad
	 * padding; the plaintext is decoded with the platform default charset.
	 */
	public final static String decryptString(final byte[] key, final String input) {
		try {
			byte[] inputBytes = AesCrypto.hexToBytes(input);
			byte[] decBytes = decryptBytes(key, inputBytes);
			return new String(decBytes);
		} catch (Exception e) {
			return null;
		}
	}
	
	public final static byte[] decryptBytes(final byte[] key, final byte[] input)  throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher decryptCipher = Cipher.getInstance("AES");
		decryptCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return decryptCipher.doFinal(input);
	}
	
	public final static String encryptString(final byte[] key, final String input) {
		try {
			byte[] encBytes = encryptBytes(key, input.getBytes());
			// The input bytes come from the platform default charset, the same charset
			// decryptString uses to decode.
			return HexCodec.encode(encBytes);
		} catch (Exception e) {
			return null;
		}
	}
	
	public final static byte[] encryptBytes(final byte[] key, final byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher encryptCipher = Cipher.getInstance("AES");
		encryptCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return encryptCipher.doFinal(input);
	}
	
	public final static byte[] sha256(byte[] data1, byte[] data2) throws NoSuchAlgorithmException {
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-256");
		md.update(data1);
		md.update(data2);
		// The digest equals SHA-256 of data1 followed directly by data2.
		return md.digest();
	}
}
