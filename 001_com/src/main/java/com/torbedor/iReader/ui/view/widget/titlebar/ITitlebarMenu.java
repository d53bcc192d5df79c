package com.torbedor.iReader.ui.view.widget.titlebar;

/** A title bar menu view that tints itself. */
public interface ITitlebarMenu {
    void setColorFilter(int color);
}
