package app.core;

public interface MediaStateListener {
    void onPositionChanged(int progress, int position, int duration);

    void onBufferingUpdate(int percent);

    void onPrepared(int duration);

    void onStateChanged(int state);

    void onCompletion();

    void onError(Exception e);
}
