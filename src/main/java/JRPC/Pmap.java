package JRPC;

import java.io.IOException;
import java.net.InetAddress;

/* 
 *  Mapping type from the Portmapper Protocol (version 2): the GETPORT
 *  argument, whose port is filled by the reply
 */

class Pmap implements XDRType {
	int prog;
	int vers;
	int prot;
	int port;

	public Pmap(int progp, int versp, int protp, int portp) {
		prog = progp;
		vers = versp;
		prot = protp;
		port = portp;
	}

	public void xdr_encode(XDRStream stream) {
		stream.xdr_encode_int(prog);
		stream.xdr_encode_int(vers);
		stream.xdr_encode_int(prot);
		stream.xdr_encode_int(port);
	}

	public void xdr_decode(XDRStream stream) throws RPCError {
		port = stream.xdr_decode_int();
	}

	/**
	 * Asks the portmapper of the host for the port of prog, vers and prot.
	 * @param host the server address.
	 * @return the port, 0 if the program is not registered.
	 */
	public int getPort(InetAddress host) throws RPCError, IOException {
		// the portmapper: program 100000, version 2, at its well-known port 111
		ClientUDP pmap = new ClientUDP(host, 100000, 2, 111);
		try {
			// procedure 3 is GETPORT
			pmap.Call(3, this, this);
		} finally {
			pmap.close();
		}
		return port;
	}
}
