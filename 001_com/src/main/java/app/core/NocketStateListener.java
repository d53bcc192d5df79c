package app.core;

public interface NocketStateListener {

    int STATE_ONE = 1;
    int STATE_TWO = 2;


    /**
     * Receives a state value such as STATE_ONE (1) or STATE_TWO (2).
     */
    void onStateChanged(int state);
}
