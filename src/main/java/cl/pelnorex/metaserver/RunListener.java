/*
 * Handles the RUN transaction: it parses the request, reuses or creates the ServerClassLoader kept
 * in the channel under the upper-case server name, and starts a new ServerThread on that loader
 * with a PID from the channel. Each outcome, including any exception, is answered with an
 * acknowledgement reply.
 */
package cl.pelnorex.metaserver;

import cl.pelnorex.netclient.Message;
import cl.pelnorex.netclient.TransactionListener;

//============================================================================
//                               RunListener
//============================================================================

final class RunListener implements TransactionListener {
  //---------------------------------- data ------------------------------------

  private final MetaServerChannel channel;

  //---------------------------------------------------------------- constructor
  //
  RunListener(MetaServerChannel channel) {
    super();
    this.channel = channel;
  }

  //----------------------------------------------------------- processTransaction
  //
  public final void processTransaction(String op, Message msg) {

    RunRequest info;
    ServerClassLoader sl;
    ServerThread st;
    String serverName;
    int pid;

    // Syntax: ServerName[\tFilePath[@Classpath][\tServerDirectory]
    //
    try {
      if (!channel.isActive()) {
        channel.replyWarning("Invalid RUN service arguments");

      } else {
        // Request info
        //
        info = new RunRequest(msg);

        if (info.serverName == null || info.serverName.isEmpty()) {
          throw new NullPointerException("serverName is null or empty");
        }

        // Use the last active instance of the server, if any.

        sl = (ServerClassLoader)channel.servers.get(info.serverName);
        // A name seen for the first time gets its own loader, stored in the map before the thread
        // is built.
        if (sl == null) {
          // create server
          //
          sl = new ServerClassLoader(channel, info);
          serverName = info.serverName;
          channel.servers.put(serverName, sl);

        } else {
          // Use already created instance
          //
          serverName = sl.serverName;
          if (!sl.filePath.equals(info.filePath)) {
            // server is already running with a different startup parameters
            channel.replyWarning(
              "The file of server ["+serverName+"] is not equal to the file of the RUN command");
            return;
          }
        }

        // create thread using ServerClassLoader
        //
        st = new ServerThread(sl.channel, sl, info);
        pid = st.pid;
        // Registered before start so that the thread's own removal on exit cannot happen before
        // the entry exists.
        sl.threads.put(pid, st);

        // start server
        //
        st.start();

        channel.replyInfo("Server ["+serverName+"] with PID="+pid+" was started");
      }

    } catch (Throwable e) {
      // Parse errors, a missing class or main method, and NoClassDefFoundError all end here as an
      // error reply.
      channel.replyError("Error while executing RUN command", e);
    }
  }
}
