package app.core;

public interface DismissPopupListener {
    void onDismiss();
}
