package app.core;

/**
 * Generic single-result callback, so a lambda can implement it.
 */
public interface ResultCallback8<T> {
    void onResult(T t);
}
