package app.core;


/**
 * Adds a cancel notification, carrying the same info type, to ActionCallback.
 */
public interface ActionCancelListener<T> extends ActionCallback2<T> {

	public void onActionCancel(T info);
}
