/*
 * Formats each log record as one line of the form [timestamp] [level] [logger] [message], using
 * the system default zone fixed when the class loads. When the record carries a throwable, its
 * stack trace follows the line.
 */
package cl.pelnorex.metaserver;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

//============================================================================
//                               LogFormatter
//============================================================================

final class LogFormatter extends Formatter {

  private static final DateTimeFormatter formatter = // "2018-01-01 00:00:00.000+0000"
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ").withZone(ZoneId.systemDefault());

  @Override
  public final String format(LogRecord record) {
    // A larger initial buffer is reserved when a stack trace will be appended.
    StringWriter buf = new StringWriter(record.getThrown() != null ? 4096 : 128);

    // formatting
    //
    buf.write('['); buf.write(formatter.format(Instant.ofEpochMilli(record.getMillis())));
    buf.write("] ["); buf.write(record.getLevel().getName());
    buf.write("] ["); buf.write(record.getLoggerName());
    buf.write("] ["); buf.write(formatMessage(record));
    buf.write(']');
    buf.write(System.lineSeparator());

    // printing exception
    //
    Throwable tw;
    if ((tw = record.getThrown()) != null) {
      // Closing the PrintWriter also closes the StringWriter, which has no effect, so toString
      // below still returns the full text.
      try (PrintWriter pw = new PrintWriter(buf)) {
        tw.printStackTrace(pw);
      }
    }

    return buf.toString();
  }
}
