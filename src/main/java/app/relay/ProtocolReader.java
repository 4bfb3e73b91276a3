package app.relay;

import app.core.StringCache;
import app.core.TextCodec;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.UUID;

/**
 * Reader for the little-endian primitive value encodings used by the
 * protocol, including strings, values and property bags.
 */
public final class ProtocolReader extends FilterInputStream
{
    /**
     * Shared by readInt and readUnsignedShort, so one reader must not be used from several threads
     * at once.
     */
    private final byte[] scratch = new byte[4];

    /**
     * Creates an instance using the given underlying input stream as a
     * source of data.
     *
     * @param inputStream The source of protocol data.
     */
    public ProtocolReader(InputStream inputStream)
    {
        super(inputStream);
    }

    /**
     * Reads a boolean value stored as a 32-bit integer.
     *
     * @return True if the integer read is non-zero.
     * @throws IOException Failed to read value from stream.
     */
    public boolean readBoolean() throws IOException
    {
        return readInt() != 0;
    }

    /**
     * Reads an unsigned byte value (0-255) from the stream.
     *
     * @return The unsigned byte value.
     * @throws IOException Failed to read value from stream.
     */
    public int readUnsignedByte() throws IOException
    {
        // At end of stream this returns -1 instead of throwing.
        return read();
    }

    /**
     * Reads a 4-byte RGB color; the fourth byte is skipped and the alpha is
     * always set to opaque.
     *
     * @return The value as an ARGB color.
     * @throws IOException Failed to read the color components from the stream.
     * @throws EOFException The stream does not have 4-bytes to read from.
     */
    public int readColor() throws IOException
    {
        // Bytes 0x12 0x34 0x56 0x?? give 0xff123456; the fourth byte is consumed only to keep the
        // 4-byte layout.
        int r = read() << 16;
        int g = read() << 8;
        int b = read();
        // An end of stream (-1) in any of the four bytes leaves a negative value.
        if ((r | g | b | readUnsignedByte()) < 0)
        {
            throw new EOFException();
        }

        return 0xff000000 | r | g | b;
    }

    /**
     * Reads a count value, encoded as a 16-bit value, or as the 16-bit marker
     * 0xffff followed by a 32-bit value.
     *
     * @return The count read from the stream.
     * @throws IOException Failed to read the value from the stream.
     * @throws EOFException Failed to read 2 or 4 bytes from the stream.
     */
    public int readCount() throws IOException
    {
        int count = readUnsignedShort();
        // Bytes 05 00 give 5; FF FF 10 00 00 00 give 16. A count of exactly 0xffff therefore needs
        // the long form.
        return (count < 0xffff) ? count : readInt();
    }

    /**
     * Reads an instance of the Win32 SYSTEMTIME structure from the stream.
     *
     * @return The calendar representation of the value on the stream, or
     * null when the year is zero.
     * @throws IOException Failed to read the calendar value the stream.
     * @throws EOFException The stream does not have 16-bytes to read from.
     */
    public Calendar readCalendar() throws IOException
    {
        int year = readUnsignedShort();
        int month = readUnsignedShort();
        // Read only to keep the 16-byte layout; Calendar derives the weekday from the date.
        int dayOfWeek = readUnsignedShort();
        int dayOfMonth = readUnsignedShort();
        int hourOfDay = readUnsignedShort();
        int minute = readUnsignedShort();
        int second = readUnsignedShort();
        int milliseconds = readUnsignedShort();

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        // SYSTEMTIME months are 1-based and Calendar months are 0-based.
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, milliseconds);

