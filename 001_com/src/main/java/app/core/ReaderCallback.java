package app.core;

/**
 * Implementers receive per-book status, text messages, upload limits and the two toggle flags.
 */
public interface ReaderCallback {

    void onStatus(String bookId, boolean state);

    void onMessage(String msg);

    void onUploadLimits(UploadLimits limits);

    void onToggle(boolean isYuedu, boolean isToggle);

}
