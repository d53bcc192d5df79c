package app.core;

/**
 * Single state callback. The constants run from 1 to 4.
 */
public interface WindowAnimationCallback {

    int STATE_ONE = 1;

    int STATE_TWO = 2;

    int STATE_THREE = 3;

    int STATE_FOUR = 4;
    void onStateChanged(int state);
}
