/*
 * Callback for the start and the end of something identified by a name.
 */
package app.core;

public interface StringEventListener {

    void onStart(String name);

    void onEnd(String name);
}
