/*
 * Callback that receives a book animation state code, start or stop.
 */
package app.core;

public interface BookAnimationCallback {
    int STATE_START = 1;
    int STATE_STOP = 2;

    void onState(int state);
}
