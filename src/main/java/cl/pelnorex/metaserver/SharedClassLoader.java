package cl.pelnorex.metaserver;

import java.net.URL;
import java.net.URLClassLoader;

//============================================================================
//                             SharedClassLoader
//============================================================================

// Installed as the system class loader (-Djava.system.class.loader), so that MetaServerChannel can
// add the meta.java.classpath.N JARs to it through URLClassLoader.addURL.
public final class SharedClassLoader extends URLClassLoader {

  /**
   * The JVM needs this public constructor with one ClassLoader argument to install the class named
   * by java.system.class.loader. It starts with no URLs.
   */
  public SharedClassLoader(ClassLoader parent) {
    super(new URL[0], parent);
  }
}
