package app.core;

import app.message.ActionCallback;

/**
 * Adds a cancel notification, carrying the same info type, to ActionCallback.
 */
public interface ActionCancelListener<T> extends ActionCallback<T> {

	public void onActionCancel(T info);
}
