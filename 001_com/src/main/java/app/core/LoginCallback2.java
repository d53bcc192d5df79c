package app.core;

public interface LoginCallback2 {
    void onResult(int code);
}
