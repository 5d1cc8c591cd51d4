/*
 * Encodes bytes as hex, for example {0x0A, -1} as "0aff". The sign-extending shift is masked with
 * 0xF, so a negative byte still gives exactly two digits.
 */
package app.map;

/**
 * Hex text for bytes: two lower-case digits per byte (AesCrypto.hexToBytes reads it back).
 */
public abstract class HexCodec {

	public static String encode(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(bytes[i] & 0xF, 16));
		}
		return sb.toString();
	}
}
