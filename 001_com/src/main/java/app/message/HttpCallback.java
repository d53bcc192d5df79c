/*
 * Raw request callback: onFailure gets an exception, onComplete gets the result.
 */
package app.message;

public interface HttpCallback<T> {

    public void onFailure(Exception e);

    public void onComplete(T result);

}
