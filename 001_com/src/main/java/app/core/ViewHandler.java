/*
 * Single-method callback that acts on a given view.
 */
package app.core;

import android.view.View;

public interface ViewHandler {

    void handle(View view);
}
