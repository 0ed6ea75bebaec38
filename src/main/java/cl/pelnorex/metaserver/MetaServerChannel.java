/*
 * A shared channel that loads settings, gates work on a license check, and hands out process ids
 * to the server threads it starts. The constructor loads the properties file, builds the
 * JmxManager from it, and adds shared classpath entries to the system class loader. processInit
 * then checks the class signature and the license. Only while the license is valid does it
 * register RUN and the keep-alive and refresh multicasts and set the PID range. The listeners
 * consult isActive, the servers map of loaders keyed by upper-case name, and nextPid, and they
 * answer through replyInfo, replyWarning and replyError.
 */
package cl.pelnorex.metaserver;

import cl.pelnorex.netclient.Message;
import cl.pelnorex.netclient.ServerChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

//============================================================================
//                              MetaServerChannel
//============================================================================

// Objects of this class are shared among ServerClassLoader instances to
// implement a common source of data available to all servers.
//
final class MetaServerChannel extends ServerChannel {
  //---------------------------------- data ------------------------------------

  final String serverName, netServerUri, layoutsUrl;
  private final Properties properties;

  /**
   * Epoch milliseconds until which the license holds; zero keeps the channel inactive.
   */
  private long validUntil;

  final Hashtable servers; // i.e. map of ServerClassLoaders

  private final Object pidLock; // pidLock is used to serialize access
  /**
   * Guarded by pidLock; nextPid yields values from pidRange+1 upward, wrapping to pidRange.
   */
  private int pidCounter, pidRange;

  final JmxManager jmxManager;

