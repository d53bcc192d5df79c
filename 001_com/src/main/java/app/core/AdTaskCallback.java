/*
 * Callback contract for a task: start, integer progress, completion, cancellation and typed text
 * messages.
 */
package app.core;

public interface AdTaskCallback {

    void onStart();

    void onComplete();

    void onCancel();

    void onProgress(int i);



    void  onMessage(int type,String msg);
}
