/*
 * Called with an ErrorEvent when a task starts and again when it finishes.
 */
package app.core;

public interface TaskListener {
    void onStart(ErrorEvent erroCode);

    void onFinish(ErrorEvent erroCode);
}
