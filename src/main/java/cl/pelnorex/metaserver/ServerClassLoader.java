package cl.pelnorex.metaserver;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

//============================================================================
//                             ServerClassLoader
//============================================================================

//------------------------------------------------------------------------
// All servers will share the java virtual machine, meaning that they can
// interfere with each other. A new class loader will run one and only server
// of the same type (MYAPP). Calling "RUN MYAPP" will return the server that
// has already been started.
//------------------------------------------------------------------------

final class ServerClassLoader extends URLClassLoader {
  //---------------------------------- data ------------------------------------

  final MetaServerChannel channel; // shared among all servers
  final String serverName, filePath; // filePath is compared with the file of RUN commands
  final Hashtable threads; // running threads by PID

  //---------------------------------------------------------------- constructor
  //
  ServerClassLoader(MetaServerChannel channel, RunRequest info) {
    // The only URLs are the ones added below. The parent is the system class loader, so the shared
    // JARs are also visible.
    super(new URL[]{});

    this.channel = channel;
    this.threads = new Hashtable();

    this.filePath = info.filePath;
    this.serverName = info.serverName;

    // add classpath entries to this class loader
    //
    String jar, cp; String[] jars;
    List<URL> urls; int ndx, jarCount=0;

    if ((cp = info.classpath) != null && !cp.isEmpty()) {
      // Entries are split by the platform path separator: ";" on Windows and ":" elsewhere.
      jars = cp.split(File.pathSeparator);
      urls = new ArrayList<>();
      for (ndx=1; ndx<=jars.length; ndx++) {
        jar = jars[ndx-1];
        MetaServerChannel.addClasspath(urls, jar);
      }

      for (URL jarUrl : urls) {
        this.addURL(jarUrl);
        // jarCount numbers the URLs that were actually added, starting at 1, so a wildcard can add
        // several per entry.
        jarCount++; ServerLog.info("Server [%s] classpath(%d): %s", serverName, jarCount, jarUrl.toExternalForm());
      }
    }
  }
}
