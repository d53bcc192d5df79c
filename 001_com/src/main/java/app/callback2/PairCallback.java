/*
 * Receives one result as a key and value string pair.
 */
package app.callback2;

public interface PairCallback {

    public void onResult(String key, String value);
}
