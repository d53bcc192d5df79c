package app.core;


/**
 * Adds a cancel notification, carrying the same info type, to ActionCallback.
 */
public interface ActionCancelListener<T> extends TypedActionCallback<T> {

	public void onActionCancel(T info);
}
