package app.core;

public interface PluginLoadListener {
    void onSuccess(Class<?> cls);

    void onPluginFailed();

    void onPluginIsLoading();

    void onPlugingNotInstalled();

    void onPluginLoadFinish();

    void onPluginNotSupport();
}
