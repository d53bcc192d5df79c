package app.core;

/**
 * Single abstract method, so a lambda can supply the cancel action.
 */
public interface Cancellable {
    void cancel();
}
