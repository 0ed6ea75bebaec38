// Stand-in for the netclient library, which can't be had here: the data of one message.
package cl.pelnorex.netclient;

public class Message {
  private final String data;

  public Message(String data) {
    this.data = data;
  }

  public String getData() {
    return data;
  }
}
