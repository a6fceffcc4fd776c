package JRPC;

/* 
 *  Implements stream used to encode/decode XDR types 
 */

public class XDRStream {
	// bit mask to tell the XDR if it is the last data fragment
	static final int kLAST_FRAGMENT = 0x80000000;

	/**
	 * Unread data is buffer[out..in), and in is also the next write index.
	 */
	protected byte[] buffer;
	protected int alloc_size;
	protected int in;
	protected int out;
	
	public XDRStream() {
		alloc_size = 1024;
		buffer = new byte[alloc_size];
		in = 0;
		out = 0;
	}

	public XDRStream(byte b[], int length) {
		alloc_size = 1024;
		// The caller's array is used directly, and its first length bytes are readable.
		buffer = b;
		in = length;
		out = 0;
	}
	
	public XDRStream(int alloc) {
		alloc_size = alloc;
		buffer = new byte[alloc_size];
		in = 0;
		out = 0;
	}
	
	public void put_byte(byte b) {
		if(in >= buffer.length) {
			byte [] p = buffer;
			buffer = new byte[p.length + alloc_size];
			System.arraycopy(p, 0, buffer, 0, p.length);
		}
		buffer[in++] = b;
	}

	public void put_bytes(byte b[], int n) {
		// The buffer grows by alloc_size and retries until n fits with one byte to spare. With
		// 1024 bytes, in 1000 and n 100, it becomes 2048.
		if (in + n >= buffer.length) {
			byte [] p = buffer;
			buffer = new byte[p.length + alloc_size];
			System.arraycopy(p, 0, buffer, 0, p.length);
			put_bytes(b,n);
		} else {
			System.arraycopy(b, 0, buffer, in, n);
			in += n;
		}
	}

	public byte get_byte() throws RPCError {
		if (out >= in) throw new RPCError("XDR stream empty.");
		byte b = buffer[out++];
		// Reading the last unread byte resets both indices, so the space is reused and get_length
		// returns 0.
		if (out == in) reset();
		return b;
	}

	public byte[] get_bytes(int n) throws RPCError {
		if(n < 0 || n > in - out)  throw new RPCError("XDR stream empty.");
		byte b[] = new byte[n];
		System.arraycopy(buffer,out,b,0,n);
		out += n;
		if(out == in) reset();
		return b;
	}

	public int get_length() {
		return in-out;
	}
	
	/**
	 * This returns a copy of the unread part only.
	 */
	public byte[] get_data() {
		byte b[] = new byte[in-out];
		System.arraycopy(buffer,out,b,0,in-out);
		return b;
	}
	
	public void reset() {
		in = 0;
		out = 0;
	}
	
	public void dump() {
		int i = out;
		
		int length = in;

		while (true) {
			int j;
			for (j=0; j<16; j++) {
				if (i+j >= length) {
					System.out.print("   ");
				} else {
				int by = buffer[i+j] & 0x00FF;
				String l = Integer.toString(by,16);
				if (l.length() == 1) l = "0"+l;
					System.out.print(l+" ");
				}
			}
			
			System.out.print("   ");
			
			for (j=0; j<16; j++)
				if (i+j < length) {
					char c = (char)buffer[i+j];
					if (c >= ' ' && c <= 'z') 
						System.out.print(c); 
					else System.out.print(".");
				}
			System.out.println("");
		
			if (i+j >= length) break;
			i += 16;
		}
	}
	
	public void xdr_encode_int(int x) {
		put_byte((byte)((x >> 24) & 0xFF));
		put_byte((byte)((x >> 16) & 0xFF));
		put_byte((byte)((x >>  8) & 0xFF));
		put_byte((byte) (x & 0xFF));
	}

	public int xdr_decode_int() throws RPCError {
		// Operands are evaluated left to right, so the first byte read becomes the most
		// significant.
		return ((get_byte() & 0xFF) << 24) |
               ((get_byte() & 0xFF) << 16) |
               ((get_byte() & 0xFF) <<  8) |
		       (get_byte() & 0xFF);
	}

	public void xdr_encode_long(long x) {
		xdr_encode_int((int)(x >> 32));
		xdr_encode_int((int)(x & 0xFFFFFFFFL));
	}
    
    /**
     * decode xdr encoded long (8 bytes)
     */
	public long xdr_decode_long() throws RPCError {
		// Masking keeps a negative low half from setting the upper 32 bits; a low int of -1 would
		// otherwise fill all 64.
		return ((xdr_decode_int() & 0xFFFFFFFFL) << 32) |
               ((xdr_decode_int() & 0xFFFFFFFFL) <<  0);
	}

