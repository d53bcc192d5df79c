package app.core;

public interface ConfigCallback {
    void onConfigUpdate(int typeId, String type, String oldContent, String newContent, String content);

    void onConfigEvent(int event, int oldVersion, String configType, String oldContent, String newContent);
}
