/*
 * Tests the RUN, REFRESH and KEEPALIVE handling against a real MetaServerChannel whose NetServer
 * is a local ServerSocket. Setup writes a properties file that points at that socket and runs
 * connect on a daemon thread. It then answers the handshake and waits for a reply to prove the
 * channel is serving. Replies to RUN come back as lines on the socket. Log records land in a queue
 * that awaitRecord drains. Setting validUntil to 0 makes every handler refuse its command with a
 * warning or a reply.
 */
package cl.pelnorex.metaserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cl.pelnorex.netclient.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The checks stay in force, so processInit registers nothing: each test connects a real channel to
// a NetServer socket of its own, sets validUntil itself and hands messages to the listeners that
// processInit would register.
public class ChannelJobsTest {

  // the hosted server of these tests
  public static final class HostedServer {
    /**
     * Returns at once. After each run the tests expect a SEVERE "terminated with errors" record
     * and an empty thread table.
     */
    public static void main(String[] args) {}
  }

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A blocking queue, because server threads log from threads of their own; awaitRecord polls it
   * with a timeout.
   */
  private final BlockingQueue<LogRecord> records = new LinkedBlockingQueue<>();
  private final Handler handler = new Handler() {
    @Override public void publish(LogRecord record) { records.add(record); }
    @Override public void flush() {}
    @Override public void close() {}
  };

  private ServerSocket netServer;
  private Socket socket;
  private BufferedReader in;
  private Writer out;
  private MetaServerChannel channel;

