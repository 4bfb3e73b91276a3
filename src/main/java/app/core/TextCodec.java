/*
 * Converts between strings and byte arrays in UTF-8, UTF-16LE or ISO-8859-1 through java.nio
 * Charset, with named shortcuts for the first two.
 */
package app.core;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class TextCodec {
	//==================================== DATA ====================================
	public static final Charset utf8 = Charset.forName("UTF-8");
	public static final Charset utf16le = Charset.forName("UTF-16LE");
	public static final Charset latin1 = Charset.forName("ISO-8859-1");
	//==================================== METHODS ====================================
	public static String decode(Charset charset, byte[] data) {
		return decodeRange(charset, data, 0, data.length);
	}
	public static String decodeRange(Charset charset, byte[] data, int start, int length) {
		// Charset.decode replaces malformed input with the replacement character instead of
		// throwing.
		return charset.decode(ByteBuffer.wrap(data, start, length)).toString();
	}
	public static byte[] encode(Charset charset, String string) {
		ByteBuffer buffer = charset.encode(string);
		// The encoded buffer's backing array may be larger than its content, so only the bytes up
		// to its limit are copied out.
		byte[] bytes = new byte[buffer.limit()];
		buffer.get(bytes);
		return bytes;
	}
	public static String decodeUtf16le(byte[] data) {
		return decode(utf16le, data);
	}
	public static byte[] encodeUtf16le(String string) {
		return encode(utf16le, string);
	}
	public static String decodeUtf8(byte[] data) {
		return decode(utf8, data);
	}
	public static byte[] encodeUtf8(String string) {
		return encode(utf8, string);
	}
}
