package app.core;

public interface ResultCallback4 {
    void onResult(String result);
}
