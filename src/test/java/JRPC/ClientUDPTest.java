/*
 * Exercises ClientUDP against rpcbind on loopback port 111 and against a bound socket that never
 * replies. The first test queues a reply with a foreign xid before calling, then runs GETPORT, a
 * version 3 GETADDR and a call to an unsupported version. The second checks the resend timing and
 * the timeout message. The last checks that the clean operations are not supported for UDP.
 */
package JRPC;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

/**
 * ClientUDP against rpcbind on port 111 of the loopback address, and against
 * a socket that never answers.
 */
public class ClientUDPTest {
	static final InetAddress host = InetAddress.getLoopbackAddress();

	@Test
	public void callsRpcbindAndDropsOtherReplies() throws Exception {
		ClientUDP client = new ClientUDP(host, 100000, 2, 111);

		// a reply to some other call, with port 4242, waits first
		ReplyHeader stale = new ReplyHeader();
		stale.xid = 42;
		stale.ar_verf = new Auth();
		XDRStream reply = new XDRStream();
		stale.xdr_encode(reply);
		reply.xdr_encode_int(4242);
		try (DatagramSocket peer = new DatagramSocket(0, host)) {
			peer.send(new DatagramPacket(reply.get_data(), reply.get_length(), host, client.sock.getLocalPort()));
		}
		// prot 17 asks for the UDP port.
		Pmap map = new Pmap(100000, 2, 17, 0);
		client.Call(3, map, map);
		assertEquals(111, map.port);

		ClientTCPTest.Rpcb rpcb = new ClientTCPTest.Rpcb();
		client.Call(100000, 3, 3, rpcb, rpcb);
		assertEquals("", rpcb.addr);

		try {
			// Version 5 lies outside rpcbind's versions 2 to 4, so the reply is expected to be
			// unsuccessful.
			client.Call(100000, 5, 0, new Ints(), new Ints());
			fail();
		} catch (RPCError e) {
			assertEquals("Request unsuccessful.", e.getMessage());
		}
		client.close();
	}

	@Test
	public void resendsEveryFiveSecondsUntilTimeout() throws Exception {
		try (DatagramSocket peer = new DatagramSocket(0, host)) {
			ClientUDP client = new ClientUDP(host, 1, 1, peer.getLocalPort());
			assertFalse(client.hasBeenClosed());
			// With a 6000 ms timeout and a resend every five seconds, the silent peer should get
			// exactly two copies of the call.
			client.setTimeout(6000);
			try {
				client.Call(0, new Ints(), new Ints());
				fail();
			} catch (RPCError e) {
				assertEquals("RPC Timeout.", e.getMessage());
			}

			peer.setSoTimeout(100);
			DatagramPacket first = new DatagramPacket(new byte[100], 100), again = new DatagramPacket(new byte[100], 100);
			peer.receive(first);
			peer.receive(again);
			// Both datagrams hold the same bytes, so the resend keeps the call's xid.
			assertArrayEquals(first.getData(), again.getData());
			try {
				// A third receive has to time out, because nothing is sent after the call gives
				// up.
				peer.receive(again);
				fail();
			} catch (SocketTimeoutException e) {
			}
		}
	}

	@Test
	public void close() throws Exception {
		ClientUDP client = new ClientUDP(host, 100000, 2, 111);
		try {
			// Both isClean and clean throw UnsupportedOperationException on a UDP client.
			client.isClean();
			fail();
		} catch (UnsupportedOperationException e) {
		}
		try {
			client.clean();
			fail();
		} catch (UnsupportedOperationException e) {
		}
		client.close();
		assertTrue(client.hasBeenClosed());
	}
}