	public void xdr_encode_short(short x) {
		// short, char and boolean each take a full four-byte slot.
		xdr_encode_int(x);
	}
	
	public short xdr_decode_short() throws RPCError {
		return (short)xdr_decode_int();
	}

	public void xdr_encode_char(char x) {
		xdr_encode_int(x);
	}
	
	public char xdr_decode_char() throws RPCError {
		return (char)xdr_decode_int();
	}
	
	public void xdr_encode_boolean(boolean x) {
		if (x) xdr_encode_int(1);
		else xdr_encode_int(0);
	}
	
	public boolean xdr_decode_boolean() throws RPCError {
		return (xdr_decode_int() == 0 ? false : true);
	}
	
	public void xdr_encode_opaque(byte[] data, int n) {
	    // Data is padded to a multiple of four: n = 5 gives n2 = 8 and three zero bytes.
	    int n2 = ((n + 3)/4)*4;
	    put_bytes(data, n);
	    for (int i=0; i<n2-n; i++)
			put_byte((byte)0);
	}
    
    /**
     * Decode xdr opaque bytes.
     * @param n the number of bytes to decode
     */
	public byte[] xdr_decode_opaque(int n) throws RPCError {
	    int n2 = ((n + 3)/4)*4;
	    byte[] data = get_bytes(n);
	    for (int i=0; i<n2-n; i++)
			get_byte();
	    return data;
	}
    
    /**
     * Encode xdr variable length opaque bytes
     * @param data the opaque bytes
     */
	public void xdr_encode_opaque(byte[] data) {
        xdr_encode_int(data.length);
        xdr_encode_opaque(data, data.length);
	}
    
    /**
     * Decode xdr variable length opaque bytes.
     * n = bytes to decode is defined by first int encoded in the filter
     */
	public byte[] xdr_decode_opaque() throws RPCError {
        int n = xdr_decode_int();
        // A negative length read here makes get_bytes throw.
        if(n!=0) {
            return xdr_decode_opaque(n);
        } else {
            return new byte[0];
        }
	}
	
	public void xdr_encode_float(float data) {
		xdr_encode_int(Float.floatToIntBits(data));
	}
	
	public float xdr_decode_float() throws RPCError {
		return Float.intBitsToFloat(xdr_decode_int());
	}

	public void xdr_encode_double(double data) {
		xdr_encode_long(Double.doubleToLongBits(data));
	}
	
	public double xdr_decode_double() throws RPCError {
		return Double.longBitsToDouble(xdr_decode_long());
	}
    
    public void xdr_encode_string(String s, int n) {
        byte[] b = new byte[n];
		for(int i = 0; i < n; i++) {
			// Each char is cut to its low 8 bits, so characters above 0xFF are altered. s must
			// have at least n chars.
			b[i] = (byte)s.charAt(i);
		}
        xdr_encode_opaque(b, n);
    }
    
    /**
     * decode xdr string.
     * @param n defines the number of chars in the xdr string,
     * n must match the chars in the string.
     */
    public String xdr_decode_string(int n) throws RPCError {
        byte[] b = xdr_decode_opaque(n);
        // Each byte is one char, as xdr_encode_string writes them.
        return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

	public void xdr_encode_string(String s) {
		// This counts chars, which matches the bytes written because each char becomes one byte.
		int n = s.length();
        xdr_encode_int(n);
        xdr_encode_string(s, n);
	}
	
    public String xdr_decode_string() throws RPCError {
		int n = xdr_decode_int();
        return xdr_decode_string(n);
	}
    
    /**
     *	Utility method for getting a String object from
     *	the stream (unicode compatible).
     *	@return the String object decoded
     *	@exception IllegalStateException if a UnsupportedEncodingException occurs
     *	@exception RPCError if an interruption or any other type of error occurs
     */
	public String xdr_decode_utf8_as_string()
		throws IllegalStateException, RPCError {
		
		// The length prefix counts UTF-8 bytes, not characters.
		byte[] b = xdr_decode_opaque();
		
		String s = null;
		
		try {
			s = new String(b, "UTF-8");
		} catch(Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
		
		return s;
	}
	
    
    /**
     *	Utility method for storing a String object wich
     *	corresponds to this instance to
     *	the stream in a unicode-compatible way.
     *	@param s the String object to store
     */
	public void xdr_encode_string_as_utf8(String s) throws IllegalStateException {
		try {
			xdr_encode_opaque(s.getBytes("UTF-8"));
		} catch(Exception e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