        // A lenient calendar turns year 0 into 1 BC, so the year read is tested.
        return (year != 0) ? calendar : null;
    }

    /**
     * Reads a 32-bit float value from the stream.
     *
     * @return The float value read from the stream.
     * @throws IOException Failed to read the floating point value from the
     * stream.
     * @throws EOFException The stream does not have 4-bytes to read from.
     */
    public float readFloat() throws IOException
    {
        return Float.intBitsToFloat(readInt());
    }

    /**
     * Reads a 32-bit little-endian integer value from the stream.
     *
     * @return The integer value read from the stream.
     * @throws IOException Failed to read the integer value from the stream.
     * @throws EOFException The stream does not have 4-bytes to read from.
     */
    public int readInt() throws IOException
    {
        // A single read must deliver all 4 bytes; a shorter read is treated as end of stream.
        if ( 4 != read(scratch, 0, 4) )
        {
            throw new EOFException();
        }
        // Bytes 78 56 34 12 give 0x12345678. Masking after each shift drops the sign extension of
        // the byte.
        return  ((scratch[0] & 0xff)      ) |
                ((scratch[1] <<  8) & 0xff00) |
                ((scratch[2] << 16) & 0xff0000) |
                ((scratch[3] << 24) & 0xff000000);
    }

    /**
     * Reads a 64-bit value as two 32-bit integers, low half first.
     *
     * @return The long value read from the stream.
     * @throws IOException Failed to read the long value from the stream.
     * @throws EOFException The stream does not have 8-bytes to read from.
     */
    public long readLong() throws IOException
    {
        // Java evaluates the left operand first, so the first readInt is the low half. It is
        // masked so that its top bit is not sign-extended into the high half.
        return (readInt() & 0xffffffffL) + ((long) readInt() << 32);
    }

    /**
     * Reads a UTF-16 string value from the stream. The character count is a
     * single byte when below 255; otherwise the byte 0xff is followed by a
     * 16-bit count, or by the 16-bit marker 0xffff and a 32-bit count.
     *
     * @return The string value read from the stream.
     * @throws IOException Failed to read the string value from the stream.
     * @throws EOFException The stream does not have enough data to read from.
     */
    public String readString() throws IOException
    {
        // For example, 300 characters are stored as FF 2C 01 followed by 600 bytes.
        final int kMaximumByteLength = 0xff;
        final int kMaximumShortLength = 0xffff;

        // <length:8> <text:16*length>
        int length = readUnsignedByte();
        if ( length < kMaximumByteLength )
        {
            return readText(length, true);
        }

        // <0xff> <length:16> <text:16*length>
        length = readUnsignedShort();
        if ( length < kMaximumShortLength )
        {
            return readText(length, true);
        }

        // <0xff> <0xffff> <length:32> <text:16*length>
        length = readInt();
        return readText(length, true);
    }

    /**
     * Looks within a number of bytes from the current position for the
     * marker sequence 0xFF 0xFE 0xFF and skips up to it when found. If the
     * sequence is not found the stream's position is not altered.
     *
     * @param resync The number of bytes from the stream's position to search.
     * @return True if the marker sequence was found.
     * @throws IOException Failed to read from the stream.
     */
    private boolean findByteOrderMark(int resync) throws IOException
    {
        // Limiting the search to available() keeps every byte read within the mark, so reset can
        // rewind them.
        resync = Math.min(resync, available());

        mark(resync + 1);

        boolean found = false;
        byte[] bom = new byte[resync];
        // This may return fewer than resync bytes; only numberRead bytes are searched.
        int numberRead = read(bom);
        // The stream is rewound before searching, so it is unchanged unless the marker is found.
        reset();

        int index = 0;

        // Each candidate position needs three bytes from index onward.
        while ( index + 2 < numberRead )
        {
            boolean a = (bom[index + 0] == (byte)0xff);
            boolean b = (bom[index + 1] == (byte)0xfe);
            boolean c = (bom[index + 2] == (byte)0xff);
            if ( a && b && c )
            {
                found = true;
                // This stops on the first 0xff of the marker, leaving the marker itself in the
                // stream.
                skip(index);
                break;
            }
            index += 1;
        }

        return found;
    }

    /**
     * Reads a number of characters as text, two bytes each as UTF-16LE when
     * unicode, otherwise one byte each.
     *
     * @param length The number of characters to read from the stream.
     * @param unicode True if the characters are UTF-16 encoded.
     * @throws IOException Failed to read characters from the stream.
     */
    private String readText(int length, boolean unicode) throws IOException
    {
        if ( length == 0 )
        {
            return "";
        }

        // Computed in long so that 2 * length cannot overflow. For example, length 0x40000000
        // needs 2^31 bytes and is rejected, as is any negative length.
        long byteCount = unicode ? 2L * length : length;
        if ( byteCount < 0 || byteCount > Integer.MAX_VALUE )
        {
            throw new IOException("Invalid text length");
        }

        byte[] bytes = readBytes((int) byteCount);

        return TextCodec.decode(unicode ? TextCodec.utf16le : TextCodec.latin1, bytes);
    }

    /**
     * Reads exactly the given number of bytes, growing the buffer only as
     * data arrives from the stream.
     *
     * @param length The number of bytes to read.
     * @return The bytes read from the stream.
     * @throws IOException The length is negative or reading failed.
     * @throws EOFException The stream ended before all bytes were read.
     */
    private byte[] readBytes(int length) throws IOException
    {
        if ( length < 0 )
        {
            throw new IOException("Invalid length");
        }

        final int kChunkSize = 8192;
        // The buffer is capped at 8192 bytes, so a large declared length costs memory only as data
        // actually arrives.
        byte[] chunk = new byte[Math.min(length, kChunkSize)];
        ByteArrayOutputStream output = new ByteArrayOutputStream(chunk.length);

        int remaining = length;
        while ( remaining > 0 )
        {
            int numberRead = read(chunk, 0, Math.min(remaining, chunk.length));
            // Both -1 and 0 end the read, so a stream that makes no progress cannot loop forever.
            if ( numberRead <= 0 )
            {
                throw new EOFException();
            }
            output.write(chunk, 0, numberRead);
            remaining -= numberRead;
        }

        return output.toByteArray();
    }

    /**
     * Skips ahead to the marker sequence if it is found within the next 3
     * bytes, otherwise within the next 200 bytes.
     */
    public void skipByteOrderMark() throws IOException
    {
        // The 3-byte search covers a marker that starts at the current position or within the next
        // 2 bytes.
        if ( findByteOrderMark(3) )
        {
            return;
        }

        findByteOrderMark(200);
    }

    /**
     * Reads a property bag off the stream.
     *
     * When counted, a count prefix gives the number of entries and an empty
     * name is an error. Otherwise entries are read until an empty name.
     *
     * @param counted True if the bag is prefixed with an entry count.
     * @return The property bag and its contents.
     * @throws Exception Failed to read the property bag and its contents.
     */
    public PropertyBag readPropertyBag(boolean counted) throws Exception
    {
        PropertyBag propertyBag = new PropertyBag();

        // When counted, step starts at 1 so the inner loop runs immediately. A count of 0 returns
        // an empty bag without reading any names.
        int count = counted ? readCount() : 0;
        int  step = counted ? 1 : 0;

        while ( (!counted) || (count > 0) )
        {
            while ( step != 0 )
            {
                String name = readByteString();
                if ( name.length() == 0 )
                {
                    if ( counted )
                    {
                        throw new RuntimeException("Unexpected empty string reading property bag from MFC stream");
                    }
                    return propertyBag;
                }

                PointValue value;

                if ( (value = readValue()) == null )
                {
                    throw new RuntimeException("Failed to read value from MFC stream");
                }

                propertyBag.put(StringCache.intern(name), value);

                if ( counted )
                {
                    if ( --count <= 0 )
                    {
                        break;
                    }
                }
            }

            // The uncounted path enters the inner loop only on the second outer pass and then
            // reads until an empty name.
            step = 1;
        }

        return propertyBag;
    }

    /**
     * Reads a 16-bit little-endian unsigned value.
     *
     * @return The value read from the stream.
     * @throws IOException Failed to read the value from the stream.
     */
    public int readUnsignedShort() throws IOException
    {
        if ( 2 != read(scratch, 0, 2) )
        {
            throw new EOFException();
        }
        // Bytes 34 12 give 0x1234; the result is always in the range 0-65535.
        return  ((scratch[0] & 0xff)     ) |
                ((scratch[1] << 8) & 0xff00);
    }

    /**
     * Reads a string that is either single-byte text or, when introduced by
     * the 0xff byte and the 0xfffe marker, UTF-16 text. Lengths are encoded
     * as in {@link #readString}.
     *
     * @return The string value read from the stream.
     * @throws IOException Failed to read the string value from the stream.
     */
    public String readByteString() throws IOException
    {
        final int kMaximumByteLength = 0xff;
        final int kMaximumShortLength = 0xffff;
        boolean unicode = false;

        // <length:8> <text:8*length>
        int length = read();
        if ( length < kMaximumByteLength )
        {
            return readText(length, unicode);
        }

        // <0xff> <length:16> <text:8*length>
        // <0xff> <0xfffe> <length:8> <text:16*length>
        // <0xff> <0xfffe> <0xff> <length:16> <text:16*length>
        length = readUnsignedShort();
        // A 16-bit length of 0xfffe is never read as a length here; it always switches to UTF-16.
        if ( length == kMaximumShortLength - 1 )
        {
            // Unicode strings have this marker value in place of the length.
            unicode = true;

            length = read();
            if ( length < kMaximumByteLength )
            {
                return readText(length, unicode);
            }

            length = readUnsignedShort();
        }

        if ( length < kMaximumShortLength )
        {
            return readText(length, unicode);
        }

        // <length:32> <text>
        length = readInt();
        return readText(length, unicode);
    }

    /**
     * Reads a 32-bit integer; when it is the marker value 0x8000000A, a
     * 64-bit value follows and is truncated to an integer.
     *
     * @return The value read from the stream.
     * @throws IOException Failed to read the value from the stream.
     */
    public int readNumber() throws IOException
    {
        int value = readInt();

        // -2147483638 is 0x8000000A as a signed int. Only the low 32 bits of the following 64-bit
        // value are kept.
        if ( value == -2147483638 )
        {
            value = (int) readLong();
        }

        return value;
    }

    /**
     * Reads a 16-byte GUID; the first three groups are little-endian.
     *
     * @return The UUID, or null if all bytes are zero.
     */
    public UUID readUuid() throws IOException
    {
        byte[] uuid = new byte[16];
        // A single read must fill all 16 bytes; a shorter read is treated as end of stream.
        if ( uuid.length != read(uuid) )
        {
            throw new EOFException();
        }

        // Bytes 33 22 11 00 55 44 77 66 give high = 0x0011223344556677. Bytes 8-15 are taken in
        // stream order.
        long high =
            (uuid[3] & 0xffL) << 56 |
            (uuid[2] & 0xffL) << 48 |
            (uuid[1] & 0xffL) << 40 |
            (uuid[0] & 0xffL) << 32 |
            (uuid[5] & 0xffL) << 24 |
            (uuid[4] & 0xffL) << 16 |
            (uuid[7] & 0xffL) <<  8 |
            (uuid[6] & 0xffL);
        long low = 0;
        for (int i = 8; i < 16; i++)
            low = (low << 8) | (uuid[i] & 0xffL);

        return ( high == 0L && low == 0L ) ? null : new UUID(high, low);
    }

    public PointValue readValue() throws Exception
    {
        PointValue.Encoding type = PointValue.Encoding.fromCode(readUnsignedShort());
        switch (type)
        {
            case Empty:
                return new PointValue();

            case Byte:
                return PointValue.fromByte(readUnsignedByte());

            case Short:
                return PointValue.fromShort(readUnsignedShort());

            case Int:
                return PointValue.fromInt(readInt());

            case Float:
                return PointValue.fromFloat(readFloat());

            case Bool:
                // Any non-zero 16-bit value is true; ProtocolWriter writes 0xffff.
                return PointValue.fromBool(readUnsignedShort() != 0);

            case String:
            {
                // Unlike readString, this length counts bytes, not characters.
                int length = readInt();
                if (length == 0)
                    return PointValue.fromString("");

                byte[] buffer = readBytes(length);

                // Stored line breaks are "\r\n"; keep only "\n".
                return PointValue.fromString(TextCodec.decodeUtf16le(buffer).replace("\r", ""));
            }

            case ByteArray:
            {
                // Only a leading count of 1 is accepted. The bounds that follow are inclusive.
                int count = readInt();
                if (count != 1)
                    throw new Exception("Unsupported varying array type");

                int lower = readInt();
                int upper = readInt();
                // Computed in long so that upper - lower cannot overflow. Bounds 0 and 9 give 10
                // bytes; upper = lower - 1 gives an empty array.
                long span = 1L + upper - lower;
                if (span < 0 || span > Integer.MAX_VALUE)
                    throw new Exception("Unsupported varying array type");
                int length = (int) span;
                if (length == 0)
                    return PointValue.fromBytes(new byte[] { });

                byte[] buffer = readBytes(length);

                return PointValue.fromBytes(buffer);
            }
        }

        // Reached when the type has no case in the switch above.
        throw new Exception("Unsupported varying type");
    }
}
