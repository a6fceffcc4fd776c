package JRPC;

import java.io.IOException;
import java.io.OutputStream;

/**
 * XDROutputStream is a XDRStream that sends what is encoded in it
 * to an output stream as one record-marked fragment.
 */
class XDROutputStream extends XDRStream {
	// the underlying output stream that takes the data
	protected OutputStream output;

	public XDROutputStream(OutputStream outp) {
		output = outp;
	}

	/**
	 * Encodes the call header and the parameters into the buffer, then sends
	 * them as the last fragment of a record.
	 * It is the caller's responsibility to reset() the buffer first.
	 * @param call_header the xdr call header object
	 * @param in the parameters of the call
	 */
	void xdr_encode(CallHeader call_header, XDRType in) throws IOException {
		call_header.xdr_encode(this);
		in.xdr_encode(this);

		// the record mark: the length, with the bit of the last fragment set
		XDRStream record = new XDRStream();
		record.xdr_encode_int(get_length() | kLAST_FRAGMENT);
		record.put_bytes(get_data(), get_length());
		output.write(record.get_data());
		output.flush();
	}
}
