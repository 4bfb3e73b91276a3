package app.relay;

import app.core.TextCodec;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.UUID;

/**
 * Implements binary serialization compatible with the
 * {@link ProtocolReader} class, for writing primitive types and
 * {@link PointValue} instances into a stream.
 */
public final class ProtocolWriter extends FilterOutputStream
{
    /**
     * Creates an instance using the given underlying output stream as a
     * destination for values to be written to.
     *
     * @param outputStream The destination of any written protocol data.
     */
    public ProtocolWriter(OutputStream outputStream)
    {
        super(outputStream);
    }

    /**
     * Writes a single byte into the underlying output stream.
     *
     * @param value The value to write.
     *
     * @throws IOException Failed to write the value to the underlyling stream.
     */
    public void writeByte(int value) throws IOException
    {
        // Writes straight to the wrapped stream, bypassing FilterOutputStream's per-byte path.
        out.write(value);
    }

    /**
     * Writes a count value. Values below 0xffff are written as a 16-bit
     * value; otherwise 0xffff is written followed by a 32-bit value.
     *
     * @param value The value to write.
     *
     * @throws IOException Failed to write the value to the underlying stream.
     */
    public void writeCount(int value) throws IOException
    {
        // Mirrors readCount: 0xfffe takes 2 bytes, while 0xffff itself takes 6 bytes (FF FF then 4
        // bytes).
        if (value < 0xffff)
        {
            writeShort(value);
            return;
        }

        writeShort(0xffff);
        writeInt(value);
    }

    /**
     * Writes a Win32 SYSTEMTIME instance to the output stream as eight
     * 16-bit values.
     *
     * @param calendar The calendar instance to write out. This can be null,
     * in which case a zero-filled SYSTEMTIME is written to the output stream.
     *
     * @throws IOException Failed to write the struct to the stream.
     */
    public void writeCalendar(Calendar calendar) throws IOException
    {
        if (calendar == null)
        {
            // Four zero ints give the 16 zero bytes of an empty SYSTEMTIME.
            for (int i = 0; i < 4; i++)
                writeInt(0);

            return;
        }

        writeShort(calendar.get(Calendar.YEAR));
        // Calendar months are 0-based; SYSTEMTIME months are 1-based.
        writeShort(calendar.get(Calendar.MONTH) + 1);
        // Calendar numbers Sunday as 1 and SYSTEMTIME numbers it as 0, so Monday (2) is written as
        // 1.
        writeShort(calendar.get(Calendar.DAY_OF_WEEK) - 1);
        writeShort(calendar.get(Calendar.DAY_OF_MONTH));
        writeShort(calendar.get(Calendar.HOUR_OF_DAY));
        writeShort(calendar.get(Calendar.MINUTE));
        writeShort(calendar.get(Calendar.SECOND));
        writeShort(calendar.get(Calendar.MILLISECOND));
    }

    /**
     * Converts the value to an integer bit pattern with
     * {@link Float#floatToIntBits} and then writes the resultant 32-bit value
     * to the stream.
     *
     * @param value The value to write.
     *
     * @throws IOException Failed to write the value to the underlyling stream.
     */
    public void writeFloat(float value) throws IOException
    {
        writeInt(Float.floatToIntBits(value));
    }

    /**
     * Writes a 32-bit little-endian integer value into the underlying output
     * stream.
     *
     * @param value The value to write.
     *
     * @throws IOException Failed to write the value to the underlyling stream.
     */
    public void writeInt(int value) throws IOException
    {
        // 0x12345678 is written as 78 56 34 12.
        out.write(value       & 0xff);
        out.write((value>>8)  & 0xff);
        out.write((value>>16) & 0xff);
        out.write((value>>24) & 0xff);
    }

    /**
     * Encodes the string with {@link TextCodec#encodeUtf16le} and writes its
     * character count as a byte - or extended sequence - followed by the
     * encoded string data.
     */
    public void writeString(String text) throws IOException
    {
        byte[] data = TextCodec.encodeUtf16le(text);
        // The count is in UTF-16 code units, so a surrogate pair counts as 2.
        int dataLength = data.length / 2;

        int kMaxByteLength = 0xff;
        int kMaxShortLength = 0xffff;

        if (dataLength < kMaxByteLength)
        {
            writeByte(dataLength);
        }
        else
        {
            writeByte(kMaxByteLength);
            if (dataLength < kMaxShortLength)
            {
                writeShort(dataLength);
            }
            else
            {
                writeShort(kMaxShortLength);
                writeInt(dataLength);
            }
        }

        // Uses the overridden write, which sends the whole array to the wrapped stream in one
        // call.
        write(data);
    }

