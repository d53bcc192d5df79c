/*
 * An ImageView for shelf covers that reserves padding on every side and paints four shadow bitmaps
 * into that padding after the image. init, run by every constructor, loads the bitmaps through
 * VolleyLoader, sets equal padding on the left, top and right and a deeper bottom padding, and
 * stretches the image with FIT_XY to fill the area inside. onDraw draws the image first and then
 * overlays the shadow strips. On detach, a DrawableCover drawable is notified through
 * detachFromWindow.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ShadowImageView extends ImageView {
    /**
     * A single Rect is reused for every strip so onDraw allocates nothing.
     */
    private Rect shadowRect;
    private Bitmap leftShadow;
    private Bitmap rightShadow;
    private Bitmap topShadow;
    private Bitmap bottomShadow;
    private int sidePadding;
    private int bottomPadding;

    public ShadowImageView(Context context) {
        super(context);

        init(context);
    }



    private void init(Context context) {
        leftShadow = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_left);
        rightShadow = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_right);
        topShadow = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_top);
        bottomShadow = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_shader_bottom);

        sidePadding = Util.dipToPixel(APP.getAppContext(), 3);
        // The bottom gap is 6 dp against 3 dp on the sides, so the bottom shadow strip is twice as
        // thick.
        bottomPadding = Util.dipToPixel(APP.getAppContext(), 6);
        setPadding(sidePadding, sidePadding, sidePadding, bottomPadding);

        setScaleType(ScaleType.FIT_XY);
        shadowRect = new Rect();
    }

    @Override
    public void onDetachedFromWindow() {
        // Errors from the drawable are logged rather than thrown, so super.onDetachedFromWindow
        // still runs.
        try {
            Drawable drawable = this.getDrawable();
            if ((drawable instanceof DrawableCover)) {
                DrawableCover drawableCover = (DrawableCover) drawable;
                if (drawableCover != null) {
                    drawableCover.detachFromWindow();
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawShadows(canvas);
    }

    /**
     * 给当前View绘制上下左右4个边的阴影
     * @param canvas
     */
    public void drawShadows(Canvas canvas){
        // The side strips span only between the top and bottom strips, and those two cover the
        // full width including the corners. For a 200×300 view with padding 6 and 12, the strips
        // are left (0,6,6,288), top (0,0,200,6), right (194,6,200,288) and bottom (0,288,200,300).
        shadowRect.set(0, sidePadding, sidePadding, getHeight() - bottomPadding);
        canvas.drawBitmap(leftShadow, null, shadowRect, null);

        shadowRect.set(0, 0, getWidth(), sidePadding);
        canvas.drawBitmap(topShadow, null, shadowRect, null);

        shadowRect.set(getWidth() - sidePadding, sidePadding, getWidth(), getHeight() - bottomPadding);
        canvas.drawBitmap(rightShadow, null, shadowRect, null);

        shadowRect.set(0, getHeight() - bottomPadding, getWidth(), getHeight());
        canvas.drawBitmap(bottomShadow, null, shadowRect, null);
    }

    public ShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }
}
