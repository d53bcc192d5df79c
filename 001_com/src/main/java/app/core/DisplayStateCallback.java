/*
 * Callback that receives an integer state; constants 1 and 2 are defined.
 */
package app.core;

public interface DisplayStateCallback {
    int STATE_FIRST = 1;
    int STATE_SECOND = 2;
    void onState(int num);
}
