package app.core;

public interface AppStateListener {
    void onBackground();

    void onForeground();
}
