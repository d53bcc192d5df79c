/*
 * Generic callback that receives either an exception through onError or a result through
 * onComplete.
 */
package app.core;

public interface ResultCallback<T> {
    void onError(Exception e);

    void onComplete(T t);
}
