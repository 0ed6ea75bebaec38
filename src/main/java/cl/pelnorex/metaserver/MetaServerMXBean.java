/*
 * JMX view of a running MetaServer: read-only NetServer address, server name and version, and
 * refreshServer, which answers with a text message.
 */
package cl.pelnorex.metaserver;

//============================================================================
//                              MetaServerMXBean
//============================================================================

public interface MetaServerMXBean {

  String getNetServerHost();

  int getNetServerPort();

  String getServerName();

  String getServerVersion();

  String refreshServer(String serverName);
}
