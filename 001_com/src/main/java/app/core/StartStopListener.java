/*
 * Pair of callbacks for start and stop events.
 */
package app.core;

public interface StartStopListener {
    void onStart();
    void onStop();
}
