/*
 * Callback that applies a text string to a view held by weak reference.
 */
package app.core;

import android.view.View;

import java.lang.ref.WeakReference;

public interface ViewTextCallback {
    void applyText(WeakReference<View> viewRef, String text);
}
