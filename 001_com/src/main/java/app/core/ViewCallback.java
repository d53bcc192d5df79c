/*
 * Listener for a plain view click and for an item click at a position.
 */
package app.core;

import android.view.View;

public interface ViewCallback {
    void onViewClick(View view);
    void onItemClick(int position, View view);
}
