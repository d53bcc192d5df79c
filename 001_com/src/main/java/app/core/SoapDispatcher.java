package app.core;

public interface SoapDispatcher {
    void send(String msg);

    void release();
}
