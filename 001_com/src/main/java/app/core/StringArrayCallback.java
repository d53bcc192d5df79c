/*
 * Callback that receives an array of string results in one call.
 */
package app.core;

public interface StringArrayCallback {
   void onResult(String[] values);
}
