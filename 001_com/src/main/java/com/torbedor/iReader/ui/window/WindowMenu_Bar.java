package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.app.Activity;

/**
 * The reader's menu bar as the HTML reader names it.
 */
@SuppressLint("ViewConstructor")
public class WindowMenu_Bar extends ReadMenu_Bar {

    public WindowMenu_Bar(Activity activity) {
        super(activity);
    }
}
