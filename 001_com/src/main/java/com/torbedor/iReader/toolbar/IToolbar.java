package com.torbedor.iReader.toolbar;

import android.view.MenuItem;
import android.view.View;

/** The owner of a ZYToolbar: fills it once and receives its clicks. */
public interface IToolbar {
    void assembleToolbar();

    void onNavigationClick(View view);

    boolean onToolMenuItemClick(MenuItem item);
}
