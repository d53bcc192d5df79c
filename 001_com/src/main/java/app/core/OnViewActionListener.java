/*
 * Callback that reports an action code, such as ACTION_TAP, for a view.
 */
package app.core;

import android.view.View;

public interface OnViewActionListener {
	public static final int ACTION_NONE = 0;
	public static final int ACTION_TAP = 1;

	public void onViewAction(View view, int action);
}
