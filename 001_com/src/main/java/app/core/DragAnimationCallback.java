package app.core;

public interface DragAnimationCallback {
    void onAnimationEvent(int animType, int animMode, int extra);
}
