package JRPC;

/**
 * The <b>XDRType</b> interface is implemented by every value that goes
 * through an XDR stream: the arguments and the results of a call.
 */

public interface XDRType {
	public void xdr_encode(XDRStream stream);

	public void xdr_decode(XDRStream stream) throws RPCError;
}
