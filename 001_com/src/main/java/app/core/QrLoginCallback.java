package app.core;

public interface QrLoginCallback {
    void onResult(int code);
}
