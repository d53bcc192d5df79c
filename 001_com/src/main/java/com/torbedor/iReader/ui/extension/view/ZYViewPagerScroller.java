/*
 * Scroller that runs every scroll for its own stored duration, in milliseconds, rather than any
 * length the caller asks for.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class ZYViewPagerScroller extends Scroller {

    /**
     * Used by both startScroll overloads; stays 1000 unless setZYDuration changes it, as
     * ZYViewPager does with 400.
     */
    private int duration = 1000;

    public ZYViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public ZYViewPagerScroller(Context context) {
        super(context);
    }

    public int getZYDuration() {
        return duration;
    }

    public void setZYDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // Ignore received duration, use the configured one instead
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // The four-argument form would otherwise use Scroller's built-in default length.
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
