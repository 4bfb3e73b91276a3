/*
 * Converts between byte arrays and hexadecimal text, encoding in lowercase and decoding either
 * case; null input gives null.
 */
package app.core;

public final class HexCodec {
	//==================================== DATA ====================================
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();
	//==================================== METHODS ====================================
	public static byte[] decodeHex(String hex) {
		if (hex == null) {
			return null;
		}
		int len = hex.length();
		byte[] ret = new byte[len / 2];
		int byteVal = 0;
		for (int i = 0; i < len; i++) {
			int val = hex.charAt(i);
			if (val >= '0' && val <= '9') {
				val -= '0';
			} else if (val >= 'a' && val <= 'f') {
				val = (val - 'a') + 10;
			} else if (val >= 'A' && val <= 'F') {
				val = (val - 'A') + 10;
			} else {
				return null;
			}
			byteVal |= val;
			// Even indexes give the high nibble and odd ones complete a byte, so with odd length
			// the last digit is checked but dropped: 0a1 gives one byte, 0x0a.
			if ((i & 1) == 0) {
				byteVal <<= 4;
			} else {
				ret[i / 2] = (byte) byteVal;
				byteVal = 0x0;
			}
		}
		return ret;
	}
	public static String encodeHex(byte[] data) {
		if (data == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking after the shift undoes sign extension: byte 0xAB is -85, shifts to -6, and
			// masks to 10, giving 'a'.
			sb.append(HEX_CHARS[(b>>4)&0xF]);
			sb.append(HEX_CHARS[(b   )&0xF]);
		}
		return sb.toString();
	}
}
