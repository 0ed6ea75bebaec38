/*
 * A PrintStream whose output goes to a NullOutputStream, so everything printed to it is discarded.
 */
package cl.pelnorex.metaserver;

import java.io.PrintStream;

//============================================================================
//                              NullPrintStream
//============================================================================

final class NullPrintStream extends PrintStream {

  NullPrintStream() {
    super(new NullOutputStream(), true);
  }
}
