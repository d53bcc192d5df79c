package app.core;

public interface StateListener4 {
    void onStart();
    void onStop();
}
