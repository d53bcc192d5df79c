/*
 * Callback that receives an error message together with its Throwable.
 */
package app.core;

public interface ErrorListener {
    void onError(String error, Throwable throwable);
}
