package app.core;

/** Told the size a view got from its last measure pass. */
public interface OnMeasuredListener {
    void onMeasured(int width, int height);
}
