/*
 * Callback with a single method that receives a boolean value.
 */
package app.core;

public interface BooleanListener {
    void onChanged(boolean enabled);
}
