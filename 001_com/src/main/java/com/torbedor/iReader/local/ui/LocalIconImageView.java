/*
 * An ImageView for file-list icons that shows the default cover and, once an image file loads,
 * paints part of that image over it. setSrcBitmapPath loads the file through VolleyLoader at the
 * default cover's size and keeps it as customBitmap. onDraw then scales the region in bounds to
 * fill the view's clip area. setSrcBitmap shows a resource instead and recycles any custom bitmap,
 * which onDraw then skips.
 */
package com.torbedor.iReader.local.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.bookshelf.ui.BookCoverDrawable;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class LocalIconImageView extends ImageView {

    private Bitmap customBitmap;
    /**
     * Source rectangle in customBitmap: offset 2dp from the left and BADGE_MARGIN_PX from the top,
     * sized like the default cover. For a 120x160 px cover with 2dp = 4 px and a margin of 6 px,
     * it is (4, 6, 124, 166).
     */
    private Rect bounds;
    public boolean customBitmapSet;

    public LocalIconImageView(Context context) {
        super(context);
        initBounds(context);
    }

    public void onRecycle() {
    }

    private void initBounds(Context context) {
        Bitmap drawable = VolleyLoader.getInstance().get(getContext(), R.drawable.cover_default_new);
        bounds = new Rect();
        bounds.left = Util.dipToPixel2(getContext(), 2);
        bounds.top = BookCoverDrawable.BADGE_MARGIN_PX;
        bounds.right = bounds.left + drawable.getWidth();
        bounds.bottom = bounds.top + drawable.getHeight();
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A recycled bitmap cannot be drawn, so only the normal image shows after setSrcBitmap has
        // recycled it.
        if (customBitmap != null && !customBitmap.isRecycled()) {
            canvas.drawBitmap(customBitmap, bounds, canvas.getClipBounds(), null);
        }
    }

    public void setSrcBitmap(int resId) {
        if (customBitmap != null && !customBitmap.isRecycled()) {
            // customBitmap keeps the recycled reference; the isRecycled check in onDraw keeps it
            // from being drawn.
            customBitmap.recycle();
        }
        setImageBitmap(VolleyLoader.getInstance().get(getContext(), resId));
        invalidate();
    }

    /**
     * The default cover is shown first, and the file is loaded at the default cover's size. Only a
     * valid bitmap is set as customBitmap; any earlier one is cleared first.
     */
    public void setSrcBitmapPath(String path) {
        customBitmapSet = false;
        customBitmap = null;
        Bitmap drawable = VolleyLoader.getInstance().get(
                getContext(),
                R.drawable.cover_default_new);
        setImageBitmap(drawable);
        Bitmap bitmap = VolleyLoader.getInstance().get(path, drawable.getWidth(), drawable.getHeight());
        if (!BitmapUtil.isBitmapInvalid(bitmap)) {
            customBitmap = bitmap;
            postInvalidate();
        }
    }

    public LocalIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBounds(context);
    }

    public LocalIconImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBounds(context);
    }
}
