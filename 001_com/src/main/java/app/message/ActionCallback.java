/*
 * Success and failure callback pair; both receive a value of type T.
 */
package app.message;

public interface ActionCallback<T> {

    public void onActionSuccess(T result);

    public void onActionFailed(T result);

}
