/*
 * An OutputStream that discards every byte: all three write forms return at once without checking
 * the array or its bounds.
 */
package cl.pelnorex.metaserver;

import java.io.OutputStream;

//============================================================================
//                             NullOutputStream
//============================================================================

final class NullOutputStream extends OutputStream {

  public final void write(int b) {
    // do nothing
  }

  public final void write(byte b[]) {
    // do nothing
  }

  public final void write(byte b[], int off, int len) {
    // do nothing
  }
}
