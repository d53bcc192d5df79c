package app.core;

/** Receives one int value, e.g. 1 when the drag view has become visible. */
public interface IntCallback {
    void onResult(int value);
}
