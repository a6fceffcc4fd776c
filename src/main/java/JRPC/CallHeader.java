/*
 * Builds and parses the header of an outgoing call: transaction id, fixed message-type and
 * protocol-version words, program, version and procedure, then the credential and verifier blocks.
 * Decoding checks both fixed words and throws RPCError on any other value.
 */
package JRPC;

/* 
 *  Call type from RPC Protocol 
 */

class CallHeader implements XDRType  {
	public int xid;
	public int prog;
	public int vers;
	public int proc;
	public Auth cred;
	public Auth verf;
	
	public CallHeader() {
	}
	
	public CallHeader(int xidp, int progp, int versp, int procp) {
		xid = xidp;
		prog = progp;
		vers = versp;
		proc = procp;
		cred = new Auth();
		verf = new Auth();
	}

	public void xdr_encode(XDRStream stream)  {
		stream.xdr_encode_int(xid);
		// 0 marks a call message and 2 is the protocol version; xdr_decode accepts exactly these
		// values.
		stream.xdr_encode_int(0);
		stream.xdr_encode_int(2);  
		stream.xdr_encode_int(prog);
		stream.xdr_encode_int(vers);
		stream.xdr_encode_int(proc);

		cred.xdr_encode(stream);
		verf.xdr_encode(stream);

	}

	public void xdr_decode(XDRStream stream) throws RPCError {
		xid = stream.xdr_decode_int();
		if (stream.xdr_decode_int() != 0)
			throw new RPCError("Not a CALL packet.");
		if (stream.xdr_decode_int() != 2)
			throw new RPCError("Bad RPC version.");
		prog = stream.xdr_decode_int();
		vers = stream.xdr_decode_int();
		proc = stream.xdr_decode_int();

		cred = new Auth();
		cred.xdr_decode(stream);	
		verf = new Auth();
		verf.xdr_decode(stream);
	}
}
