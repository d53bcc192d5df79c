/*
 * Paints a solid color across the canvas clip and draws one bitmap centered in it, as a
 * full-screen placeholder. draw reads the clip bounds on every call, so the image recenters in
 * whatever area it is drawn into, while the intrinsic size reports the display dimensions from
 * DeviceInfor. The paint is created in the constructor and shared by draw, setAlpha and
 * setColorFilter, so alpha and filter changes affect the bitmap but not the background color.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;

import com.torbedor.iReader.app.DeviceInfor;

public class CenteredBitmapDrawable extends Drawable {
    private int color;
    private Bitmap bitmap;
    private Paint paint ;
    private Rect bounds;
    public CenteredBitmapDrawable(@ColorInt int color, Bitmap bitmap) {
        super();
        this.color = color ;
        this.bitmap = bitmap;
        initPaint();
    }

    private void initPaint(){
        paint = new Paint();// 设置抗锯齿
        paint.setAntiAlias(true);
        bounds = new Rect();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bound1 = canvas.getClipBounds();
        canvas.drawColor(color);
        bounds.set(bound1.centerX()-bitmap.getWidth(), bound1.centerY()-bitmap.getHeight(), bound1.centerX()+bitmap.getWidth(), bound1.centerY()+bitmap.getHeight());
        // Subtracting half the bitmap size centers it, with integer division; a 1080x1920 clip and
        // a 200x100 bitmap put the top-left corner at (440, 910).
        canvas.drawBitmap(
                bitmap,
                bound1.centerX()- bitmap.getWidth()/2,
                bound1.centerY()- bitmap.getHeight()/2,
                paint);
    }

    @Override
    public void setAlpha(int alpha) {
        if (paint != null) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;

    }
    @Override
    public int getIntrinsicWidth() {
        return DeviceInfor.DisplayWidth();
    }
    @Override
    public int getIntrinsicHeight() {
        return DeviceInfor.DisplayHeight();
    }
}
