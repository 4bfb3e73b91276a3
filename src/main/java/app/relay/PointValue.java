/*
 * Holds one typed value tagged with its Encoding and hands it out through getters that cast the
 * stored object, so each getter must match the type the value was built with. A byte-array value
 * may carry a file header: fromBytes(name, content) writes it, and nameLength checks it before
 * getFileName, getOffset and openStream read it back. equals and hashCode compare byte arrays by
 * content, so two values built from equal arrays are equal and hash alike.
 */
package app.relay;

import app.core.TextCodec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;

/**
 * A typed value of a point or a session: empty, a number, a flag, text, or
 * bytes. Bytes that start with the "FILE" tag hold a file: content length,
 * name length in UTF-16 units, the UTF-16LE name, then the content.
 */
public final class PointValue
{
    /** The type of a value, with the code that precedes it in a stream. */
    public enum Encoding
    {
        /**
         * Each constant carries the numeric code used in the stream, and fromCode maps a code back
         * to its constant.
         */
        Empty(0), Short(2), Int(3), Float(4), String(8), Bool(11), Byte(17), ByteArray(0x2011),
        // Any code not listed; readValue rejects it.
        Unknown(-1);

        public final int code;

        Encoding(int code)
        {
            this.code = code;
        }

        /**
         * Linear scan over all constants; a code no constant has gives Unknown, e.g. fromCode(5)
         * gives Unknown while fromCode(0x2011) gives ByteArray.
         */
        public static Encoding fromCode(int code)
        {
            for (Encoding encoding : values())
            {
                if (encoding.code == code)
                    return encoding;
            }
            return Unknown;
        }
    }

    // The bytes "FILE" read as a little-endian int.
    private static final int kFileTag = 0x454C4946;

    private final Encoding encoding;
    /**
     * Boxed payload: Integer for Byte, Short and Int, Float, Boolean, String, byte[], or null when
     * empty.
     */
    private final Object data;

    private PointValue(Encoding encoding, Object data)
    {
        this.encoding = encoding;
        this.data = data;
    }

    /** An empty value. */
    public PointValue()
    {
        this(Encoding.Empty, null);
    }

    public static PointValue fromByte(int value)
    {
        // Masks to 0..255, so fromByte(-1) stores 255.
        return new PointValue(Encoding.Byte, value & 0xff);
    }

    public static PointValue fromShort(int value)
    {
        return new PointValue(Encoding.Short, value);
    }

    public static PointValue fromInt(int value)
    {
        return new PointValue(Encoding.Int, value);
    }

    public static PointValue fromFloat(float value)
    {
        return new PointValue(Encoding.Float, value);
    }

    public static PointValue fromBool(boolean value)
    {
        return new PointValue(Encoding.Bool, value);
    }

    public static PointValue fromString(String value)
    {
        return new PointValue(Encoding.String, value);
    }

    public static PointValue fromBytes(byte[] value)
    {
        return new PointValue(Encoding.ByteArray, value);
    }

    /** A file value holding the name and the content. */
    public static PointValue fromBytes(String name, byte[] content)
    {
        // Three little-endian ints make a 12-byte header (tag, content length, name length), then
        // two bytes per UTF-16 unit of the name, then the content; e.g. name "ab" with 5 content
        // bytes gives 12 + 4 + 5 = 21 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(12 + 2 * name.length() + content.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(kFileTag).putInt(content.length).putInt(name.length());
        buffer.put(TextCodec.encodeUtf16le(name)).put(content);
        // Stored as a plain ByteArray value; only the tag in the bytes marks it as a file.
        return fromBytes(buffer.array());
    }

    public Encoding getEncoding()
    {
        return encoding;
    }

    public boolean isType(Encoding encoding)
    {
        return this.encoding == encoding;
    }

    /**
     * Byte and Short values are stored as Integer, so they share the Number path of getInt.
     */
    public int getByte()
    {
        return getInt();
    }

    public int getShort()
    {
        return getInt();
    }

    public int getInt()
    {
        return ((Number) data).intValue();
    }

    public float getFloat()
    {
        return ((Number) data).floatValue();
    }

    /** The flag; a number is true when not zero. */
    public boolean getBool()
    {
        // A number counts through its int value, so a Float of 0.5 gives false and 2.0 gives true;
        // a String or byte array fails the cast.
        return data instanceof Boolean ? (Boolean) data : ((Number) data).intValue() != 0;
    }

    public String getString()
    {
        return (String) data;
    }

    /** The whole byte array, file header included. */
    public byte[] getBytes()
    {
        return (byte[]) data;
    }

    /** Name length in UTF-16 units of a file value, or -1 if the value is not a file. */
    private int nameLength()
    {
        // Gives -1 for values that are not byte arrays, arrays shorter than the header, a wrong
        // tag, or a name length that is negative or longer than the bytes after the header can
        // hold.
        if (!(data instanceof byte[]))
            return -1;
        byte[] bytes = (byte[]) data;
        if (bytes.length < 12)
            return -1;
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Only the name length at offset 8 is read; the content length at offset 4 is not checked,
        // so the content is whatever follows the name.
        int length = buffer.getInt(8);
        // The bound is in UTF-16 units: a 21-byte array allows a name of up to (21 - 12) / 2 = 4
        // units.
        if (buffer.getInt(0) != kFileTag || length < 0 || length > (bytes.length - 12) / 2)
            return -1;
        return length;
    }

    /** The embedded file name, or null if the value is not a file. */
    public String getFileName()
    {
        int length = nameLength();
        if (length < 0)
            return null;
        // The name bytes start right after the 12-byte header.
        return TextCodec.decodeUtf16le(Arrays.copyOfRange((byte[]) data, 12, 12 + 2 * length));
    }

    /** Where the content of a file value starts in {@link #getBytes()}, or -1 if not a file. */
    public int getOffset()
    {
        int length = nameLength();
        // E.g. a name length of 2 puts the content at 12 + 4 = 16.
        return length < 0 ? -1 : 12 + 2 * length;
    }

    /** The content of a file value, or null if the value is not a file. */
    public InputStream openStream()
    {
        int offset = getOffset();
        if (offset < 0)
            return null;
        byte[] bytes = (byte[]) data;
        // Reads straight from the stored array, from the content offset to the end.
        return new ByteArrayInputStream(bytes, offset, bytes.length - offset);
    }

    /** The text form: "" when empty, 1 or 0 for a flag, the file name of a file. */
    @Override
    public String toString()
    {
        switch (encoding)
        {
            case Empty:
                return "";
            case Bool:
                // BooleanPoint reads this "1" or "0" text back to set its check box.
                return (Boolean) data ? "1" : "0";
            case ByteArray:
            {
                String name = getFileName();
                return name != null ? name : "";
            }
            default:
                // Numbers use their boxed text, e.g. a Float of 1 gives "1.0".
                return String.valueOf(data);
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof PointValue))
            return false;
        PointValue value = (PointValue) other;
        // deepEquals compares byte arrays by content rather than by identity.
        return encoding == value.encoding && Objects.deepEquals(data, value.data);
    }

    @Override
    public int hashCode()
    {
        // Byte arrays hash by content to agree with deepEquals in equals.
        return 31 * encoding.hashCode() + (data instanceof byte[] ? Arrays.hashCode((byte[]) data) : Objects.hashCode(data));
    }
}
