// Stand-in for the netclient library, which can't be had here: takes the transactions of one name.
package cl.pelnorex.netclient;

public interface TransactionListener {
  void processTransaction(String op, Message msg);
}
