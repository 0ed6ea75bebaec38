/*
 * Entry point of the process. It checks for a server name and a properties file, configures
 * logging, and builds the channel. It registers the channel's JMX bean under an ObjectName
 * carrying the server name, and starts the remote connector when one was configured. It then swaps
 * standard input and output and blocks in connect. The exit status is 2 for a usage error, 1 for
 * any Throwable during startup or while connected, and 0 once connect returns normally.
 */
package cl.pelnorex.metaserver;

import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

//============================================================================
//                                 MetaServer
//============================================================================

// Starts the program: joins the NetServer as the channel SERVERNAME and serves until it closes.
public final class MetaServer {

  private MetaServer() {}

  public static void main(String[] args) {
    if (args.length < 2) {
      System.err.println("usage: java -Djava.system.class.loader="+SharedClassLoader.class.getName()
        +" -jar metaserver.jar SERVERNAME PROPERTIES_FILE");
      System.exit(2);
    }

    try {
      ServerLog.configureLogging(new File("logging.properties"));

      MetaServerChannel channel = new MetaServerChannel(args[0], args[1]);
      JmxManager jmx = channel.jmxManager;
      // JMX clients find the bean by this name, for example
      // cl.pelnorex.metaserver:type=MetaServer,name=META for the server name META.
      ManagementFactory.getPlatformMBeanServer().registerMBean(jmx,
        new ObjectName("cl.pelnorex.metaserver:type=MetaServer,name="+args[0]));
      if (jmx.connectorServer != null) {
        jmx.connectorServer.start();
      }

      // hosted servers share this JVM's console
      System.setIn(new EmptyInputStream());
      System.setOut(new NullPrintStream());

      channel.connect(channel.netServerUri, args[0]);
      // Runs only after connect has returned, so the JMX connector serves for the whole life of
      // the connection.
      jmx.stop();
    } catch (Throwable e) {
      // args[0] always exists here, because fewer than two arguments ended the process above.
      ServerLog.severe(e, "MetaServer %s could not run", args[0]);
      System.exit(1);
    }
    System.exit(0);
  }
}
