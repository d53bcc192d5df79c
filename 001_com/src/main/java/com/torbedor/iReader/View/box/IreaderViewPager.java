package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose paging can be switched off for the current gesture, e.g. while a seek bar
 * inside it is dragged. The end of the gesture switches paging on again.
 */
public class IreaderViewPager extends ViewPager {

    private static boolean isEnable = true;

    public IreaderViewPager(Context context) {
        super(context);
    }

    public IreaderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Static, so it applies to every instance. */
    public static void setIsEnable(boolean enable) {
        isEnable = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnable) {
            resetOnGestureEnd(ev);
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnable) {
            resetOnGestureEnd(ev);
            return false;
        }
        return super.onTouchEvent(ev);
    }

    private static void resetOnGestureEnd(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            isEnable = true;
        }
    }
}
