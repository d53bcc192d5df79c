package com.torbedor.iReader.ui.window;

import android.view.KeyEvent;

public interface IWindowControl {
    void show(int keyCode, AbsWindow win);

    void showWithoutAnimation(int keyCode, AbsWindow win);

    void dissmiss(int keyCode);

    void dismissWithoutAnimation(int keyCode);

    boolean isShowing(int key);

    AbsWindow getWindow(int key);

    AbsWindow getMenuWindows();

    boolean canCloseMenu();

    boolean canOpenMenu();

    boolean canShowMenu();

    boolean hasShowMenu();

    boolean hasShowWindow();

    boolean dispathKey(KeyEvent event);
}
