// Stand-in for the netclient library and its NetServer, which can't be had here. It speaks a plain
// line protocol over TCP (UTF-8, one message a line): the channel sends its name, the NetServer's
// first line is its session name, and every following line is "NAME DATA". No reconnecting, no
// queues, nothing else.
package cl.pelnorex.netclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class ServerChannel {
  private final Map<String, TransactionListener> transactions = new HashMap<>();
  private final Map<String, MulticastListener> multicasts = new HashMap<>();
  private final Object holdLock = new Object();
  private boolean held;
  private String name, session, netServerHost;
  private int netServerPort;
  private volatile Writer out;

  public abstract void processInit(boolean resuming);

  public abstract void processTransaction(String op, Message msg);

  // Connects to the NetServer at uri ("host:port") under name, and returns when it closes.
  public final void connect(String uri, String name) throws IOException {
    int colon = uri.lastIndexOf(':');
    if (colon < 0) {
      throw new IllegalArgumentException("NetServer address is not host:port: " + uri);
    }
    netServerHost = uri.substring(0, colon);
    netServerPort = Integer.parseInt(uri.substring(colon + 1));
    this.name = name;
    try (Socket socket = new Socket(netServerHost, netServerPort)) {
      BufferedReader in = new BufferedReader(
          new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
      out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
      sendAckReply(name);
      if ((session = in.readLine()) == null) {
        return;
      }
      synchronized (holdLock) {
        held = true;
      }
      processInit(false);
      String line;
      while ((line = in.readLine()) != null) {
        synchronized (holdLock) {
          while (held) {
            holdLock.wait();
          }
        }
        int space = line.indexOf(' ');
        String op = space < 0 ? line : line.substring(0, space);
        Message msg = new Message(space < 0 ? "" : line.substring(space + 1));
        if (multicasts.containsKey(op)) {
          multicasts.get(op).processMulticast(op, msg);
        } else if (transactions.containsKey(op)) {
          transactions.get(op).processTransaction(op, msg);
        } else {
          processTransaction(op, msg);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public final void releaseHold() {
    synchronized (holdLock) {
      held = false;
      holdLock.notifyAll();
    }
  }

  public final void sendAckReply(String text) {
    try {
      synchronized (out) {
        out.write(text + "\n");
        out.flush();
      }
    } catch (IOException e) {
      throw new IllegalStateException("NetServer connection lost", e);
    }
  }

  public final void registerTransaction(String op, TransactionListener listener) {
    transactions.put(op, listener);
  }

  public final void enableMulticast(String op, MulticastListener listener) {
    multicasts.put(op, listener);
  }

  public final String getTranOriginatorSession() {
    return session;
  }

  public final String getName() {
    return name;
  }

  public final String getNetServerHost() {
    return netServerHost;
  }

  public final int getNetServerPort() {
    return netServerPort;
  }
}
