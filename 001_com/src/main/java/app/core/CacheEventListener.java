/*
 * Event callbacks for start, check, stop, report, speed change and close, with two code constants,
 * 0 and 1.
 */
package app.core;

public interface CacheEventListener {
    int CODE_ZERO = 0;
    int CODE_ONE = 1;
    void onStart();
    boolean onCheck(int code, String content);
    void onStop();
    void onReport(int code, String msg, String errorMsg);
    void onSpeedChange(int speed);
    void onClose();
}
