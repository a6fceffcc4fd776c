package JRPC;

/**
 * A RPCInterruptedError is launched when a call is interrupted by 
 * an Interrupted I/O Exception. This error can be used to deliver the fact
 * that the client has a pending recovery state as a result of successive
 * interruptions of different calls through the same client.
 */

public class RPCInterruptedError extends RPCError {
	/**
	 * The message is empty; callers tell this error apart by type and must catch it before
	 * RPCError.
	 */
	public RPCInterruptedError() {
		super("");
	}
}
