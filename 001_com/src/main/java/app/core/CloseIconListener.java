package app.core;

public interface CloseIconListener {
    void onClose();
}
