/*
 * Callback that receives a single string result.
 */
package app.core;

public interface StringResultCallback {
    void onResult(String result);
}
