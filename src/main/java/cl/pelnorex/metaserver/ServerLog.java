package cl.pelnorex.metaserver;

import java.io.File;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.XMLFormatter;

/**
 * Holds a shared named logger and thin helpers around it. configureLogging loads a logging
 * configuration file when none is set yet, then gives the root logger's console and file handlers
 * a LogFormatter in place of their default formatters. info, warning and severe format the message
 * with String.format and fall back to the raw text when formatting fails.
 */
final class ServerLog {
   static final Logger log = Logger.getLogger("metaserver");

   static void configureLogging(final File logfile) throws IOException {
      LogManager mgr;
      // The file is loaded only when it is readable and no configuration property is set yet, so
      // an explicit property always wins.
      if (logfile.canRead() && System.getProperty("java.util.logging.config.file") == null && null != (mgr = LogManager.getLogManager())) {
         System.setProperty("java.util.logging.config.file", logfile.getPath());
         mgr.readConfiguration();
      }
      Logger root;
      // replace the default formatters of the root handlers
      if (null != (mgr = LogManager.getLogManager()) && null != (root = mgr.getLogger(""))) {
         final LogFormatter formatter = new LogFormatter();
         for (final Handler handler : root.getHandlers()) {
            if (handler instanceof ConsoleHandler) {
               // Only the default formatters are swapped; handlers with custom formatters keep
               // them.
               if (handler.getFormatter() instanceof SimpleFormatter) {
                  handler.setFormatter(formatter);
               }
            } else if (handler instanceof FileHandler) {
               if (handler.getFormatter() instanceof XMLFormatter) {
                  handler.setFormatter(formatter);
               }
            }
         }
      }
   }

   private static String formatMessage(final String message, final Object ...args) {
      // Without arguments the message is left as it is, so a '%' in it stays literal; a bad format
      // string also returns the raw message.
      if (args != null && args.length > 0) {
         try {
            return String.format(message, args);
         } catch (final Throwable ignore) {}
      }
      return message;
   }

   static void info(final String message, final Object ...args) {
      log.log(Level.INFO, formatMessage(message, args));
   }

   static void warning(final String message, final Object ...args) {
      log.log(Level.WARNING, formatMessage(message, args));
   }

   static void severe(final Throwable error, final String message, final Object ...args) {
      log.log(Level.SEVERE, formatMessage(message, args), error);
   }
}
