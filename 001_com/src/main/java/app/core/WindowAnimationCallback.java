package app.core;

/**
 * Window animation state callback: the start and end of the show animation, then of the dismiss
 * animation (1 to 4).
 */
public interface WindowAnimationCallback {

    int SHOW_START = 1;

    int SHOW_END = 2;

    int DISMISS_START = 3;

    int DISMISS_END = 4;
    void onStateChanged(int state);
}
