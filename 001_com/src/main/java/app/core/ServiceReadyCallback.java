/*
 * Generic callback that receives one result value of type T.
 */
package app.core;

public interface ServiceReadyCallback<T> {
    void accept(T result);

}
