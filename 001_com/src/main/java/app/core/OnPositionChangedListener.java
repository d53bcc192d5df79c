package app.core;

/**
 * Callback carrying an action code and a position. Their meaning is set by whoever fires it.
 */
public interface OnPositionChangedListener {
    void onPositionChanged(int action, int position);

}
