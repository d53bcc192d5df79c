package app.core;

public interface ReaderCallback2 {
    void onOpen();
    void onClose();
    void onError();
    void onRequest(Request3 request, DurationRecord durationRecord);
}
