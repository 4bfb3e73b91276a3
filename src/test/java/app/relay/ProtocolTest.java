/*
 * Round-trips data through ProtocolWriter and ProtocolReader over an in-memory stream, so the
 * reader must take exactly the bytes the writer produced, in the same order. The first test covers
 * every PointValue kind, a two-entry property bag and a trailing unknown type code; the second
 * reads hand-built bytes and checks TextCodec range decoding.
 */
package app.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import app.core.TextCodec;

import org.junit.Test;

public class ProtocolTest {
	@Test
	public void valuesFileAndBagReadBackEqual() throws Exception {
		PointValue[] values = {
			new PointValue(), PointValue.fromByte(200), PointValue.fromShort(65000), PointValue.fromInt(-7),
			PointValue.fromFloat(1.5f), PointValue.fromBool(true), PointValue.fromString("a\nb"),
			PointValue.fromBytes(new byte[] { 1, 2, 3 }), PointValue.fromBytes("clip.m4a", new byte[] { 9, 8 })
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ProtocolWriter w = new ProtocolWriter(out);
		for (PointValue v : values)
			w.writeValue(v);
		// A bag is a count and then that many name and value pairs; the short written after it is
		// later read as a value, and its type code is refused.
		w.writeCount(2);
		w.writeUnicodeString("ReadOnly");
		w.writeValue(PointValue.fromBool(true));
		w.writeUnicodeString("Count");
		w.writeValue(PointValue.fromString("12"));
		w.writeShort(99);
		w.flush();

		ProtocolReader r = new ProtocolReader(new ByteArrayInputStream(out.toByteArray()));
		for (PointValue v : values)
			assertEquals(v, r.readValue());
		PropertyBag bag = r.readPropertyBag(true);
		// Lookups here ignore name case: "ReadOnly" is found as "readonly", and the string "12"
		// comes back as the int 12.
		assertTrue(bag.getBoolean("readonly", false));
		assertEquals(12, bag.getInt("COUNT", 0));
		// An unknown type code is refused.
		assertThrows(Exception.class, r::readValue);

		PointValue file = values[8];
		assertEquals("clip.m4a", file.getFileName());
		assertEquals(9, file.openStream().read());
		assertEquals(null, values[7].getFileName());
	}

	@Test
	public void longsEmptyDatesAndTextRanges() throws Exception {
		// Low half 0x80000000, high half 1; then an all-zero SYSTEMTIME.
		byte[] data = { 0, 0, 0, (byte) 0x80, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		ProtocolReader r = new ProtocolReader(new ByteArrayInputStream(data));
		// The low half comes first: 0x80000000 plus 1 shifted left by 32 gives 0x180000000, so the
		// low half is not sign-extended.
		assertEquals(0x180000000L, r.readLong());
		assertNull(r.readCalendar());
		assertEquals("bc", TextCodec.decodeRange(TextCodec.utf8, "abcd".getBytes(), 1, 2));
	}
}
