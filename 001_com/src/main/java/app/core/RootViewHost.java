package app.core;

import android.view.ViewGroup;

/** An activity that lends its root view to fragments for overlays. */
public interface RootViewHost {
    ViewGroup getRootView();
}
