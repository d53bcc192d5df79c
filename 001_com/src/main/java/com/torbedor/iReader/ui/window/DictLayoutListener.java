/*
 * Waits on view-tree layout passes until the highlight window raises its dictUnavailable flag. It
 * then unregisters and posts a DictLayoutRunnable to size and place the window. The final fields
 * are a fixed copy of the geometry that WindowReadHighlight.addLayoutListener passes in, and the
 * runnable reads them back through its listener reference.
 */
package com.torbedor.iReader.ui.window;

import android.view.ViewTreeObserver;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Core.Class.TwoPointF;

class DictLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final WindowReadHighlight highlight;
    public final ViewTreeObserver observer;

    public final int maxWidth;
    public final int gapWidth;
    public final int bottomLimit;
    public final TwoPointF anchor;
    public final int gap;
    public final boolean animate;

    DictLayoutListener(WindowReadHighlight highlight
            , ViewTreeObserver observer
            , int maxWidth
            , int gapWidth
            , int bottomLimit
            , TwoPointF anchor
            , int gap
            , boolean animate) {
        this.highlight = highlight;
        this.observer = observer;
        this.maxWidth = maxWidth;
        this.gapWidth = gapWidth;
        this.bottomLimit = bottomLimit;
        this.anchor = anchor;
        this.gap = gap;
        this.animate = animate;
    }

    @Override
    public void onGlobalLayout() {
        // If the container is gone or detached, for example after closeWithoutAnimation nulls it,
        // the listener unregisters and stops.
        if (WindowReadHighlight.getDictContainer(highlight) == null ||
                WindowReadHighlight.getDictContainer(highlight).getParent() == null) {
            try {
                observer.removeGlobalOnLayoutListener(this);
            } catch (Exception ignore) {
            }
            return;
        }
        // While the flag is false the listener stays registered, so each later layout pass checks
        // again.
        if (!WindowReadHighlight.isDictUnavailable(highlight)) {
            return;
        }
        try {
            observer.removeGlobalOnLayoutListener(this);
        } catch (Exception ignore) {
        }
        // A zero delay still moves the work into a later handler message, after the current layout
        // dispatch returns.
        IreaderApplication.getInstance().getHandler().postDelayed(new DictLayoutRunnable(this), 0);
    }
}
