/*
 * Draws a menu bitmap that turns over and slides upward as an animated progress value moves
 * between 0 and 1. MenuAimation writes progress on each animation step and invalidates the view,
 * and onDraw turns progress into a rotation and a scroll. The opening flag, set by startAnim or
 * endAnim, decides whether progress rises or falls. When a closing run reaches its end, the
 * registered IMenuAnimEndListener is told, and while the menu is not opening, touches above the
 * bitmap fall through to views beneath.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.window.BookShelfMenuHelper;
import com.torbedor.read.edu.R;

public class BookShelfMenuView extends View {

    private MenuAimation menuAnimation;
    private boolean opening;
    private float progress;

    private Bitmap menuBitmap;
    private Paint paint;
    private float menuHeight;
    private float offsetY;

    public static final int DURATION = 250;

    public class MenuAimation extends Animation {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // With the overshoot interpolator, interpolatedTime can pass 1 before settling, so
            // progress briefly exceeds 1 and the rotation goes beyond 180 degrees.
            if (opening) {
               progress = interpolatedTime;
            } else {
                progress = 1 - interpolatedTime;
                // Fires only when closing, and only when interpolatedTime is exactly 1.
                if (animEndListener != null && interpolatedTime == 1) {
                    animEndListener.onEnimationEnd();
                }
            }

            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Set again on each initialize, so the 250 ms duration and an overshoot tension of 1.5
            // apply to every run of the shared animation.
            setDuration(DURATION);
            setInterpolator(new OvershootInterpolator(1.5f));
        }

    }

    public BookShelfMenuView(Context context) {
        super(context);
        init();
    }

    public BookShelfMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        menuAnimation = new MenuAimation();
        progress = 0.0f;
        opening = false;
        paint = new Paint();
        // Default height of two menu items until setData replaces it.
        menuHeight = BookShelfMenuHelper.MENU_ITEM_HEIGHT*2;
        BitmapDrawable bD = (BitmapDrawable)APP.getResources().getDrawable(R.drawable.menu_open);
        menuBitmap = bD.getBitmap();
    }

    public void setData(float height, float offset, Bitmap bitmap) {
        offsetY = offset;
        menuHeight = height;
        menuBitmap = bitmap;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Example: menuHeight 200 and progress 0.5 rotate 90 degrees about a point half the view
        // width below the bitmap's top edge, and scroll the content up by 100 px.
        canvas.rotate(180.0f * progress, getWidth() / 2, offsetY + menuHeight + getWidth() / 2);
        scrollTo(0, (int) (menuHeight * progress));
        canvas.drawBitmap(menuBitmap, 0, menuHeight + offsetY, paint);
    }

    public void startAnim() {
        opening = true;
        // The same animation instance serves both directions; only the opening flag differs
        // between startAnim and endAnim.
        startAnimation(menuAnimation);
    }

    public void endAnim() {
        opening = false;
        startAnimation(menuAnimation);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!opening){
            // Returning false lets touches above the bitmap reach the views underneath when the
            // menu is not opening.
            if (event.getY() < menuHeight + offsetY) {
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    public void refreshTheme() {
        BitmapDrawable bD = (BitmapDrawable)APP.getResources().getDrawable(R.drawable.menu_open);
        menuBitmap = bD.getBitmap();
        invalidate();
    }

    public interface IMenuAnimEndListener {
        public void onEnimationEnd();
    }

    private IMenuAnimEndListener animEndListener;

    public void setIAnimationListener(IMenuAnimEndListener listener) {
        animEndListener = listener;
    }
}
