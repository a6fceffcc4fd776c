package JRPC;

/**
 * A caller's own XDRType for the tests: it encodes its ints and decodes as
 * many; with none it stands for void.
 */
class Ints implements XDRType {
	int[] values;

	Ints(int... v) {
		values = v;
	}

	public void xdr_encode(XDRStream stream) {
		for (int v : values)
			stream.xdr_encode_int(v);
	}

	public void xdr_decode(XDRStream stream) throws RPCError {
		for (int i = 0; i < values.length; i++)
			values[i] = stream.xdr_decode_int();
	}
}
