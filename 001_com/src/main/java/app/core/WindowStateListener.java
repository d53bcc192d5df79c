package app.core;

public interface WindowStateListener {
    void onEvent(int event);
}
