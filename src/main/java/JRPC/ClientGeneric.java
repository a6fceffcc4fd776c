package JRPC;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;

/**
 * The <b>ClientGeneric</b> class is the Client Interface.
 */

public abstract class ClientGeneric {
        
	// realtime timeout for the client
   	static final int kTIMEOUT = 25000;
	
	// random generator for call id
	static Random rand = new Random(); 
	
	// the server address, program and version
	InetAddress ServerHost; 
	int ServerProg, ServerVers;
	
	// the  port
	int ServerPort;
	
	// realtime timeout for the client
	int Timeout;
	
	// state variable
	boolean connected;

	/**
	 * Subclasses open their transport first and only then set connected; Timeout starts at
	 * kTIMEOUT, 25000 ms.
	 */
	public ClientGeneric(InetAddress host, int prog, int vers) {
		ServerHost = host;
		ServerProg = prog;
		ServerVers = vers;
		Timeout = kTIMEOUT;
		connected = false;
	}

	/**
	 * Calls the serverProg and serverVers of the remote host.
	 * @param proc the procedure identifier inside the serverProg and serverVers.
	 * @param in the parameters of the call.
	 * @param out the results of the call.
	 */
	public void Call(int proc, XDRType in, XDRType out) throws RPCError, IOException {
		// Only this short form checks connected; the explicit overload goes straight to the
		// transport.
		if (! connected) throw new RPCError("Uninitialized Client");
		Call(ServerProg,ServerVers,proc,in,out);
	}

	/**
	 * Calls the arbitrary program and version in the remote host.
	 *
	 * @param prog the program identifier inside the remote host.
	 * @param vers the version identifier inside program.
	 * @param proc the procedure identifier inside the prog and vers.
	 * @param in the parameters of the call.
	 * @param out the results of the call.
	 */
	public abstract void Call(int prog, int vers, int proc, XDRType in, XDRType out) throws RPCError, IOException;

	/**
	 * Closes the remote host connection.
	 */
	public abstract void close();

	/**
	 * Sets the client timeout (in milliseconds).
	 */
	public abstract void setTimeout(int msecs);

	/**
	 * Returns the client timeout. (in milliseconds).
	 */
	public int getTimeout() { return Timeout; }
    
    /**
     * Returns true if the client is closed. False otherwise.
     */
    public abstract boolean hasBeenClosed();

    /**
     * Returns true if the state of the input stream of this client is 
     * currently synchronized with the non-interrupted calls which
     * have been executed so far through this client. 
     * Since interruption of a call o the client is an asynchronous event, 
     * its effect on execution through the client is always pending 
     * until some new call is successfully executed through the client 
     * and synchronization of the input stream of the client gets processed.
     * Once initiated, synchronization of the input stream of a client must run
     * to completion, or the client must be closed, before further processed
     * is allowed on the client. This method does not actually perform
     * any synchronization. Any interrupted call on the client whose
     * effect is already present in the input stream of the client
     * is treated as non-interrupted for the purposes of this method.
     */
    public boolean isClean() {
        // The base class can neither report nor perform input synchronization. ClientTCP overrides
        // this method and clean(); ClientUDP does not, so its callers get this exception.
        throw new UnsupportedOperationException();
    }

    /**
     * If this method returns true, then, upon return, 
     * the this client is not closed 
     * and fully handles the effects of all interrupted call executions 
     * on this client. By "fully handles" we mean that all previous
     * interrupted calls are fully aborted and that the  
     * input stream of this client is synchronized 
     * up to the immediately preceding successful execution of a non-interrupted call
     * through the client. 
     * If this method return false, then nothing is required 
     * from the rest of the system.
     * This method is intended for use only by the provider of this client.
     * @return true if and only if this method performed client synchronization
     *   as described above. This return value is indicative but not
     *   conclusive because of the asynchronous nature of call interruption. 
     *   Not returning true does not necessarily mean that
     *   no client synchronization actually occurred;
     *   it may only mean that synchronization will occur in the future.
     *   According to this method's definition, returning true does mean that 
     *   synchronization has occurred.
     */
    public boolean clean() {
        // Same as isClean(): it is supported only where a subclass overrides it.
        throw new UnsupportedOperationException();
    }
    
}
