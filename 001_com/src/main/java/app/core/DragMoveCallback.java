package app.core;

import android.view.MotionEvent;

public interface DragMoveCallback {
    void onDragMove(int i, MotionEvent motionEvent);
}
