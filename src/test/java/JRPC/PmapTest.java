/*
 * Checks that the ClientTCP and ClientUDP constructors without a port look it up through the
 * portmapper on loopback, and that an unregistered program makes both throw.
 */
package JRPC;

import static org.junit.Assert.*;

import java.net.InetAddress;

import org.junit.Test;

/**
 * The three-argument constructors ask rpcbind, on the loopback address, for
 * the port.
 */
public class PmapTest {
	static final InetAddress host = InetAddress.getLoopbackAddress();

	@Test
	public void findsThePortThroughThePortmapper() throws Exception {
		ClientTCP tcp = new ClientTCP(host, 100000, 2);
		// rpcbind sits at 111 on both transports, so the looked-up ServerPort is 111.
		assertEquals(111, tcp.ServerPort);
		tcp.Call(0, new Ints(), new Ints());
		tcp.close();

		ClientUDP udp = new ClientUDP(host, 100000, 2);
		assertEquals(111, udp.ServerPort);
		udp.Call(0, new Ints(), new Ints());
		udp.close();
	}

	@Test
	public void unregisteredProgram() throws Exception {
		try {
			// The lookup finds no port for this unregistered program, so construction fails with
			// RPCError.
			new ClientTCP(host, 0x2000abcd, 1);
			fail();
		} catch (RPCError e) {
			assertEquals("Server not available.", e.getMessage());
		}
		try {
			new ClientUDP(host, 0x2000abcd, 1);
			fail();
		} catch (RPCError e) {
			assertEquals("Server not available.", e.getMessage());
		}
	}
}
