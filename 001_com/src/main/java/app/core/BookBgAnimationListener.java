package app.core;

/**
 * Receives the background animation status: its start (1) and its end (2).
 */
public interface BookBgAnimationListener {
    void onStatusChanged(int status);
    
    static final int STATUS_ANIMATION_START = 1; // 0x1
    static final int STATUS_ANIMATION_END = 2; // 0x2
}
