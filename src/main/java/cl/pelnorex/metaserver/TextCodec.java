package cl.pelnorex.metaserver;

import java.util.Base64;

//============================================================================
//                                 TextCodec
//============================================================================

// Base64 text for the licence data and the logged machine data.
final class TextCodec {

  private TextCodec() {}

  /**
   * The basic decoder rejects line breaks, so text split over several lines must be joined first.
   */
  static byte[] decode(String text) {
    return Base64.getDecoder().decode(text);
  }

  /**
   * Gives a single line with no line breaks.
   */
  static String encode(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }
}
