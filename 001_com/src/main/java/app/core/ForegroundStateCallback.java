package app.core;

public interface ForegroundStateCallback {
    void onOpen();
    void onClose();
    void onError();
    void onRequest(Request3 request, DurationRecord durationRecord);
}
