/*
 * An InputStream that is always at end of stream: every read form returns -1 at once and checks
 * neither the buffer nor its bounds.
 */
package cl.pelnorex.metaserver;

import java.io.InputStream;

//============================================================================
//                               EmptyInputStream
//============================================================================

final class EmptyInputStream extends InputStream {

  public final int read() {
    return -1;
  }

  public final int read(byte b[]) {
    return -1;
  }

  public final int read(byte b[], int off, int len) {
    return -1;
  }
}
