package app.core;

public interface DialogListener {
    void onShow();

    void onDismiss();
}
