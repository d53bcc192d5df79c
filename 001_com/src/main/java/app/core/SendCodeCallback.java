package app.core;

public interface SendCodeCallback {
    void onStart();

    /**
     * sendType echoes the type of the request; waitSeconds is the countdown before a new code may
     * be requested.
     */
    void onSendResult(boolean success, int errorCode, String message, int sendType, int waitSeconds);
}
