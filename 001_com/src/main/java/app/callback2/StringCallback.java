/*
 * Receives a single string result from an asynchronous operation.
 */
package app.callback2;

public interface StringCallback {

    public void onResult(String result);
}
