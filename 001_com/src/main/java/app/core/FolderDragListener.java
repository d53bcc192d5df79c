package app.core;

import android.view.MotionEvent;

public interface FolderDragListener {
    int DRAG_MOVE = 1;
    int DRAG_RELEASE = 2;
    /**
     * flag is DRAG_MOVE or DRAG_RELEASE and is passed along with the raw event.
     */
    void onTouch(int flag, MotionEvent event);
}
