package JRPC;

/**
 * A RPCError is thrown when an XDR decode or a RPC call fails; the message
 * tells why.
 */

public class RPCError extends Exception {
	public RPCError(String msg) {
		super(msg);
	}
}