  @Before
  public void connectChannel() throws Exception {
    // Attached to the channel's logger here and detached in closeNetServer, so records do not
    // carry over between tests.
    ServerLog.log.addHandler(handler);
    // Port 0 lets the system pick a free port, which is then written into netserver.uri.
    netServer = new ServerSocket(0);
    File props = tmp.newFile("meta.properties");
    try (Writer w = new OutputStreamWriter(new FileOutputStream(props), StandardCharsets.UTF_8)) {
      w.write("netserver.uri=localhost:" + netServer.getLocalPort() + "\n");
    }
    channel = new MetaServerChannel("META", props.getPath());
    // connect blocks for the life of the connection, so it runs on a daemon thread. An exception
    // there ends only that thread and does not fail the test.
    Thread connection = new Thread(() -> {
      try {
        channel.connect(channel.netServerUri, "META");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    connection.setDaemon(true);
    connection.start();

    // Waits for the channel's connection. The 10 second read timeout turns a missing reply into a
    // failure instead of a hang.
    socket = netServer.accept();
    socket.setSoTimeout(10000);
    in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    // The channel first sends its own name; the "S1" line that follows becomes its session name.
    assertEquals("META", in.readLine());
    send("S1");
    // the reply to a first line shows that processInit has run, so validUntil is no longer reset
    send("FOO x");
    assertEquals("MetaServer META: unknown transaction 'FOO'", in.readLine());
    // One minute ahead, so the handlers accept commands for the rest of the test.
    setValidUntil(System.currentTimeMillis() + 60000);
  }

  @After
  public void closeNetServer() throws Exception {
    ServerLog.log.removeHandler(handler);
    socket.close();
    netServer.close();
  }

  @Test
  public void runOverTheWireIsUnknownWhileTheChecksFail() throws Exception {
    // Sent as a wire line, RUN reaches only the channel's own catch-all reply, even with
    // validUntil set.
    send("RUN HELLO\t" + HostedServer.class.getName());
    assertEquals("MetaServer META: unknown transaction 'RUN'", in.readLine());
  }

  @Test
  public void runStartsServerInItsOwnLoaderAndItsThreadEnds() throws Exception {
    File lib = tmp.newFolder("lib");
    File jar = new File(lib, "shared.jar");
    assertTrue(jar.createNewFile());
    String classpath = testClasses() + File.pathSeparator + lib.getPath() + "/*";

    // The data has tab-separated fields: name, class@classpath, directory and arguments. The
    // lower-case name checks that the server is stored as HELLO.
    run("hello\t" + HostedServer.class.getName() + "@" + classpath + "\t/srv\targ");
    // PIDs in a fresh channel start at 1001, so the second run below gets 1002.
    assertEquals("Server [HELLO] with PID=1001 was started", in.readLine());

    ServerClassLoader loader = (ServerClassLoader) channel.servers.get("HELLO");
    assertNotNull(loader);
    assertEquals(2, loader.getURLs().length);
    assertEquals(jar.toURI().toURL(), loader.getURLs()[1]);
    awaitRecord(Level.SEVERE, "Server [HELLO] with PID=1001 terminated with errors");
    assertTrue(loader.threads.isEmpty());

    // The same name with the same class path keeps the loader of the first run instead of
    // replacing it.
    run("HELLO\t" + HostedServer.class.getName() + "@" + classpath);
    assertEquals("Server [HELLO] with PID=1002 was started", in.readLine());
    assertEquals(loader, channel.servers.get("HELLO"));
  }

  @Test
  public void runErrorsAreReplied() throws Exception {
    // Each failure comes back as one reply line. Data without a tab gives an
    // IllegalArgumentException, an unknown class or a class without main gives a RuntimeException,
    // and a class path that differs from the first run's gets its own refusal.
    run("ONLY");
    assertEquals("Error while executing RUN command: java.lang.IllegalArgumentException: "
        + "Invalid message data: [ONLY]", in.readLine());

    run("A\tno.such.Server");
    assertEquals("Error while executing RUN command: java.lang.RuntimeException: "
        + "Server [A] could not find server class", in.readLine());

    run("B\tjava.lang.Object");
    assertEquals("Error while executing RUN command: java.lang.RuntimeException: "
        + "Server [B] could not find 'main' method", in.readLine());

    run("C\t" + HostedServer.class.getName());
    assertTrue(in.readLine().startsWith("Server [C] with PID="));
    run("C\t" + HostedServer.class.getName() + "@" + testClasses());
    assertEquals("The file of server [C] is not equal to the file of the RUN command", in.readLine());

    // With validUntil in the past, RUN is refused before its data is parsed.
    setValidUntil(0);
    run("D\t" + HostedServer.class.getName());
    assertEquals("Invalid RUN service arguments", in.readLine());
  }

  @Test
  public void serverThreadParsesArgumentsEnvironmentAndDirectory() throws Exception {
    RunRequest info = new RunRequest(new Message("P\t" + HostedServer.class.getName() + "\t/srv\t"
        + "a  \"b c\" d\\\"e 'x\"y' end\\\tK=V\u001C =bad\u001Cnoeq\u001C Z=1 "));
    ServerThread thread = new ServerThread(channel, new ServerClassLoader(channel, info), info);

    // args is private, so it is read by reflection.
    Field args = ServerThread.class.getDeclaredField("args");
    args.setAccessible(true);
    assertArrayEquals(new String[] {"a", "b c", "d\"e", "x\"y", "end\\", "-env:K=V", "-env:Z=1", "-dir:/srv"},
        (String[]) args.get(thread));
    assertEquals("MetaServer P(1001)", thread.getName());
    assertTrue(thread.isDaemon());

    info = new RunRequest(new Message("Q\t" + HostedServer.class.getName()));
    thread = new ServerThread(channel, new ServerClassLoader(channel, info), info);
    // Without a directory field the flag is the literal text "-dir:null".
    assertArrayEquals(new String[] {"-dir:null"}, (String[]) args.get(thread));
  }

  @Test
  public void refreshDropsTheServerLoader() throws Exception {
    RefreshListener refresh = new RefreshListener(channel);
    runHelloToItsEnd();

    refresh.processMulticast("R$META", new Message(" hello "));
    awaitRecord(Level.INFO, "Server [HELLO] was refreshed");
    assertFalse(channel.servers.containsKey("HELLO"));

    refresh.processMulticast("R$META", new Message("hello"));
    awaitRecord(Level.WARNING, "Could not refresh non-existent server [HELLO]");

    runHelloToItsEnd();
    ((ServerClassLoader) channel.servers.get("HELLO")).threads.put(1, Thread.currentThread());
    refresh.processMulticast("R$META", new Message("hello"));
    awaitRecord(Level.WARNING, "Server [HELLO] was refreshed with running threads");

    setValidUntil(0);
    refresh.processMulticast("R$META", new Message("hello"));
    awaitRecord(Level.WARNING, "Invalid REFRESH command arguments");
  }

  @Test
  public void keepAliveReportsTheServer() throws Exception {
    KeepAliveListener keepAlive = new KeepAliveListener(channel);
    runHelloToItsEnd();

    keepAlive.processMulticast("K$META", new Message(" hello "));
    awaitRecord(Level.INFO, "Server [HELLO] is alive with 0 running threads");

    keepAlive.processMulticast("K$META", new Message("other"));
    awaitRecord(Level.WARNING, "Could not keep alive non-existent server [OTHER]");

    setValidUntil(0);
    keepAlive.processMulticast("K$META", new Message("hello"));
    awaitRecord(Level.WARNING, "Invalid KEEPALIVE command arguments");
  }

  //------------------------------------------------------------------ helpers

  private void runHelloToItsEnd() throws Exception {
    // Runs HELLO and waits for its thread to end, so the callers work with an idle loader.
    run("HELLO\t" + HostedServer.class.getName());
    assertTrue(in.readLine().startsWith("Server [HELLO] with PID="));
    awaitRecord(Level.SEVERE, "terminated with errors");
  }

  private void run(String data) {
    // Calls the RUN handler directly; its reply still goes out over the socket for the test to
    // read.
    new RunListener(channel).processTransaction("RUN", new Message(data));
  }

  private void send(String line) throws Exception {
    out.write(line + "\n");
    out.flush();
  }

  private void setValidUntil(long time) throws Exception {
    // validUntil is private. The time 0 lies in the past, so every handler refuses.
    Field validUntil = MetaServerChannel.class.getDeclaredField("validUntil");
    validUntil.setAccessible(true);
    validUntil.setLong(channel, time);
  }

  private static String testClasses() throws Exception {
    // The directory or jar that the test classes were loaded from, used as a hosted server's class
    // path.
    return new File(HostedServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
  }

  // waits for a record of the level whose message ends with the text, and drops those before it
  private void awaitRecord(Level level, String text) throws InterruptedException {
    LogRecord record;
    // Each poll waits up to 10 seconds. Records that do not match are discarded, so a later wait
    // cannot match an earlier record.
    while ((record = records.poll(10, TimeUnit.SECONDS)) != null) {
      if (record.getLevel() == level && record.getMessage().endsWith(text)) {
        return;
      }
    }
    throw new AssertionError("no " + level + " record: " + text);
  }
}
