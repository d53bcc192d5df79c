/*
 * Fragment container base class that runs queued one-shot pre-draw listeners at the start of every
 * dispatchDraw and then draws its children. On API 24 and 25 a failure while drawing children is
 * logged instead of thrown. Subclasses supply the scrolling controls.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

public abstract class FragmentContainer extends FrameLayout {

    public FragmentContainer(Context context) {
        super(context);
    }

    public FragmentContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    /**
     * Listeners here run once: each is removed as it is invoked, last added first, and onPreDraw's
     * return value is ignored.
     */
    public ArrayList<ViewTreeObserver.OnPreDrawListener> preDrawListeners = new ArrayList<>();

    public void removePreDrawListener(ViewTreeObserver.OnPreDrawListener listener) {
        preDrawListeners.remove(listener);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The loop drains the list until it is empty, so a listener added by another listener's
        // onPreDraw also runs in the same pass.
        while (preDrawListeners.size() > 0) {
            preDrawListeners.remove(preDrawListeners.size() - 1).onPreDraw();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                super.dispatchDraw(canvas);
            } catch (Throwable e) {
                // On API 24 and 25 drawing errors are logged instead of thrown
                LOG.e(e);
            }
        } else {
            super.dispatchDraw(canvas);
        }
    }

    public void addPreDrawListener(ViewTreeObserver.OnPreDrawListener motherFragmentPreDrawListener) {
        preDrawListeners.add(motherFragmentPreDrawListener);
    }

    public abstract boolean isScrollable();
    public abstract void setScrolling(boolean scroll);
    public abstract int getScrollDuration();
    public abstract void finishScroll();
    public abstract void setCanScroll(boolean scroll);
}
