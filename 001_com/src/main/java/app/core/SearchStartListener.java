package app.core;

public interface SearchStartListener {
    void onStartSearch(int type, Object obj);
}
