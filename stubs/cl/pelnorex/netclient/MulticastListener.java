// Stand-in for the netclient library, which can't be had here: takes the multicasts of one name.
package cl.pelnorex.netclient;

public interface MulticastListener {
  void processMulticast(String op, Message msg);
}
