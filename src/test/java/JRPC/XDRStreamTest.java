/*
 * Round-trips every encode and decode pair of XDRStream through one growing buffer and decodes a
 * hand-built array. Both tests end by reading past the data, which has to fail with "XDR stream
 * empty."
 */
package JRPC;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class XDRStreamTest {
	@Test
	public void encodesAndDecodesEveryType() throws Exception {
		// a small allocation, so the buffer has to grow
		XDRStream stream = new XDRStream(8);
		stream.xdr_encode_int(-2);
		stream.xdr_encode_long(0x00000001FFFFFFFFL);
		stream.xdr_encode_short((short)-3);
		stream.xdr_encode_char('x');
		stream.xdr_encode_boolean(true);
		stream.xdr_encode_float(1.5f);
		stream.xdr_encode_double(-2.25);
		stream.xdr_encode_opaque(new byte[] {1, 2, 3}, 3);
		stream.xdr_encode_opaque(new byte[] {4, 5, 6, 7, 8});
		stream.xdr_encode_string("abcde", 5);
		stream.xdr_encode_string("h\u00e9llo");
		stream.xdr_encode_string_as_utf8("d\u00e9j\u00e0");
		// Every item pads to four bytes: short, char and boolean take 4 like int, and long and
		// double take 8. Fixed opaque 3 takes 4, opaque 5 with its length word 4+8=12, and fixed
		// string 5 takes 8. Five chars take 4+8=12, and UTF-8 "déjà" is 6 bytes, so 4+8=12.
		assertEquals(4 + 8 + 4 + 4 + 4 + 4 + 8 + 4 + 12 + 8 + 12 + 12, stream.get_length());

		assertEquals(-2, stream.xdr_decode_int());
		assertEquals(0x00000001FFFFFFFFL, stream.xdr_decode_long());
		assertEquals(-3, stream.xdr_decode_short());
		assertEquals('x', stream.xdr_decode_char());
		assertTrue(stream.xdr_decode_boolean());
		assertEquals(1.5f, stream.xdr_decode_float(), 0);
		assertEquals(-2.25, stream.xdr_decode_double(), 0);
		assertArrayEquals(new byte[] {1, 2, 3}, stream.xdr_decode_opaque(3));
		assertArrayEquals(new byte[] {4, 5, 6, 7, 8}, stream.xdr_decode_opaque());
		assertEquals("abcde", stream.xdr_decode_string(5));
		assertEquals("h\u00e9llo", stream.xdr_decode_string());
		assertEquals("d\u00e9j\u00e0", stream.xdr_decode_utf8_as_string());
		// The length falls to 0 as decoding consumes the data.
		assertEquals(0, stream.get_length());
		assertEmpty(stream);
	}

	@Test
	public void decodesAGivenArray() throws Exception {
		// A length word of 2, then "hi" padded to four bytes, then -1 where the next length word
		// would be.
		byte[] data = {0, 0, 0, 2, 'h', 'i', 0, 0, -1, -1, -1, -1};
		XDRStream stream = new XDRStream(data, data.length);

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// dump prints each byte as two lowercase hex digits followed by a space.
			stream.dump();
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().startsWith("00 00 00 02 68 69 00 00 ff ff ff ff "));

		assertEquals("hi", stream.xdr_decode_string());
		// a negative length
		assertEmpty(stream);
	}

	/**
	 * A variable-length opaque decode on a spent stream has to throw RPCError with the
	 * empty-stream message.
	 */
	static void assertEmpty(XDRStream stream) {
		try {
			stream.xdr_decode_opaque();
			fail();
		} catch (RPCError e) {
			assertEquals("XDR stream empty.", e.getMessage());
		}
	}
}
