/*
 * Callback told when a view is bound at an index and when it is recycled.
 */
package app.animation;

import android.view.View;

public interface ViewCallback {
	public void onViewBound(int index, View view);
	public void onViewRecycled(View view);
}
