/*
 * Callback told which view changed and what its new checked state is.
 */
package app.core;

import android.view.View;

public interface CheckListener {
    void onCheck(View view, boolean isChecked);
}
