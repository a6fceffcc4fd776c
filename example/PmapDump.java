import java.net.InetAddress;

import JRPC.ClientTCP;
import JRPC.RPCError;
import JRPC.XDRStream;
import JRPC.XDRType;

/**
 * Lists what a host's portmapper has registered: program 100000, version 2,
 * procedure 4 (DUMP), over TCP on port 111.
 * Run: java -cp target/classes example/PmapDump.java localhost
 */
public class PmapDump {
	// DUMP takes no arguments
	static class Void implements XDRType {
		public void xdr_encode(XDRStream stream) { }
		public void xdr_decode(XDRStream stream) { }
	}

	// DUMP returns a list: a boolean before each mapping, false at the end
	static class Mappings implements XDRType {
		public void xdr_encode(XDRStream stream) { }
		public void xdr_decode(XDRStream stream) throws RPCError {
			System.out.println("   program vers proto   port");
			while (stream.xdr_decode_boolean()) {
				int prog = stream.xdr_decode_int();
				int vers = stream.xdr_decode_int();
				int prot = stream.xdr_decode_int();
				int port = stream.xdr_decode_int();
				System.out.printf("%10d %4d %5s %6d%n", prog, vers, prot == 6 ? "tcp" : prot == 17 ? "udp" : "" + prot, port);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		InetAddress host = InetAddress.getByName(args.length > 0 ? args[0] : "localhost");
		ClientTCP client = new ClientTCP(host, 100000, 2, 111);
		try {
			client.Call(4, new Void(), new Mappings());
		} finally {
			client.close();
		}
	}
}
