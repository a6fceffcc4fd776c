/*
 * Encodes and decodes a reply header: transaction id, a message type of 1, then a reply status
 * that picks the branch. Status 0 continues with a verifier and an accept status, plus a low/high
 * pair when that status is 2. Any other reply status is followed by a reject status, then either a
 * low/high pair (for 0) or one reason int.
 */
package JRPC;

/* 
 *  Reply type from RPC Protocol
 */

class ReplyHeader implements XDRType  {
	int xid;
	int rp_stat;
	Auth ar_verf;
	int ar_stat;
	int rj_stat;
	int low;
	int high;
	int rj_why;								   	
	
	public void xdr_encode(XDRStream stream) {
		stream.xdr_encode_int(xid);
		// 1 marks a reply message; xdr_decode rejects any other value.
		stream.xdr_encode_int(1);
		stream.xdr_encode_int(rp_stat);
		
		if (rp_stat == 0) {
			ar_verf.xdr_encode(stream);
			stream.xdr_encode_int(ar_stat);
			
			if (ar_stat == 2) {
				stream.xdr_encode_int(low);
				stream.xdr_encode_int(high);
			}
		} else {
			stream.xdr_encode_int(rj_stat);
			if (rj_stat == 0) {
				stream.xdr_encode_int(low);
				stream.xdr_encode_int(high);
			} else {
				stream.xdr_encode_int(rj_why);
			}
		}
	}
	
	public void xdr_decode(XDRStream stream) throws RPCError {
		xid = stream.xdr_decode_int();
		if (stream.xdr_decode_int() != 1) 
			throw new RPCError("Not a REPLY packet.");
		rp_stat = stream.xdr_decode_int();
		
		if (rp_stat == 0) {
			ar_verf = new Auth();
			ar_verf.xdr_decode(stream);
			ar_stat = stream.xdr_decode_int();
			
			if (ar_stat == 2) {
				low = stream.xdr_decode_int();
				high = stream.xdr_decode_int();
			}
		} else {
			rj_stat = stream.xdr_decode_int();
			if (rj_stat == 0) {
				low = stream.xdr_decode_int();
				high = stream.xdr_decode_int();
			} else {
				rj_why = stream.xdr_decode_int();
			}
		}
	}
}
