/*
 * Exercises ClientTCP against a live rpcbind on loopback port 111 and against LatePeer, which
 * splits and delays its replies. The tests cover calls with the client's own program and version
 * and with explicit ones. They check that an unsuccessful or rejected reply closes the client so
 * later calls fail, and that after a timeout the next call on the same client still gets its own
 * result. callAnsweredLate builds the timed-out call that the timeout tests share.
 */
package JRPC;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

/**
 * ClientTCP against rpcbind (program 100000, versions 2 to 4) on port 111 of
 * the loopback address, and against a LatePeer.
 */
public class ClientTCPTest {
	static final InetAddress host = InetAddress.getLoopbackAddress();

	// rpcbind version 3, procedure 3 (GETADDR): program, version, netid, address, owner
	static class Rpcb implements XDRType {
		String addr;

		public void xdr_encode(XDRStream stream) {
			// A program number that rpcbind is expected not to have, with version 1; the netid
			// "tcp" picks the transport, and the address and owner go as empty strings.
			stream.xdr_encode_int(0x2000abcd);
			stream.xdr_encode_int(1);
			stream.xdr_encode_string("tcp");
			stream.xdr_encode_string("");
			stream.xdr_encode_string("");
		}

		public void xdr_decode(XDRStream stream) throws RPCError {
			addr = stream.xdr_decode_string();
		}
	}

	@Test
	public void callsRpcbind() throws Exception {
		ClientTCP client = new ClientTCP(host, 100000, 2, 111);
		// Procedure 0 with an empty Ints encodes and decodes nothing, so this null call only
		// checks that the connection answers.
		client.Call(0, new Ints(), new Ints());

		Pmap map = new Pmap(100000, 2, 6, 0);
		// The five-argument Call names program and version per call; prot 6 asks for TCP, and the
		// reply overwrites map.port.
		client.Call(100000, 2, 3, map, map);
		assertEquals(111, map.port);

		// DUMP: a list of program, version, protocol and port
		Ints mapping = new Ints(0, 0, 0, 0);
		int[] found = new int[1];
		client.Call(4, new Ints(), new XDRType() {
			public void xdr_encode(XDRStream stream) { }
			public void xdr_decode(XDRStream stream) throws RPCError {
				// Each true boolean precedes one mapping, which the four-int Ints decodes in
				// place; a false ends the list.
				while (stream.xdr_decode_boolean()) {
					mapping.xdr_decode(stream);
					if (mapping.values[0] == 100000 && mapping.values[2] == 6 && mapping.values[3] == 111)
						found[0]++;
				}
			}
		});
		// Three matches are expected, one for each of rpcbind's versions 2 to 4 on TCP port 111.
		assertEquals(3, found[0]);

		// an empty string ends the reply for a program that is not registered
		Rpcb rpcb = new Rpcb();
		client.Call(100000, 3, 3, rpcb, rpcb);
		assertEquals("", rpcb.addr);
		// A null call after the version 3 call checks that the client's own program and version
		// still work.
		client.Call(0, new Ints(), new Ints());
		client.close();
	}

	@Test
	public void errorRepliesCloseTheClient() throws Exception {
		ClientTCP client = new ClientTCP(host, 100000, 2, 111);
		try {
			// Procedure 99 is expected to draw an unsuccessful reply, which shows up as RPCError
			// and also closes the client.
			client.Call(99, new Ints(), new Ints());
			fail();
		} catch (RPCError e) {
			assertEquals("Request unsuccessful.", e.getMessage());
		}
		assertTrue(client.hasBeenClosed());
		try {
			client.Call(0, new Ints(), new Ints());
			fail();
		} catch (RPCError e) {
			assertEquals("Uninitialized Client", e.getMessage());
		}

		// LatePeer denies procedure 1, so this call gets a rejected reply instead of a result.
		client = new ClientTCP(host, 1, 1, new LatePeer().server.getLocalPort());
		try {
			client.Call(1, new Ints(0, 0, 0), new Ints(0));
			fail();
		} catch (RPCError e) {
			assertEquals("Request rejected.", e.getMessage());
		}
		assertTrue(client.hasBeenClosed());
	}

	// a call whose reply comes 800 ms late, after the first split bytes, times out after 300 ms;
	// the timeout is then 5000 ms
	static void callAnsweredLate(ClientTCP client, int value, int split) throws Exception {
		client.setTimeout(300);
		try {
			// The arguments are value, split and an 800 ms delay; with a 300 ms timeout the call
			// gives up while LatePeer is still sleeping.
			client.Call(0, new Ints(value, split, 800), new Ints(0));
			fail();
		} catch (RPCInterruptedError e) {
		}
		client.setTimeout(5000);
	}

	@Test
	public void lateReplyIsDroppedAndTheNextCallGetsItsOwn() throws Exception {
		ClientTCP client = new ClientTCP(host, 1, 1, new LatePeer().server.getLocalPort());
		// 25000 ms is the timeout a new client starts with.
		assertEquals(25000, client.getTimeout());
		Ints result = new Ints(0);

		callAnsweredLate(client, 1, 0);
		assertFalse(client.hasBeenClosed());
		// The late reply is still unread here, so the client reports itself not clean.
		assertFalse(client.isClean());
		// The result is 2, not the late 1, so the stale reply is passed over before this call's
		// own.
		client.Call(0, new Ints(2, 0, 0), result);
		assertEquals(2, result.values[0]);
		assertTrue(client.isClean());

		callAnsweredLate(client, 3, 0);
		// clean() reports success and leaves the client clean before the next call.
		assertTrue(client.clean());
		assertTrue(client.isClean());
		client.Call(0, new Ints(4, 0, 0), result);
		assertEquals(4, result.values[0]);
	}

	@Test
	public void timeoutInsideFragmentHeader() throws Exception {
		ClientTCP client = new ClientTCP(host, 1, 1, new LatePeer().server.getLocalPort());
		Ints result = new Ints(0);
		// A split of 2 sends half of the first fragment's four-byte record mark, so the timeout
		// falls inside the fragment header.
		callAnsweredLate(client, 1, 2);
		client.Call(0, new Ints(2, 0, 0), result);
		assertEquals(2, result.values[0]);
	}

	@Test
	public void close() throws Exception {
		ClientTCP client = new ClientTCP(host, 100000, 2, 111);
		assertFalse(client.hasBeenClosed());
		client.close();
		assertTrue(client.hasBeenClosed());
		// Once closed, the client is neither clean nor able to become clean.
		assertFalse(client.isClean());
		assertFalse(client.clean());
	}
}
