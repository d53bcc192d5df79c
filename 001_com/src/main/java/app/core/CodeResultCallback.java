/*
 * Callback that receives an integer result code and an untyped payload.
 */
package app.core;

public interface CodeResultCallback {

    void onResult(int result, Object data);
}
