package app.core;

public interface AnimationListener {
    void onAnimation(int type);
}
