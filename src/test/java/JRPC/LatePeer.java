package JRPC;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * A RPC peer over TCP on the loopback address, for the tests. A call's
 * arguments are three ints: value, split and delay. The reply carries value
 * as its result, in two fragments; its first split bytes go at once and the
 * rest after delay ms. Procedure 1 is denied.
 */
class LatePeer extends Thread {
	ServerSocket server;

	LatePeer() throws Exception {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		setDaemon(true);
		start();
	}

	public void run() {
		try (Socket sock = server.accept()) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			while (true) {
				byte[] call = new byte[in.readInt() & ~ClientTCP.kLAST_FRAGMENT];
				in.readFully(call);
				XDRStream args = new XDRStream(call, call.length);
				CallHeader call_header = new CallHeader();
				call_header.xdr_decode(args);
				int value = args.xdr_decode_int(), split = args.xdr_decode_int(), delay = args.xdr_decode_int();

				ReplyHeader reply_header = new ReplyHeader();
				reply_header.xid = call_header.xid;
				reply_header.ar_verf = new Auth();
				reply_header.rp_stat = call_header.proc == 1 ? 1 : 0;
				reply_header.rj_stat = 1;
				XDRStream reply = new XDRStream();
				reply_header.xdr_encode(reply);
				if (reply_header.rp_stat == 0)
					reply.xdr_encode_int(value);
				byte[] body = reply.get_data();

				XDRStream record = new XDRStream();
				record.xdr_encode_int(8);
				record.put_bytes(body, 8);
				record.xdr_encode_int((body.length - 8) | ClientTCP.kLAST_FRAGMENT);
				record.put_bytes(Arrays.copyOfRange(body, 8, body.length), body.length - 8);
				byte[] bytes = record.get_data();

				out.write(bytes, 0, split);
				out.flush();
				Thread.sleep(delay);
				out.write(bytes, split, bytes.length - split);
			}
		} catch (Exception e) {
			// the client has gone
		}
	}
}
