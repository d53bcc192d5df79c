package app.core;

public interface ChapDownloadListener {
    void onStart();

    void onError();

    void onFinish();
}
