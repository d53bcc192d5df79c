package app.core;

public interface NocketStateListener {

    int STATE_STARTED = 1;
    int STATE_STOPPED = 2;


    /**
     * Receives a state value such as STATE_STARTED (1) or STATE_STOPPED (2).
     */
    void onStateChanged(int state);
}
