/*
 * Draws the inset drawable clipped by the alpha of a separate mask drawable, or plainly when no
 * mask is set. The masked result is rendered into a cached bitmap the size of the bounds and
 * reused until the bounds change size or setMaskDrawable marks it invalid through invalidateMask.
 * recycleMask frees that cache when the mask is removed or the bitmap must be resized.
 */
package com.torbedor.iReader.ui.general;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

public class MaskDrawable extends InsetDrawable {

    private Drawable maskDrawable;
    private Bitmap maskBitmap;
    /**
     * False forces the cached bitmap to be re-rendered on the next draw.
     */
    private boolean maskValid = false;

    public MaskDrawable(Drawable drawable, int inset) {
        this(drawable, inset, inset, inset, inset);
    }

    public MaskDrawable(Drawable drawable, int insetL, int insetT, int insetR, int insetB) {
        super(drawable, insetL, insetT, insetR, insetB);
    }

    private void recycleMask() {
        if (maskBitmap == null) return;
        maskBitmap.recycle();
        maskBitmap = null;
    }

    private void invalidateMask() {
        maskValid = false;
        super.invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect r = getBounds();
        // Empty bounds are skipped because Bitmap.createBitmap rejects a zero width or height.
        if (r.width() < 1 || r.height() < 1) return;
        if (maskDrawable != null) {
            if (maskBitmap == null || maskBitmap.getWidth() != r.width() || maskBitmap.getHeight() != r.height()) {
                recycleMask();
                maskBitmap = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
                maskValid = false;
            }

            if (!maskValid) {
                Bitmap bmp = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                // Translating by the negative bounds origin maps the bounds onto the bitmap's
                // top-left corner.
                c.translate(-r.left, -r.top);
                maskDrawable.setBounds(getBounds());
                maskDrawable.draw(c);

                c = new Canvas(maskBitmap);
                c.translate(-r.left, -r.top);
                super.draw(c);

                // keep the content only where the mask is opaque
                Paint paint = new Paint();
                // DST_IN keeps the content already in maskBitmap and scales it by the mask
                // bitmap's alpha.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                c.drawBitmap(bmp, r.left, r.top, paint);
                maskValid = true;
                // The temporary mask bitmap is only needed for compositing, so it is freed at
                // once.
                bmp.recycle();
            }
            canvas.drawBitmap(maskBitmap, r.left, r.top, null);
        } else {
            super.draw(canvas);
        }
    }

    public void setMaskDrawable(Drawable drawable) {
        // Setting the same instance again does nothing; null returns to plain drawing.
        if (maskDrawable == drawable) return;
        maskDrawable = drawable;
        if (drawable == null) recycleMask();
        else invalidateMask();
    }
}
