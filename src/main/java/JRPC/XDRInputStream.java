package JRPC;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * XDRInputStream is a XDRStream that only allows for
 * data to be retrieved from it. That is, put operations throw an
 * IllegalStateException whenever they are invoked.
 * XDRInputStream also exhibits interruption recovery features.
 * Whenever an InterruptedIOException is caught, the stream recog-
 * nizes the condition and auto-recovers for the next operation.
 */
class XDRInputStream extends XDRStream {
    //the underlying input stream that provides the data
  protected InputStream input;
  //the number of bytes that remain until the end of a RPC fragment is reached.
  protected int byteCount;
  //is this record the last one?
  protected boolean lastDataFragment;
  //temporal storage to retrive record header
  protected byte[] header;
  //used to decode the reply header of an pc call
  protected ReplyHeader reply_header;
  //is not zero if there are still bytes to be read from a previous call
  //(an interruption in the middle of the header retrieval might come from 
  //a call being interrupted).
  protected int bytesReadForHeaderBeforeInterrupt;
  
  /**
   * The base buffer gets size 0 because both getters are overridden and read from the socket.
   * Starting with lastDataFragment true and byteCount 0 makes the stream clean before any reply.
   */
  public XDRInputStream(InputStream inp) throws IOException {
    super(0);
    if ( inp instanceof BufferedInputStream ) {
      input = inp;
    } else {
      input = new BufferedInputStream( inp );
    }
    byteCount = 0;
    lastDataFragment = true;
    header = new byte[4];
    reply_header = new ReplyHeader();
    bytesReadForHeaderBeforeInterrupt = 0;
  }

  /**
   * For this implementation, this is ignored.
   * If, at some point, an interuption of the input stream should occur,
   * recovery is performed automatically.
   */
  public void setTimeout(long time_in_ms) { }

  /**
   * Closes the input stream
   * @exception IOException in case of error
   */
  public void close() throws IOException {
    input.close();
  }

  /**
   * Not implemented for this version
   * @exception IllegalStateException always
   */
  public void put_byte(byte b) throws IllegalStateException {
    throw new IllegalStateException();
  }

  /**
   * Not implemented for this version
   * @exception IllegalStateException always
   */
  public void put_bytes(byte[] b, int n) throws IllegalStateException {
    throw new IllegalStateException();
  }

  /**
   * @return true iff this stream is syncrhonized with its source, 
   * that is, 
   * iff, considering all the invocations so far, those that 
   * have no exiting effect have not had their reading phase 
   * (the retrieval of fragment headers from the stream) 
   * interrupted and those with explicit (destructive) effect 
   * on this stream have not had their reading phase interrupted 
   * either. Interruption on a call runs from the moment it happens 
   * until it is guaranteed to have been handled 
   * once a recovery action is performed.
   * Due to the asynchronous nature of interruption on calls,
   * the real status of the stream may virtually always be different
   * from the one returned by this method. This method thus 
   * provides no practical guarantee that the stream is actually clean.
   */
  public boolean isClean() {
    // Clean means there is no half-read fragment header and no unread byte in the last fragment.
    return bytesReadForHeaderBeforeInterrupt == 0
            && lastDataFragment
            && byteCount == 0;
  }

  /**
   * Retrieves the next byte from the input.
   * Unlike its counterpart in XDROutputStream, this byte
   * can be negative.
   */
  public byte get_byte() throws RPCError {

    // At the end of a fragment, the next fragment header is read first. Reading past the last
    // fragment fails.
    if(byteCount <= 0 && ! lastDataFragment)
      getNumBytesInStream();
    if(byteCount <= 0)
      throw new RPCError("No more data on the stream");

    int b;

    try {

      b = input.read();
      if(b==-1)
        throw new RPCError("I/O Error (EOF).");
      byteCount--;

    } catch (InterruptedIOException e) {
      // Bytes consumed before the timeout are subtracted, so byteCount stays in step with the
      // socket for a later clean().
      byteCount -= e.bytesTransferred;
      throw new RPCInterruptedError();

    } catch(RPCError e) {
      throw e;

    } catch (IOException e) {
      throw new RPCError("I/O Error (Server Problem).");
    }

    return (byte)(b&0xFF);
  }

