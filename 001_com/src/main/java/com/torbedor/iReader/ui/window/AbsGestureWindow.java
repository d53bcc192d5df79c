package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * A side panel window: its content slides in from the left edge, slides back out on close, and a
 * fling towards the left closes it.
 */
public abstract class AbsGestureWindow extends AbsWindow {

    private static final int ANIMATION_DURATION = 250;
    private GestureDetector flingDetector;

    public AbsGestureWindow(Context context) {
        super(context);
        initFling(context);
    }

    public AbsGestureWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFling(context);
    }

    public AbsGestureWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFling(context);
    }

    private void initFling(Context context) {
        flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 != null && e2 != null && velocityX < 0 && Math.abs(velocityX) > Math.abs(velocityY)
                        && e1.getX() - e2.getX() > getWidth() / 8f) {
                    close();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        flingDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    private View panel() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public void onEnterAnimation() {
        View panel = panel();
        if (panel == null) {
            return;
        }
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        anim.setDuration(ANIMATION_DURATION);
        onOpenAnimation(panel, anim);
    }

    @Override
    public void onCloseAnimation() {
        View panel = panel();
        if (panel == null) {
            closeWithoutAnimation();
            return;
        }
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        anim.setDuration(ANIMATION_DURATION);
        anim.setFillAfter(true);
        onCloseAnimation(panel, anim);
    }
}
