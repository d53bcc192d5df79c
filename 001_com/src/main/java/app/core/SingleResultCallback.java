/*
 * Callback that receives one result of type T through onResult.
 */
package app.core;

public interface SingleResultCallback<T> {
    void onResult(T t);
}