  //---------------------------------------------------------------- constructor
  //
  MetaServerChannel(String serverName, String propsFile) {
    try {
    if (serverName == null || serverName.isEmpty()) {
      throw new NullPointerException("serverName is null or empty");
    }

    if (propsFile == null || propsFile.isEmpty()) {
      throw new NullPointerException("propsFile is null or empty");
    }

    this.serverName = serverName;
    // Properties must be loaded before JmxManager is built, because its constructor reads settings
    // through getSetting.
    this.properties = loadProperties(propsFile);
    this.jmxManager = new JmxManager(this);

    this.netServerUri = getPropertyOrDefault("netserver.uri", "NETSERVER");
    this.layoutsUrl = getPropertyOrDefault("layouts.url", "file:///./layouts/*.asp");

    this.pidCounter = 0;
    this.pidRange = 1000;
    this.pidLock = new Object();
    this.servers = new Hashtable();

    // add meta.java.classpath.# JAR files to system class loader
    //
    List<URL> jars;
    Properties props;
    String jar;
    Method method;
    int ndx, jarCount=0;

    props = this.properties;
    jars = new ArrayList<>();

    // Indexes must be contiguous from 1: the loop stops at the first missing number, so with
    // entries 1, 2 and 4 only 1 and 2 are used.
    for (ndx=1; (jar = props.getProperty("meta.java.classpath."+ndx)) != null; ndx++) {
      // a file, a directory or a "dir/*" wildcard of JAR files
      //
      addClasspath(jars, jar);
    }

    if (jars.size() != 0) {
      // addURL is protected, so it is invoked through reflection
      //
      method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] {URL.class});
      method.setAccessible(true);
      for (URL jarUrl : jars) {
        method.invoke(ClassLoader.getSystemClassLoader(), jarUrl);
        jarCount++; ServerLog.info("Shared classpath(%d): %s", jarCount, jarUrl.toExternalForm());
      }
    }
    } catch (Throwable e) {
      // Rethrown as is, so checked exceptions such as an IOException from loading properties leave
      // the constructor undeclared.
      throw sneakyThrow(e);
    }
  }

  //------------------------------------------------------------ protected stuff

  static void addClasspath(List<URL> urls, String jar) {
    String path;
    File file;

    path = jar.trim(); file = new File(path);
    // Paths that are neither an existing file or directory nor a wildcard are ignored without a
    // message.
    if (file.isFile() || file.isDirectory()) {
      urls.add(toUrl(file));

    } else if (path.endsWith("/*") || path.endsWith("\\*")) {
      // wildcard
      file.getParentFile().listFiles(
          (File dir, String name) -> {
            // The filter collects matching jars as a side effect and always rejects, so the array
            // listFiles returns is empty and unused; a missing parent directory makes it return
            // null, which is also ignored.
            if (name.endsWith(".jar") || name.endsWith(".JAR")) {
              urls.add(toUrl(new File(dir, name)));
            }
            return false;
          });
    }
  }

  //------------------------------------------------------------------ toUrl
  //
  private static URL toUrl(File file) {
    URL url;
    try {
      url = file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new RuntimeException("Invalid file: ["+file+"]", e);
    }
    return url;
  }

  //------------------------------------------------------------ private stuff

  private static Properties loadProperties(String propsFile) throws IOException {
    Properties props = new Properties();
    try (FileInputStream in = new FileInputStream(propsFile)) {
      props.load(in);
    }
    return props;
  }

  private String getPropertyOrDefault(String key, String defaultValue) {
    String value;
    if ((value = getSetting(key)) != null) {
      return value;
    }

    return defaultValue;
  }

  //------------------------------------------------------------- getSetting
  //
  final String getSetting(String key) {
    // Lookup order, first non-null wins: system property metaserver.key, system property key, file
    // entry metaserver.key, then file entry key; so -Dmetaserver.jmx.port overrides jmx.port in
    // the file.
    String value = System.getProperty("metaserver."+key);
    if (value == null) value = System.getProperty(key);
    if (value == null) value = properties.getProperty("metaserver."+key);
    if (value == null) value = properties.getProperty(key);
    return value;
  }

  //--------------------------------------------------------------- isActive
  //
  final boolean isActive() {
    return validUntil > System.currentTimeMillis();
  }

  //----------------------------------------------------------- readVersion
  //
  static String readVersion() {
    Package p;
    String defaultVersion = "1.0.0.0", version;

    version = (p = MetaServer.class.getPackage()) == null ?
      null : p.getImplementationVersion();

    return (version == null) ? defaultVersion : version;
  }

  //------------------------------------------------------------------ nextPid
  //
  final int nextPid() {
    synchronized (pidLock) {
      // The counter wraps modulo pidRange, so with pidRange 10000 successive calls return 10001 to
      // 19999 and then 10000.
      pidCounter = (pidCounter+1) % pidRange;
      return pidRange + pidCounter;
    }
  }

  //-------------------------------------------------------------- removeServer
  //
  final ServerClassLoader removeServer(String serverName) {
    if (serverName == null || serverName.isEmpty()) {
      throw new NullPointerException("serverName is null or empty");
    }

    return (ServerClassLoader)servers.remove(serverName);
  }

  //------------------------------------------------------------ replyInfo/Err
  //
  final void replyInfo(String msg) {
    ServerLog.info(msg); super.sendAckReply(msg);
  }

  final void replyWarning(String msg) {
    ServerLog.warning(msg); super.sendAckReply(msg);
  }

  final void replyError(String msg, Throwable ex) {
    ServerLog.severe(ex, msg); super.sendAckReply(msg+": "+ex);
  }

  //-------------------------------------------------------------- processInit
  //
  public final void processInit(boolean resuming) {
    this.validUntil = 0; // always default to false

    // Listeners are registered only when both the signature and the license checks pass; the
    // listeners' own isActive checks also cover a license that has since expired or an init that
    // reset validUntil.
    if (JarSignatureVerifier.isSignedByTrustedCertificate(this.getClass())) {
      validUntil = LicenseChecker.checkLicense(properties, ServerLog.log);
      if (validUntil > System.currentTimeMillis()) {
        // setup channel services
        //
        registerTransaction("RUN", new RunListener(this));
        enableMulticast("K$"+getName(), new KeepAliveListener(this));
        enableMulticast("R$"+getName(), new RefreshListener(this));

        // setup PID domain (derived from the first char of the originator session)
        //
        int pidDomain;
        String session = this.getTranOriginatorSession();
        if (session == null || session.isEmpty()) session = "!";

        synchronized(pidLock) {
          // The session's first character minus the space character picks the domain: 'A' (65)
          // gives 33 and a pidRange of 330000, and characters at or below space fall back to 1.
          pidDomain = session.charAt(0) - ' '; if (pidDomain <= 0) pidDomain = 1;
          pidRange = pidDomain*10000; pidCounter = 0;
        }
      }
    }

    // Runs whether or not the license check passed.
    super.releaseHold();
  }

  //------------------------------------------------------- processTransaction
  //
  public final void processTransaction(String op, Message msg) {
    // Any transaction op that reaches the channel itself gets a warning reply naming it.
    replyWarning("MetaServer "+getName()+": unknown transaction '"+op+"'");
  }

  //-------------------------------------------------------------- sneakyThrow
  // rethrows any exception without declaring it
  //
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
