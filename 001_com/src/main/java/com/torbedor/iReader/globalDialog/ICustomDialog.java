package com.torbedor.iReader.globalDialog;

/** A dialog queued in DialogManager; the highest priority that canShow() is shown first. */
public interface ICustomDialog {
    boolean canShow();

    boolean isShowing();

    int getPriority();

    boolean showDialog();
}
