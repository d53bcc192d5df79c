/*
 * Turns a text into its signature string; implementations choose the scheme.
 */
package app.ad;

public interface Signer {

    public String sign(String text);
}
