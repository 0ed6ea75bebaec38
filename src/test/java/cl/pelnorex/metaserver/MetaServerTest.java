/*
 * Runs the built jar, named by the metaserver.jar property, in a child JVM the way a user would.
 * SharedClassLoader is the system loader, and stdout and stderr are merged into a fresh temporary
 * log file for each start. A ServerSocket of the test plays the NetServer. Closing that socket
 * ends the child's connection, so a normal run exits 0. The other cases check exit codes 1 and 2
 * through assertExit and read the log of the latest start for diagnostics.
 */
package cl.pelnorex.metaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Starts target/metaserver.jar as the README does, with a socket of the test as the NetServer.
public class MetaServerTest {

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  private File log;

  @Test
  public void startJoinsTheNetServerAndEndsWhenItCloses() throws Exception {
    File shared = tmp.newFolder("shared");
    try (ServerSocket netServer = new ServerSocket(0)) {
      // The folder given as meta.java.classpath.1 must appear in the log as the URL "Shared
      // classpath(1): ...".
      Process process = start("META", properties(netServer, "meta.java.classpath.1=" + shared.getPath()));
      try (Socket socket = netServer.accept()) {
        BufferedReader in = handshake(socket);
        send(socket, "FOO x");
        assertEquals("MetaServer META: unknown transaction 'FOO'", in.readLine());
      }
      assertExit(0, process);
    }
    // Read after the exit, so the whole log of this child is on disk.
    assertTrue(log(), log().contains("Shared classpath(1): " + shared.toURI().toURL()));
  }

  @Test
  public void jmxClientReadsTheServiceAndRefreshesAServer() throws Exception {
    // The port is closed again before the child binds it for its JMX connector.
    int jmxPort = freePort();
    try (ServerSocket netServer = new ServerSocket(0)) {
      Process process = start("META", properties(netServer, "jmx.host=localhost", "jmx.port=" + jmxPort));
      try (Socket socket = netServer.accept()) {
        handshake(socket);
        // Standard RMI connector address at jmx.port. The child runs with
        // java.rmi.server.hostname=localhost so that the stub it hands out points there.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + jmxPort + "/jmxrmi");
        try (JMXConnector client = JMXConnectorFactory.connect(url)) {
          MBeanServerConnection server = client.getMBeanServerConnection();
          ObjectName name = new ObjectName("cl.pelnorex.metaserver:type=MetaServer,name=META");
          assertEquals("META", server.getAttribute(name, "ServerName"));
          // The child's ServerVersion must equal the metaserver.version property of the test JVM.
          assertEquals(System.getProperty("metaserver.version"), server.getAttribute(name, "ServerVersion"));
          // refreshServer answers with text: " never " is trimmed and upper-cased, and the reply
          // is prefixed "JMX: ".
          assertEquals("JMX: Could not refresh non-existent server [NEVER]",
              server.invoke(name, "refreshServer", new Object[] {" never "}, new String[] {String.class.getName()}));
        }
      }
      assertExit(0, process);
    }
  }

  @Test
  public void startFailsWithoutArgumentsOrSettings() throws Exception {
    // With no arguments MetaServer prints its usage and exits with 2.
    assertExit(2, start());
    assertTrue(log(), log().contains("usage: "));

    // A properties file that does not exist fails startup, giving exit status 1.
    assertExit(1, start("META", new File(tmp.getRoot(), "missing.properties").getPath()));

    try (ServerSocket netServer = new ServerSocket(0)) {
      assertExit(1, start("META", properties(netServer, "jmx.host=localhost", "jmx.port=" + freePort(),
          "jmx.users.file=" + new File(tmp.getRoot(), "missing.password"))));
    }
    // log() reads the file of the latest start, here the run with the missing users file.
    assertTrue(log(), log().contains("JMX users file does not exist"));
  }

  //------------------------------------------------------------------ helpers

  private String properties(ServerSocket netServer, String... settings) throws Exception {
    File props = tmp.newFile();
    // The settings come first and netserver.uri is appended last.
    List<String> lines = new ArrayList<>(Arrays.asList(settings));
    lines.add("netserver.uri=localhost:" + netServer.getLocalPort());
    Files.write(props.toPath(), lines, StandardCharsets.UTF_8);
    return props.getPath();
  }

  private static int freePort() throws Exception {
    try (ServerSocket free = new ServerSocket(0)) {
      return free.getLocalPort();
    }
  }

  private Process start(String... args) throws Exception {
    log = tmp.newFile();
    // -Xshare:off and the system class loader flag come before -jar, so they apply to the child
    // JVM.
    String[] command = {new File(System.getProperty("java.home"), "bin/java").getPath(), "-Xshare:off",
        "-Djava.rmi.server.hostname=localhost",
        "-Djava.system.class.loader=cl.pelnorex.metaserver.SharedClassLoader",
        "-jar", System.getProperty("metaserver.jar")};
    String[] all = Arrays.copyOf(command, command.length + args.length);
    System.arraycopy(args, 0, all, command.length, args.length);
    // Merged output goes to the file opened in log, which each call replaces.
    return new ProcessBuilder(all).redirectErrorStream(true).redirectOutput(log).start();
  }

  private static BufferedReader handshake(Socket socket) throws Exception {
    // Reads the channel name, then answers "S1", which the channel takes as its session name; 20
    // seconds leaves room for the child JVM to start.
    socket.setSoTimeout(20000);
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
    assertEquals("META", in.readLine());
    send(socket, "S1");
    return in;
  }

  private static void send(Socket socket, String line) throws Exception {
    // A new writer on each call; the flush sends the line at once.
    Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    out.write(line + "\n");
    out.flush();
  }

  private void assertExit(int status, Process process) throws Exception {
    // Waits up to 30 seconds. The child's log is the failure message in both checks, so a failure
    // shows why the child ended.
    assertTrue(log(), process.waitFor(30, TimeUnit.SECONDS));
    assertEquals(log(), status, process.exitValue());
  }

  private String log() throws Exception {
    return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
  }
}
