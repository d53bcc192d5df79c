/*
 * Contract for applying an integer value to a given View.
 */
package app.core;

import android.view.View;

public interface ViewBinder {
    void bind(View view, int value);
}
