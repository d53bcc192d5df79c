/*
 * Listener for a binding flow's start, its completion, and a result made of a success flag and one
 * string.
 */
package app.core;

public interface ThirdPartyBindCallback {

    void onStart();

    void onComplete();

    void onResult(boolean success, String arg);
}
