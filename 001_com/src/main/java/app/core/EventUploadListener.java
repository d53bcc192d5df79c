package app.core;

/**
 * Upload result listener of an event queue. onSuccess returning true ends the retry passes;
 * onFail returning true suppresses the failed-event record.
 */
public interface EventUploadListener {
    boolean onSuccess();

    boolean onFail();
}
