package app.core;

public interface DragEventCallback {
    void onDragEvent(int i, int i2, int i3);
}
