/*
 * A popup that keeps the view it was built with and, once setAnimationImage has named an image
 * inside that view, starts that image's frame animation after each show call. The animation only
 * starts if setAnimationImage was called before the show. showAtLocation and dismiss log
 * exceptions and do not rethrow them. The showAsDropDown overloads let exceptions through.
 */
package com.torbedor.iReader.guide;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.iReader.tools.LOG;

import app.core.BasePopup;

public class GuidePopupWindow extends BasePopup {
    /**
     * Resource id of the image to animate, looked up inside anchorView when the popup is shown.
     */
    private int animationImageId;
    /** Set once setAnimationImage names the image to animate. */
    private boolean animationEnabled;
    /**
     * The view passed to each constructor; startAnimation looks up the image inside it, not in the
     * view the popup is shown against.
     */
    private View anchorView;
    public int guideSN;

    public GuidePopupWindow(View view) {
        super(view);
        this.anchorView = view;
    }

    // The frame animation is started on the next loop so the image is attached first
    private void startAnimation() {
        if (this.animationEnabled) {
            // Precondition: the id must resolve to an ImageView whose background is an
            // AnimationDrawable, or the lookup or cast throws inside the show call.
            ImageView imageView = (ImageView) this.anchorView.findViewById(this.animationImageId);
            AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    animationDrawable.start();
                }
            });
        }
    }

    @Override
    public void dismiss() {
        try {
            // Exceptions from the base dismiss are logged instead of reaching the caller.
            super.dismiss();
        } catch (Throwable throwable) {
            LOG.e(throwable);
        }
    }

    /**
     * Takes effect at the next show call, not on a popup that is already showing.
     */
    public void setAnimationImage(int resId) {
        this.animationImageId = resId;
        this.animationEnabled = true;
    }

    @Override
    public void setTouchInterceptor(View.OnTouchListener onTouchListener) {
        super.setTouchInterceptor(onTouchListener);
    }

    @Override
    public void showAsDropDown(View view) {
        super.showAsDropDown(view);
        startAnimation();
    }

    @Override
    public void showAtLocation(View view, int gravity, int x, int y) {
        try {
            // startAnimation is inside the try, so a failed image lookup or cast is logged here as
            // well.
            super.showAtLocation(view, gravity, x, y);
            startAnimation();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public GuidePopupWindow(View view, int width, int height) {
        super(view, width, height);
        this.anchorView = view;
    }

    @Override
    public void showAsDropDown(View view, int xOffset, int yOffset) {
        super.showAsDropDown(view, xOffset, yOffset);
        startAnimation();
    }

    public GuidePopupWindow(View view, int width, int height, boolean focusable) {
        super(view, width, height, focusable);
        this.anchorView = view;
    }
}
