package app.core;

public interface StringCallback3 {
    void onResult(String str);
}
