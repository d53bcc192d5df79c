package app.core;

public interface SplashAdListener {
    void onStart();

    void onLoadFailed();

    void onCancel();

    void onShowAd(int showTime);

    void onMessage(int action, String data);
}