  /**
   * Retrieves the specified number of bytes from the input.
   * @param n the number of bytes to retrieve
   * @exception RPCError if, during the operation, an attempt to retrieve
   * data when the stream was empty was made.
   */
  public byte[] get_bytes(int n) throws RPCError {

    if(n < 0)
      throw new RPCError("Bad data length on the stream");
    // no byte asked for, such as an empty string at the end of a reply, needs none left
    if(n == 0)
      return new byte[0];

    // the buffer grows with the data actually received
    byte[] b = new byte[Math.min(n, 1024)];
    int pos = 0;
    int bytes = 0;

    if(byteCount <= 0 && ! lastDataFragment)
      getNumBytesInStream();
    if(byteCount <= 0)
      throw new RPCError("No more data on the stream");
    try {
      // the data may span several fragments
      while(pos < n) {
        if(byteCount <= 0) {
          if(lastDataFragment)
            throw new RPCError("I/O Error (EOF).");
          getNumBytesInStream();
          continue;
        }

        // Doubling is capped at n. For n = 5000 the buffer goes 1024, 2048, 4096, 5000, so a large
        // length from the wire costs memory only as bytes arrive.
        if(pos == b.length) {
          byte[] p = b;
          b = new byte[(int)Math.min(n, 2L * p.length)];
          System.arraycopy(p, 0, b, 0, pos);
        }

        // A read never crosses the fragment end or the buffer end, and it may return fewer bytes
        // than asked.
        int numBytesToGet = byteCount < n-pos ? byteCount : n-pos;
        if(numBytesToGet > b.length - pos)
          numBytesToGet = b.length - pos;

        bytes = input.read(b, pos, numBytesToGet);
        if(bytes == -1)
          throw new RPCError("I/O Error (EOF).");
        byteCount -= bytes;
        pos += bytes;
      }
    } catch (InterruptedIOException e) {
      // Bytes already placed in b are lost to the caller, but byteCount still accounts for them.
      byteCount -= e.bytesTransferred;
      throw new RPCInterruptedError();
      
    } catch(RPCError e) {
      throw e;
      
    } catch (IOException e) {
      throw new RPCError("I/O Error (Server Problem).");
    }
    
    return b;
  }

  /**
   * It is the caller's responsibility to start the decoding
   * at the beginning of the stream (issuing reset() if necessary).
   * @param call_header a reference to the xdr call header object
   * @param out a generic xdr object for the remaining data to be decoded
   * and checked agains the expected reply
   */
  void xdr_decode(CallHeader call_header, XDRType out) throws RPCError {

    // clean() runs on every pass. Leftovers of interrupted calls, and bodies of replies with
    // another xid, are skipped before the next header is read.
    do {
      //erase the remaining data from the call that has interrumped this one
      clean();

      // a new reply starts with a fragment header
      lastDataFragment = false;

      // byteCount is 0 after clean(), so the first byte read here triggers the fragment header
      // read.
      reply_header.xdr_decode(this);

    } while(reply_header.xid != call_header.xid);

    if (reply_header.rp_stat != 0)
      throw new RPCError("Request rejected.");

    if (reply_header.ar_stat != 0)
      throw new RPCError("Request unsuccessful.");

    out.xdr_decode(this);

    // out must consume the reply exactly. A pending empty fragment header is read, and any byte
    // left over fails as Reply corrupted.
    if(byteCount<=0 && ! lastDataFragment)
      getNumBytesInStream();

    if(! isClean()) {
      throw new RPCError("Reply corrupted.");
    }
  }

  /**
   * Reads the header of a fragment to retrieve the number
   * of bytes in the fragment and whether it is the last fragment of the stream.
   * Used primarily by get_byte and get_bytes to refresh
   * their fragment info before proceeding with reading the data.
   * In case of an InterruptedIOException the number of header bytes
   * read so far is recorded, so that reading of the header can be
   * resumed later.
   * @param numBytesAlreadyRead the number of header bytes already read
   * @exception RPCError if an interruption or any other type of error occurs
   */
  protected void getNumBytesInStream(int numBytesAlreadyRead) throws RPCError {
    // Header bytes from an interrupted attempt are still in header, so reading resumes at that
    // offset.
    int numRead = numBytesAlreadyRead;
    int b = -1;
    try {
      while(numRead < 4) {
        b = input.read(header, numRead, 4-numRead);
        if(b == -1)
          break;
        numRead += b;
      }

    } catch(InterruptedIOException e) {
      bytesReadForHeaderBeforeInterrupt = numRead + e.bytesTransferred;
      throw new RPCInterruptedError();
      
    } catch(IOException e) {
      throw new RPCError("I/O Error (Server Problem).");
    }
    
    if (b==-1 || numRead != 4)
      throw new RPCError("I/O Error (EOF).");

    bytesReadForHeaderBeforeInterrupt = 0;
    
    // This is a big-endian length with the top bit as the last-fragment flag. For example, bytes
    // 80 00 00 1C give a last fragment of 28 bytes.
    byteCount =  (header[0]&0xFF)<<24;
    byteCount |= (header[1]&0xFF)<<16;
    byteCount |= (header[2]&0xFF)<< 8;
    byteCount |= (header[3]&0xFF);

    // Without the flag, lastDataFragment is left as it was; xdr_decode sets it false at the start
    // of each reply.
    if((byteCount & kLAST_FRAGMENT) != 0) {
      byteCount &= ~kLAST_FRAGMENT;
      lastDataFragment = true;
    }
  }

  /**
   * Refreshes the header data
   * @exception RPCError if an interruption happens or any other error
   */
  protected void getNumBytesInStream() throws RPCError {
    getNumBytesInStream(0);
  }

  /**
   * Erases all the pending data in the input stream and puts interrupt recovery
   */
  protected void clean() throws RPCError {
    // This finishes a half-read header, then skips each fragment's remaining bytes until the last
    // one is used up. An interruption rethrows and leaves the state for the next attempt.
    if(isClean()) return;

    //resume reading the header if an interruption happens in such case
    if(bytesReadForHeaderBeforeInterrupt != 0) {
      getNumBytesInStream(bytesReadForHeaderBeforeInterrupt);
    }

    while(! isClean()) {
      if(byteCount > 0) {
        get_bytes(byteCount);
      } else if( ! lastDataFragment) {
        getNumBytesInStream();
      }
    }
  }
}
