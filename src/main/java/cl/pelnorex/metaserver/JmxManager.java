/*
 * Optionally exposes the platform MBean server over JMX/RMI and reports this process's state
 * through MetaServerMXBean. The constructor reads jmx.* settings from the channel, so the
 * channel's properties must be loaded before it runs, and with no host or port it sets up nothing.
 * Otherwise it creates an RMI registry on the port and a connector server bound to it; the
 * connector server is created but not started here, and stop() releases both. The MXBean getters
 * and refreshServer delegate to the channel and its map of server loaders.
 */
package cl.pelnorex.metaserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

//============================================================================
//                                JmxManager
//============================================================================

final class JmxManager implements MetaServerMXBean {
  private final MetaServerChannel channel;
  final JMXConnectorServer connectorServer;
  private final Registry registry;

  //---------------------------------------------------------------- constructor
  // Note: this value will be fixed at the time the MetaServer is created.
  // Any changes to the properties files during the server's lifetime will be ignored.
  //
  JmxManager(MetaServerChannel channel) {
    // Declared before the try so the catch block can see it; it stays null until createRegistry
    // succeeds.
    Registry reg = null;
    try {
    JMXConnectorServer srv;
    MBeanServer mbs;
    Map<String,Object> env;

    String host, port, fname;
    int portNumber;

    this.channel = channel;

    if ( (host = channel.getSetting("jmx.host")) == null || host.isEmpty() ||
         (port = channel.getSetting("jmx.port")) == null || port.isEmpty()) {
      // JMX server host/port not specified
      //
      srv = null;

    } else {
      // A non-numeric port throws NumberFormatException, which reaches the caller through
      // sneakyThrow.
      portNumber = Integer.parseInt(port);

      System.setProperty("java.rmi.server.randomIDs", "true");
      reg = LocateRegistry.createRegistry(portNumber);

      mbs = ManagementFactory.getPlatformMBeanServer();
      env = new HashMap<String,Object>();

      // optional password and access files
      //
      if ((fname = channel.getSetting("jmx.users.file")) != null && !fname.isEmpty()) {
        // A configured file that is not a regular file aborts construction instead of being
        // skipped.
        if (!(new File(fname)).isFile()) {
          throw new FileNotFoundException("JMX users file does not exist: "+fname);
        }
        env.put("jmx.remote.x.password.file", fname);
      }

      if ((fname = channel.getSetting("jmx.access.file")) != null && !fname.isEmpty()) {
        if (!(new File(fname)).isFile()) {
          throw new FileNotFoundException("JMX access file does not exist: "+fname);
        }
        env.put("jmx.remote.x.access.file", fname);
      }

      srv = JMXConnectorServerFactory.newJMXConnectorServer(
              new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"+host+":"+portNumber+"/jmxrmi"),
              env,
              mbs);
    }

    this.connectorServer = srv;
    this.registry = reg;
    } catch (Throwable e) {
      // release the registry's port when a later step fails
      if (reg != null) {
        try {
          UnicastRemoteObject.unexportObject(reg, true);
        } catch (Throwable t) {
        }
      }
      throw sneakyThrow(e);
    }
  }

  //---------------------------------------------------------------------- stop
  //
  final void stop() throws IOException{
    // Each part is stopped only if the constructor created it, so stop() does nothing when JMX was
    // not configured.
    if (this.connectorServer != null) {
      this.connectorServer.stop();
    }
    if (this.registry != null) {
      UnicastRemoteObject.unexportObject(this.registry, true);
    }
  }

  //-------------------------------------------------- MetaServerMXBean methods
  //
  @Override
  public final String getNetServerHost() {
    return channel.getNetServerHost();
  }

  @Override
  public final int getNetServerPort() {
    return channel.getNetServerPort();
  }

  @Override
  public final String getServerName() {
    return channel.getName();
  }

  @Override
  public final String getServerVersion() {
    return MetaServerChannel.readVersion();
  }

  @Override
  public final String refreshServer(String serverName) {
    String prefixMsg = "JMX: ", msg;
    ServerClassLoader sl;

    // Normalized the same way as RunRequest names, so " myapp " matches the MYAPP entry; a null
    // name throws NullPointerException here.
    serverName = serverName.trim().toUpperCase();

    // Removal only drops the map entry: threads already started keep their old loader, and the
    // next RUN for that name builds a new one.
    if ((sl = channel.removeServer(serverName)) == null) {
      msg = prefixMsg+"Could not refresh non-existent server ["+serverName+"]";
      ServerLog.warning(msg);

    } else if (sl.threads.size() > 0){
      msg = prefixMsg+"Server ["+serverName+"] was refreshed with running threads";
      ServerLog.warning(msg);

    } else {
      msg = prefixMsg+"Server ["+serverName+"] was refreshed";
      ServerLog.info(msg);
    }

    return msg;
  }

  //-------------------------------------------------------------- sneakyThrow
  // rethrows any exception without declaring it
  //
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    // T is inferred as RuntimeException at the call site, so checked exceptions pass out
    // undeclared; the return type only lets callers write throw, since the method never returns.
    throw (T) t;
  }
}
