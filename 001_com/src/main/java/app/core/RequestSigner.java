/*
 * Single-method contract that turns a path string into a signature string.
 */
package app.core;

public interface RequestSigner {

    String sign(String path);

}
