package app.core;

import android.view.MotionEvent;

public interface TouchCallback {
    void onTouchAction(int i, MotionEvent motionEvent, float f, long j);
}
