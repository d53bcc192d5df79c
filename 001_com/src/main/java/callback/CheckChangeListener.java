/*
 * Single-method callback that reports a View and a boolean checked value.
 */
package callback;

import android.view.View;

public interface CheckChangeListener {
   void onCheck(View view, boolean checked);
}
