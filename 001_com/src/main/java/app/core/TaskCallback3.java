package app.core;

/**
 * Upload result listener of an event queue. onSuccess returning true ends the retry passes;
 * onFail returning true suppresses the failed-event record.
 */
public interface TaskCallback3 {
    boolean onSuccess();

    boolean onFail();
}
