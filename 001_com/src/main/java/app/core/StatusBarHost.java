/*
 * Implemented by screens that report whether a transparent status bar is allowed and that expose
 * their root view.
 */
package app.core;

import android.view.ViewGroup;

public interface StatusBarHost {
    boolean isTransparentStatusBarAble();

    ViewGroup getRootView();
}
