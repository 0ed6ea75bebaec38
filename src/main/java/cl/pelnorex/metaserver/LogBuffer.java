package cl.pelnorex.metaserver;

import java.io.StringWriter;

//============================================================================
//                                 LogBuffer
//============================================================================

final class LogBuffer extends StringWriter {

  LogBuffer(int initialSize) {
    super(initialSize);
  }
}
