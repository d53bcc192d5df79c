package app.core;

public interface SearchTextListener {
    void onTextChanged(String text);
}
