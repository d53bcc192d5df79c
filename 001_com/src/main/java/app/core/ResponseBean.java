/*
 * Adds a mutable response string to ServerAddress; it stays null until set.
 */
package app.core;

public class ResponseBean extends ServerAddress {

  private static final long SERIAL_ID = -594392571377366968L;
  private String response;

  public String getResponse() {

    return response;
  }

  public void setResponse(String response) {
    this.response = response;
  }
}
