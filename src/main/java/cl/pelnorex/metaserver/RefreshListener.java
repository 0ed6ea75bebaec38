/*
 * Handles the refresh multicast. When the channel is active, it removes the server loader named in
 * the message from the channel's map, so the next RUN for that name builds a fresh loader, and
 * then logs the outcome.
 */
package cl.pelnorex.metaserver;

import cl.pelnorex.netclient.Message;
import cl.pelnorex.netclient.MulticastListener;

//============================================================================
//                              RefreshListener
//============================================================================

final class RefreshListener implements MulticastListener {
  //---------------------------------- data ------------------------------------

  private final MetaServerChannel channel;

  //---------------------------------------------------------------- constructor
  //
  RefreshListener(MetaServerChannel channel) {
    super();
    this.channel = channel;
  }

  public final void processMulticast(String op, Message msg) {
    ServerClassLoader server;
    String serverName;

    try {
      // Checked on each message because the license can lapse after processInit registered this
      // listener.
      if (!channel.isActive()) {
        ServerLog.warning("Invalid REFRESH command arguments");

      } else {
        // remove the last active instance
        //
        serverName = msg.getData().trim().toUpperCase();
        if ((server=channel.removeServer(serverName)) == null) {
          ServerLog.warning("Could not refresh non-existent server [%s]", serverName);

        } else if (server.threads.size() > 0){
          ServerLog.warning("Server [%s] was refreshed with running threads", serverName);

        } else {
          ServerLog.info("Server [%s] was refreshed", serverName);
        }
      }

    } catch (Throwable e) {
      // Errors are only logged; no reply is sent from here.
      ServerLog.severe(e, "Error while executing REFRESH command");
    }
  }
}
