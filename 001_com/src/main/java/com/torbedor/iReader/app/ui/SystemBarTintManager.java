package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * The status bar of a full-screen reading window: shown over the page (with the navigation bar
 * when asked) while a menu is open, hidden again after.
 */
public class SystemBarTintManager {

    private final Activity activity;
    private final boolean tintNavigationBar;
    private boolean enabled;

    public SystemBarTintManager(Activity activity, boolean tintNavigationBar) {
        this.activity = activity;
        this.tintNavigationBar = tintNavigationBar;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        apply();
    }

    /** Applies the current state to the window again, e.g. after a theme change. */
    public void apply() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Window window = activity.getWindow();
        if (enabled) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            if (tintNavigationBar) {
                window.setNavigationBarColor(Color.BLACK);
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
