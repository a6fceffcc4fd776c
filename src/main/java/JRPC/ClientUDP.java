package JRPC;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The <b>ClientUDP</b> class is a RPC Client using the UDP protocol.
 */

public class ClientUDP extends ClientGeneric {
	
	// max size of the datagram
	static final int kUDPMSGSIZE = 8800;
	/**
	 * This is the receive timeout for each attempt. Each expiry resends the same datagram until
	 * Timeout has passed since the first send.
	 */
	static final int kRETRYTIMEOUT = 5000;
	
	// polling frequency for the reception of datagrams
	static final int POLLINGFREQ = 0;
	
	// the server socket
	DatagramSocket sock;
	
	// the xdr_stream
	XDRStream xdrsout;
	
	// retry timeout               
	int RetryTimeout = kRETRYTIMEOUT;

	/**
	 * Inits the client. Find the program properties using the portmapper.
	 * @param host the server address.
	 * @param prog the program id.
	 * @param vers the version id.
	 */
	public ClientUDP(InetAddress host, int prog, int vers) throws RPCError, IOException {
		super(host,prog,vers);
		
		// query the portmapper for port
		Pmap p = new Pmap(prog, vers, 17, 0);
		ServerPort = p.getPort(host);
		
		if (ServerPort == 0) throw new RPCError("Server not available.");
		
		// open the socket for ip host and port
		sock = new DatagramSocket();
		
		// set the xdr_stream
		xdrsout = new XDRStream();
		
		connected = true;
		
		// set the retry timeout
		sock.setSoTimeout(kRETRYTIMEOUT);
	}
    
    /**
	 * Inits the client on the given port.
	 * @param host the server address.
	 * @param prog the program id.
	 * @param vers the version id.
     * @param port the tcp/udp port to connect for this program.
     */
	public ClientUDP(InetAddress host, int prog, int vers, int port) throws IOException {
		super(host,prog,vers);
		
		ServerPort = port;

		// open the socket for ip host and port
		sock = new DatagramSocket();
		
		// set the xdr_stream
		xdrsout = new XDRStream();
		
		connected = true;
		
		// set the retry timeout
		sock.setSoTimeout(kRETRYTIMEOUT);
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
		CallHeader call_header = new CallHeader(rand.nextInt(),prog, vers, proc);
        
        // The same buffer serves every call, so it is cleared before this call is encoded.
        xdrsout.reset();
		
		// encode the call header
		call_header.xdr_encode(xdrsout);
		
		// encode the parameters
		in.xdr_encode(xdrsout);
		
		// fill the packet to be send
		DatagramPacket pout = new DatagramPacket(xdrsout.get_data(),
                                    xdrsout.get_length(),
													ServerHost,
													ServerPort);

		// send it through the socket
        sock.send(pout);
		
		// start the time counter
		long start_time = System.currentTimeMillis();
		
		// Loop for the reply from the server 
		ReplyHeader reply_header = new ReplyHeader();
		
                
        // Replies whose xid differs, such as late answers to earlier calls, are dropped and
        // receiving continues with a fresh buffer.
        while(true) {
            // buffer for the reply datagram
            DatagramPacket pin = new DatagramPacket(new byte[kUDPMSGSIZE],
                                                kUDPMSGSIZE);
            
            while (true) {
                try {                    
                    //receive udp datagram
                    sock.receive(pin);
                    
                } catch (InterruptedIOException e) {
                    // resend your request
                    
                    // check if you get a timeout
                    long act_time = System.currentTimeMillis();
                    
                    // With Timeout 25000 and a 5000 ms retry, about five sends go out before RPC
                    // Timeout. A Timeout of 0 or less retries forever.
                    if ( Timeout > 0 && act_time-start_time > Timeout)
                        throw new RPCError("RPC Timeout.");
                    
                    // send it through the socket
                    sock.send(pout);
                    continue;
                
                //ERROR handler
                } catch (IOException e) {
                    throw new RPCError("I/O Error.");
                }

                break;
            }
		// decode the header
		XDRStream xdrsin = new XDRStream(pin.getData(), pin.getLength());
		// receive cuts datagrams to kUDPMSGSIZE, 8800 bytes, so a larger reply runs out of data
		// while it is decoded.
		reply_header.xdr_decode( xdrsin );
            if(reply_header.xid == call_header.xid) {
		if (reply_header.rp_stat != 0)
			throw new RPCError("Request rejected.");

		if (reply_header.ar_stat != 0)
			throw new RPCError("Request unsuccessful.");

		out.xdr_decode(xdrsin);
		return;
            }
        }
	}
	
	/**
	 * Closes the remote host connection.
	 */
	public void close() {
		sock.close();
		connected = false;
	}
	
	/**
	 * Sets the client timeout (in milliseconds).
	 */
	public void setTimeout(int msecs) {
		// Only the overall deadline changes here. The socket keeps its per-receive timeout,
		// RetryTimeout.
		Timeout = msecs;
	}
	
	/**
	 * Returns true if the client is closed (no longer connected).
	 */
	public boolean hasBeenClosed() {
        // If a datagram is already waiting, the probe receive takes and drops it, and the socket
        // is then reported as open.
        boolean retval = false;
        
        // a receive with a very short timeout times out on an open socket
        // and fails with an I/O error on a closed one
		try {
			try {
				sock.setSoTimeout(1);
				sock.receive(new DatagramPacket(new byte[1],1));
			} finally {
				// retval is still false at this point, so the socket timeout is always reset to
				// RetryTimeout.
				if(!retval) {
					sock.setSoTimeout(RetryTimeout);
				}
			}
        } catch (InterruptedIOException ex) {
            retval = false;

        } catch (IOException ex) {
            retval = true;
        }
        return retval;
	}
}
