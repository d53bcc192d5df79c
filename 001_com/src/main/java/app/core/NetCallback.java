package app.core;

/** Receives the events of an http request: an event code (0 error, 5 response ...) and its data. */
public interface NetCallback {
    void onResult(int type, Object data);
}
