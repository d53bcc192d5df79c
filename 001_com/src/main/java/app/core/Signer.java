/*
 * Contract for producing a string signature of data from secret bytes.
 */
package app.core;

public interface Signer {

    String sign(String data, byte[] secrets);
}
