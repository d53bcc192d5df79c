package com.torbedor.iReader.ui.view.widget.dialog;

public interface OnZYShowListener {
    void onBeforeShow(ZYDialog dialog);

    void onAfterShow(ZYDialog dialog);
}
