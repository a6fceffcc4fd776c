/*
 * Carries an auth field, an int flavor plus an opaque body, encoded as that int then a
 * length-prefixed, zero-padded byte run.
 */
package JRPC;

/* 
 *  Auth type from XDR Protocol
 */

class Auth implements XDRType {
	int flavor;
	byte [] stuff;
	
	public Auth() {
		flavor = 0;		
		stuff = new byte[0];
	}
	
	public void xdr_encode(XDRStream stream) {
		stream.xdr_encode_int(flavor);
		stream.xdr_encode_opaque(stuff);
	}

	public void xdr_decode(XDRStream stream) throws RPCError {
		flavor = stream.xdr_decode_int();
		stuff = stream.xdr_decode_opaque();
	}
}
