/*
 * Callback contract for a connection's start, stop, and a result given as success flag, code and
 * message.
 */
package app.core;

public interface ConnectionListener {

    void onStart3();

    void onStop();

    void onEvent2(boolean success, int code, String msg);

}
