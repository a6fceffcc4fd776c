package JRPC;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * The <b>ClientTCP</b> class is a RPC Client using the TCP protocol.
 */


public class ClientTCP extends ClientGeneric {
	
	// bit mask to tell the XDR if it is the last data fragment
	static final int kLAST_FRAGMENT = 0x80000000;
	
	// the socket stream
	Socket sock;
	
	// the output stream
	OutputStream outp;
	
	// the xdr stream for output
	XDROutputStream xdrsout;
	
	// the input stream
	InputStream inp;
	
	// the xdr stream for input
	XDRInputStream xdrsin;
	
	/**
	 * Initializes the client. Searches the portmapper to find the program properties.
	 * @param host the server address.
	 * @param prog the program id.
	 * @param vers the version id.
	 */
	 
	public ClientTCP(InetAddress host, int prog, int vers) throws RPCError, IOException {
		super(host,prog,vers);

      		// query the portmapper for port
      		Pmap p = new Pmap(prog, vers, 6, 0);
      		ServerPort = p.getPort(host);

     		// A port of 0 from the lookup counts as unavailable, and the check runs before any
     		// socket is opened.
     		if (ServerPort == 0) throw new RPCError("Server not available.");

	    	// open the socket for ip host and port
		sock = new Socket(host, ServerPort);

		outp = sock.getOutputStream();
		// XDRInputStream keeps an already buffered stream as it is and wraps it only when it is
		// unbuffered.
		inp = new BufferedInputStream( sock.getInputStream() );

		// set the xdr_stream
		xdrsin = new XDRInputStream(inp);
		xdrsout = new XDROutputStream(outp);

		connected = true;
		// Every blocking read gets this timeout. An expiry surfaces from xdrsin as
		// RPCInterruptedError and leaves the socket open.
		sock.setSoTimeout(Timeout);
        }
        
        /**
	 * Initializes the client on the given port.
	 * @param host the server address.
	 * @param prog the program id.
	 * @param vers the version id.
	 * @param port the tcp port to connect for this program.
	 */
        
	public ClientTCP(InetAddress host, int prog, int vers, int port) throws IOException {
		super(host,prog,vers);
		
		// open the socket for ip host and port
		sock = new Socket(host, port);
	
		outp = sock.getOutputStream();
                inp = new BufferedInputStream( sock.getInputStream() );

		// set the xdr_stream
		xdrsin = new XDRInputStream(inp);
		xdrsout = new XDROutputStream(outp);
		
		ServerPort = port;

		connected = true;
		
		sock.setSoTimeout(Timeout);
	}

	/**
	 * Calls the arbitrary program and version in the remote host.
	 * @param prog the program identifier inside the remote host.
	 * @param vers the version identifier inside program.
	 * @param proc the procedure identifier inside the prog and vers.
	 * @param in the parameters of the call.
	 * @param out the results of the call.
	 */		
	 
	public void Call(int prog, int vers, int proc, XDRType in, XDRType out) throws RPCError, IOException {
		// used the generic RPC Call header
		CallHeader call_header = new CallHeader(rand.nextInt(),prog, vers,proc);
		
		try {
            // reset() clears only the buffer indices. xdrsin keeps its fragment and interrupt
            // state, so xdr_decode can discard what an interrupted earlier call left unread.
            xdrsout.reset();
            xdrsin.reset();
            
			xdrsout.xdr_encode(call_header, in);
			xdrsin.xdr_decode(call_header, out);
		
		} catch(RPCInterruptedError e) {
			throw e;
			
		} catch(RPCError e) {
            // Any other failure leaves the input at an unknown point in a reply, so the connection
            // is closed.
            close();
            throw e;
            
        } catch(IOException e) {
            close();
            throw e;
		}
	}
	
	/**
	 * Closes the remote host connection.
	 */
	public void close() {
		// Calling close() more than once is harmless, and hasBeenClosed also notices a socket
		// closed elsewhere.
		if (!hasBeenClosed()) {
			connected = false;
			try {
				sock.close();
			} catch (IOException e) {
				// do nothing
			}
		}
	}
	
	/**
	 * Sets the client timeout (in milliseconds).
	 */
	public void setTimeout(int msecs) {
		Timeout = msecs;
		try {
			// The new value applies to the open socket at once; 0 disables the read timeout.
			sock.setSoTimeout(Timeout);
		} catch (SocketException e) {
			// do nothing
		}
	}
	
	/**
	 * Returns true if the client is closed (no longer connected).
	 */
	public boolean hasBeenClosed() {
        
        if(connected) {
            // connected only ever changes from true to false here, never back.
            connected = ! sock.isClosed();
        }
        
        return ! connected;
	}
    
    /**
     * Returns true if the state of the input stream of this client is 
     * currently synchronized with the non-interrupted calls which
     * have been executed so far through this client. 
     * Since interruption of a call o the client is an asynchronous event, 
     * its effect on execution though this client is always pending 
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
        return ! hasBeenClosed() && xdrsin.isClean();
    }
    
    /**
     * If this method returns true, then, upon return, 
     * this client is not closed 
     * and fully handles the effects of all interrupted call executions. 
     * By "fully handles" we mean that all previous
     * interrupted calls are fully aborted and that the  
     * input stream of the client is synchronized 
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
     *	 if this client has been closed and cannot be cleaned, then false is returned.
     *	 However, if this method returns true, then not only client will be clean
     *	 but it is also guaranteed not to have been closed.
     */
    public boolean clean() {
        if( ! hasBeenClosed() ) {
        	try {
        		// An interruption while draining keeps the partial progress and the open socket,
        		// so a later clean() can resume. Any other failure closes the client.
        		xdrsin.clean();
        		return true;
        	} catch(RPCInterruptedError e) {
        		return false;
        	} catch(Exception e) {
        		close();
        		return false;
        	}
        }
        return false;
    }
}
