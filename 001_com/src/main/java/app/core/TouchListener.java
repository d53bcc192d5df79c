/*
 * Callback with no arguments, named for a touch event.
 */
package app.core;

public interface TouchListener {
    void OnTouchCallBack();
}
