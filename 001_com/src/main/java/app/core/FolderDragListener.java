package app.core;

import android.view.MotionEvent;

public interface FolderDragListener {
    int TOUCH_ONE = 1;
    int TOUCH_TWO = 2;
    /**
     * flag is TOUCH_ONE or TOUCH_TWO and is passed along with the raw event.
     */
    void onTouch(int flag, MotionEvent event);
}
