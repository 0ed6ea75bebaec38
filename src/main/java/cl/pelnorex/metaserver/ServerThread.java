/*
 * A thread that runs one server's static main on that server's own class loader. The constructor
 * takes a PID from the channel, loads the start class through the loader without initializing it,
 * finds main(String[]), and builds the argument array from the request's arguments, environment
 * and directory. run() invokes main only if the class passes the signature check, then removes its
 * PID from the loader's thread map and logs how it ended.
 */
package cl.pelnorex.metaserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

//============================================================================
//                               ServerThread
//============================================================================

final class ServerThread extends Thread {
  //---------------------------------- data ------------------------------------

  final int pid;
  private final ServerClassLoader classLoader;

  private final Class<?> serverClass;
  private final Method mainMethod;
  private final String[] args;
  private final String serverName;

  //---------------------------------------------------------------- constructor
  //
  ServerThread(MetaServerChannel channel, ServerClassLoader classLoader, RunRequest info) {
    this.classLoader = classLoader;
    this.pid = channel.nextPid();
    this.serverName = info.serverName;

    Class<?> startClass;
    int pos, offset;

   try {
      // use the ServerClassLoader instead of system class loader
      //
      // the line below is going to throw NoClassDefFoundError if jar
      // file does not exist, but that's caught by the calling block
      //
      startClass = Class.forName(info.className, false, classLoader);

    } catch (ClassNotFoundException e) {
      throw new RuntimeException("Server ["+this.serverName+"] could not find server class", e);
    }

    this.serverClass = startClass;

    // getMethod finds only a public main taking String[]; it is not called until run.
    try {
      this.mainMethod = serverClass.getMethod("main", new Class[] {String[].class});
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("Server ["+this.serverName+"] could not find 'main' method", e);
    } catch (SecurityException e) {
      throw new RuntimeException("Server ["+this.serverName+"] access denied to 'main' method", e);
    }

    //
    // parse server arguments
    //
    String arguments = info.arguments;
    List<String> argumentList = new ArrayList<String>();

    // Splits on spaces outside quotes. A ' or " pair groups text and is dropped, the other quote
    // kind inside it is kept, and a backslash takes the next character literally: -a "b c" d\ e
    // 'x"y' gives the four arguments -a, b c, d e and x"y.
    if (arguments != null && arguments.length() > 0) {

      int len = arguments.length();
      StringBuffer sb = new StringBuffer();
      char quote = 0, c = 0;

      for (pos=0; pos<len; pos++) {
        switch (c = arguments.charAt(pos)) {
        case '\"':
        case '\'':
          if (quote == 0) {
            quote = c;
          } else if (quote == c) {
            quote = 0;
          } else {
            sb.append(c);
          }
          break;

        case ' ':
          if (quote == 0) {
            if (sb.length() > 0) {
              argumentList.add(sb.toString());
              sb.setLength(0);
            }
          } else {
            sb.append(c);
          }
          break;

        case '\\':
          // A trailing backslash has no next character, so c stays the backslash and is appended
          // itself.
          if (++pos < len) {
            c = arguments.charAt(pos);
          }
          // no break

        default:
          sb.append(c);
        }
      }

      // Flushes the last token, since the input need not end with a space; an empty pair of quotes
      // adds nothing.
      if (sb.length() > 0) {
        argumentList.add(sb.toString());
      }
    }

    String[] argsExe = argumentList.toArray(new String[argumentList.size()]);

    // server environment (entries separated by ASCII byte 28)
    //
    String environment = info.environment;
    List<String> environmentList = new ArrayList<String>();

    if (environment != null && environment.length() > 0) {
      String[] entries = environment.split("\u001C");

      for (pos=0; pos<entries.length; pos++) {
        String trimmed = entries[pos].trim();
        // An entry needs an = after at least one character: A=1, =x and B give only -env:A=1.
        if (trimmed.length() > 0 && trimmed.indexOf('=') > 0 ) {
          environmentList.add("-env:"+trimmed);
        }
      }
    }

    String[] argsEnv = environmentList.toArray(new String[environmentList.size()]);

    // get server directory
    //
    this.args = new String[argsExe.length+argsEnv.length + 1];
    // The order is fixed: plain arguments, then -env: entries, then -dir: last, for example -v,
    // -env:A=1, -dir:/srv.
    offset = 0;
    System.arraycopy(argsExe, 0, args, 0, argsExe.length);
    offset += argsExe.length;
    System.arraycopy(argsEnv, 0, args, offset, argsEnv.length);
    offset += argsEnv.length;
    args[offset] = "-dir:"+info.directory;

    setName("MetaServer "+serverName+"("+pid+")");
    setContextClassLoader(classLoader); // share the CCL
    // As a daemon thread, it does not keep the JVM alive once other threads end.
    setDaemon(true);
  }

  //----------------------------------------------------------------------- run
  //
  // run() will be called from the start() method, implemented in the Thread class.
  //
  @Override
  public final void run() {
    Throwable ex = null;

    if (JarSignatureVerifier.isSignedByTrustedCertificate(serverClass)) {
      try {
        // Wrapping args in an Object[] passes the array as main's single parameter rather than
        // spreading it as varargs.
        mainMethod.invoke(null, new Object[] {args});
      } catch (Throwable t) {
        ex = t;
      }
    } else {
      byte[] bytes = {67, 111, 117, 108, 100, 32, 110, 111, 116, 32, 118, 101, 114, 105, 102, 121, 32, 115, 101, 114,
          118, 101, 114, 32, 99, 108, 97, 115, 115, 58, 32};
      // When the check fails, main is not called; the recorded exception names the class and
      // carries an empty stack trace.
      ex = new RuntimeException(new String(bytes) + serverClass);
      ex.setStackTrace(new StackTraceElement[]{});
    }

    // unregister thread
    classLoader.threads.remove(pid);

    // generate an appropriate log message
    //
    if (ex instanceof InvocationTargetException) {
      // InvocationTargetException only wraps what main threw, so its cause is logged instead.
      Throwable cause = ex.getCause();
      if (cause != null) {
        ex = cause;
      }
    }

    // The PID entry is already removed at this point, so thread counts seen by a refresh cover
    // only servers still inside main.
    String serverDescription =
      "Server ["+this.classLoader.serverName+"] with PID="+this.pid;

    if (ex == null) {
      ServerLog.info(serverDescription+" terminated normally");
    } else {
      ServerLog.severe(ex, serverDescription+" terminated with errors");
    }
  }
}
