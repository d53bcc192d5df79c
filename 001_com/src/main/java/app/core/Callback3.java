package app.core;

/**
 * Receives a single result of type T.
 */
public interface Callback3<T> {
    void accept(T result);

}
