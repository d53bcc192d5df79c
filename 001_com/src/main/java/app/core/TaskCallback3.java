package app.core;

/**
 * Two separate queries: whether the work succeeded and whether to stop.
 */
public interface TaskCallback3 {
    boolean onSuccess();

    boolean shouldStop();
}
