package com.torbedor.iReader.ui.view.widget.dialog;

public interface OnZYCommonListener {
    void onWindowFocusChanged(boolean hasFocus);
}
