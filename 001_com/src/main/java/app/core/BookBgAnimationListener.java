package app.core;

/**
 * Receives a status code. The constants below name codes 1 and 2.
 */
public interface BookBgAnimationListener {
    void onStatusChanged(int status);
    
    static final int STATUS_ONE = 1; // 0x1
    static final int STATUS_TWO = 2; // 0x2
}
