/*
 * Serves the bytes of a caller's array as an InputStream, reading in place from pos up to the
 * exclusive end count. Reads and skip advance pos, mark saves pos and reset restores it, and close
 * does nothing, so a stream that has been reset can be read again.
 */
package cl.pelnorex.metaserver;

import java.io.InputStream;

//============================================================================
//                              ByteArrayStream
//============================================================================

final class ByteArrayStream extends InputStream {
  //---------------------------------- data ------------------------------------

  private final byte buf[];
  private final int count;
  private int pos, mark = 0;

  //---------------------------------------------------------------- constructor
  //
  ByteArrayStream(byte buf[]) {
    this.buf = buf; pos = 0; count = buf.length;
  }

  ByteArrayStream(byte buf[], int len) {
    // Exposes bytes from index 1 on, at most len of them and never past the array: a 10-byte array
    // with len 4 gives indexes 1 to 4, and mark starts at 1 so reset returns there.
    this.buf = buf; pos = 1; count = Math.min(len+1, buf.length); mark = 1;
  }

  //-------------------------------------------------------------------- read
  //
  public final int read() {
    // Masking gives 0 to 255, so a 0xFF byte is not mistaken for the -1 end-of-stream value.
    return (pos < count) ? (buf[pos++] & 0xff) : -1;
  }

  public final int read(byte b[], int off, int len) {
    if (b == null) {
      throw new NullPointerException();
    } else if ((off < 0) || (len < 0) || (len > b.length - off)) {
      throw new IndexOutOfBoundsException();
    }
    if (pos >= count) return -1;
    int avail = count - pos;
    if (len > avail) len = avail;
    if (len <= 0) return 0;
    System.arraycopy(buf, pos, b, off, len);
    pos += len;
    return len;
  }

  //------------------------------------------------------------------ others
  //
  public final long skip(long n) {
    long k = count - pos;
    if (n < k) k = n < 0 ? 0 : n;
    pos += (int)k;
    return k;
  }

  public final int available() {
    return count - pos;
  }

  public final boolean markSupported() {
    return true;
  }

  public final void mark(int readAheadLimit) {
    mark = pos;
  }

  public final void close() {
  }

  public final void reset() {
    pos = mark;
  }
}
