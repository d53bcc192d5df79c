package app.core;

/**
 * Told by DoubleClickDetector where a double tap happened (view coordinates, in pixels).
 */
public interface OnPositionChangedListener {
    void onDoubleClick(int x, int y);

}
