/*
 * Handles the KEEPALIVE multicast by reporting on one hosted server. When the channel is active,
 * it looks the server up in the channel's servers map and logs an info line with the size of that
 * server's thread table; otherwise, or for an unknown name, it logs a warning. Any Throwable is
 * caught and logged as severe rather than passed to the caller.
 */
package cl.pelnorex.metaserver;

import cl.pelnorex.netclient.Message;
import cl.pelnorex.netclient.MulticastListener;

//============================================================================
//                             KeepAliveListener
//============================================================================

final class KeepAliveListener implements MulticastListener {
  //---------------------------------- data ------------------------------------

  private final MetaServerChannel channel;

  //---------------------------------------------------------------- constructor
  //
  KeepAliveListener(MetaServerChannel channel) {
    super();
    this.channel = channel;
  }

  public final void processMulticast(String op, Message msg) {
    ServerClassLoader server;
    String serverName;

    try {
      if (!channel.isActive()) {
        ServerLog.warning("Invalid KEEPALIVE command arguments");

      } else {
        // The name is trimmed and upper-cased, so the data " hello " finds the server run as
        // "hello" and stored under HELLO.
        serverName = msg.getData().trim().toUpperCase();
        if ((server=(ServerClassLoader)channel.servers.get(serverName)) == null) {
          ServerLog.warning("Could not keep alive non-existent server [%s]", serverName);

        } else {
          ServerLog.info("Server [%s] is alive with %d running threads", serverName, server.threads.size());
        }
      }

    } catch (Throwable e) {
      ServerLog.severe(e, "Error while executing KEEPALIVE command");
    }
  }
}