    /**
     * Writes a 16-bit little-endian value into the underlying output stream.
     *
     * @param value The value to write.
     *
     * @throws IOException Failed to write the value to the underlyling stream.
     */
    public void writeShort(int value) throws IOException
    {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /**
     * Writes the text as Unicode, prefixed with the 0xff byte and the 0xfffe
     * marker, followed by the character count and the encoded data.
     */
    public void writeUnicodeString(String text) throws IOException
    {
        byte[] data = TextCodec.encodeUtf16le(text);
        int dataLength = data.length / 2;

        int kMaxByteLength = 0xff;
        int kMaxShortLength = 0xffff;

        // FF followed by FE FF is the prefix readByteString takes as the UTF-16 marker. Session
        // reading also resynchronises on these three bytes.
        writeByte(0xff);    // marker
        writeShort(0xfffe); // unicode marker

        if (dataLength < kMaxByteLength)
        {
            writeByte(dataLength);
        }
        else
        {
            writeByte(kMaxByteLength);
            if (dataLength < kMaxShortLength)
            {
                writeShort(dataLength);
            }
            else
            {
                writeShort(kMaxShortLength);
                writeInt(dataLength);
            }
        }

        write(data);
    }

    /**
     * Writes out a 16-byte GUID; the first three groups are little-endian.
     * A null UUID is written as zeros.
     */
    public void writeUuid(UUID uuid) throws IOException
    {
        if (uuid == null)
        {
            for (int i = 0; i < 4; i++)
                writeInt(0);

            return;
        }

        long high = uuid.getMostSignificantBits();
        long low = uuid.getLeastSignificantBits();
        byte[] data = new byte[16];

        // Mirrors readUuid: high = 0x0011223344556677 is written as 33 22 11 00 55 44 77 66.
        data[3] = (byte)(((high >> (7*8)) & 0xffL));
        // Shifting left, then arithmetically right by 56 isolates one byte; the mask removes the
        // sign extension.
        data[2] = (byte)(((high <<  1*8)  >> (7*8)) & 0xffL);
        data[1] = (byte)(((high <<  2*8)  >> (7*8)) & 0xffL);
        data[0] = (byte)(((high <<  3*8)  >> (7*8)) & 0xffL);
        data[5] = (byte)(((high <<  4*8)  >> (7*8)) & 0xffL);
        data[4] = (byte)(((high <<  5*8)  >> (7*8)) & 0xffL);
        data[7] = (byte)(((high <<  6*8)  >> (7*8)) & 0xffL);
        data[6] = (byte)(((high <<  7*8)  >> (7*8)) & 0xffL);

        // The low 64 bits are written most significant byte first.
        for (int i = 8, term = data.length; i < term; i++)
        {
            data[i] = (byte)(((low >> (7*8)) & 0xffL));
            low <<= 8;
        }

        write(data);
    }

    /**
     * Writes a value's type code followed by its type-specific encoding.
     */
    public void writeValue(PointValue value) throws Exception
    {
        PointValue.Encoding type = value.getEncoding();
        // The type code always precedes the payload, so even Empty writes 2 bytes.
        writeShort(type.code);

        switch (type)
        {
            case Empty:
                return;

            case Byte:
                writeByte(value.getByte());
                return;

            case Short:
                writeShort(value.getShort());
                return;

            case Int:
                writeInt(value.getInt());
                return;

            case Float:
                writeFloat(value.getFloat());
                return;

            case Bool:
                writeShort(value.getBool() ? 0xffff : 0);
                return;

            case String:
            {
                // The prefix is a byte count. Because readValue strips every "\r", a "\r" already
                // in the text is lost on reading back.
                byte[] data = TextCodec.encodeUtf16le(value.getString().replace("\n", "\r\n"));
                writeInt(data.length);
                write(data);
                return;
            }

            case ByteArray:
            {
                byte[] data = value.getBytes();
                // Writes count 1, lower bound 0 and upper bound length - 1. An empty array gives
                // upper bound -1, which readValue reads as zero bytes.
                writeInt(1);
                writeInt(0);
                writeInt(data.length - 1);
                write(data);
                return;
            }
        }

        throw new Exception("Unsupported varying type");
    }

    /**
     * FilterOutputStream would otherwise write the array one byte at a time.
     */
    @Override
    public void write(byte[] data) throws IOException
    {
        out.write(data);
    }
}
