/*
 * Tests the licence check, the jar signature check and the log output in isolation. The licence
 * test captures one logger's records to see that empty properties give 0 and a machine-data
 * message. The signature test refuses classes from the junit jar, the test class folder and a
 * hand-built multi-release jar. The log test formats one record, then checks that configureLogging
 * changes the formatter only of a root handler still using SimpleFormatter.
 */
package cl.pelnorex.metaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.XMLFormatter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The licence and signature checks stay in force: no licence, key or signed jar exists here.
public class ChecksAndLogTest {

  @Rule
  public final TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void licenceCheckWithoutLicenceReturnsZeroAndLogsMachineData() {
    final List<LogRecord> records = new ArrayList<>();
    // An anonymous logger with parent handlers off, so only the list below sees the record.
    Logger logger = Logger.getAnonymousLogger();
    logger.setUseParentHandlers(false);
    logger.addHandler(new Handler() {
      @Override public void publish(LogRecord record) { records.add(record); }
      @Override public void flush() {}
      @Override public void close() {}
    });

    assertEquals(0, LicenseChecker.checkLicense(new Properties(), logger));

    assertEquals(1, records.size());
    // Lines after the first must be base64 text wrapped at 80 characters; joined, they decode to a
    // non-empty byte array whose content is not checked.
    String[] lines = records.get(0).getMessage().split("\n");
    assertTrue(lines.length > 1);
    StringBuilder data = new StringBuilder();
    for (int i = 1; i < lines.length; i++) {
      assertTrue(lines[i], lines[i].length() <= 80);
      data.append(lines[i]);
    }
    assertTrue(TextCodec.decode(data.toString()).length > 0);
  }

  @Test
  public void signatureCheckRefusesUnsignedJarAndFolder() throws Exception {
    // Test comes from the junit jar and this class from the test class folder, so neither carries
    // a trusted signature.
    assertFalse(JarSignatureVerifier.isSignedByTrustedCertificate(Test.class));
    assertFalse(JarSignatureVerifier.isSignedByTrustedCertificate(ChecksAndLogTest.class));

    // a multi-release jar whose unsigned class stands only under META-INF/versions
    File jar = tmp.newFile("versioned.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Multi-Release", "true");
    String classFile = ChecksAndLogTest.class.getName().replace('.', '/') + ".class";
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
         InputStream in = ChecksAndLogTest.class.getClassLoader().getResourceAsStream(classFile)) {
      out.putNextEntry(new JarEntry("META-INF/versions/9/" + classFile));
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1;) {
        out.write(buffer, 0, n);
      }
    }
    // A null parent makes the class load from this jar instead of from the test class path.
    try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null)) {
      // false skips static initialization; only the class's code source matters to the verifier.
      Class<?> versioned = Class.forName(ChecksAndLogTest.class.getName(), false, loader);
      assertFalse(JarSignatureVerifier.isSignedByTrustedCertificate(versioned));
    }
  }

  @Test
  public void logFormatWritesFieldsAndStackTraceOnDefaultHandlers() throws Exception {
    // {0} is filled from the parameters, so the formatted message reads "disk full".
    LogRecord record = new LogRecord(Level.WARNING, "disk {0}");
    record.setParameters(new Object[] {"full"});
    record.setLoggerName("metaserver");
    record.setThrown(new IllegalStateException("boom"));

    String[] text = new LogFormatter().format(record).split(System.lineSeparator());
    // First line: a timestamp with milliseconds and a zone offset, then the level, the logger name
    // and the message, each in brackets.
    assertTrue(text[0], text[0].matches(
        "\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}\\] \\[WARNING\\] \\[metaserver\\] \\[disk full\\]"));
    // The exception and then its stack frames follow on lines of their own.
    assertEquals("java.lang.IllegalStateException: boom", text[1]);
    assertTrue(text[2], text[2].startsWith("\tat cl.pelnorex.metaserver.ChecksAndLogTest."));

    Logger root = Logger.getLogger("");
    // plain keeps the default SimpleFormatter; custom gets an XMLFormatter that must survive
    // configureLogging.
    Handler plain = new ConsoleHandler(), custom = new ConsoleHandler();
    XMLFormatter own = new XMLFormatter();
    custom.setFormatter(own);
    root.addHandler(plain);
    root.addHandler(custom);
    try {
      assertTrue(plain.getFormatter() instanceof SimpleFormatter);
      // A missing properties file still leads to the formatter change on the root handlers.
      ServerLog.configureLogging(new File("no-such-logging.properties"));
      assertTrue(plain.getFormatter() instanceof LogFormatter);
      assertSame(own, custom.getFormatter());
    } finally {
      // Removed again so that later tests do not log through these console handlers.
      root.removeHandler(plain);
      root.removeHandler(custom);
    }
  }
}
