package com.torbedor.iReader.ui.view.widget.dialog;

/** Receives which footer button of a dialog was pressed, with the data the dialog carries. */
public interface IDefaultFooterListener {
    void onEvent(int which, Object data);
}
