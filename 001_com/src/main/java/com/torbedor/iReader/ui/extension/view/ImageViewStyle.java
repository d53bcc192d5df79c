/*
 * Draws its drawable as a circle inset by a padding, then the normal ImageView content, then a
 * ring when marked selected. init must run before the first draw that has a drawable, because draw
 * uses circlePaint and, when selected, strokePaint, which only init creates. The drawable is
 * turned into a bitmap shader once and cached, and setDrawable clears that cache so the next draw
 * rebuilds it.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;

@VersionCode(510)
public class ImageViewStyle extends ImageView {

    private Drawable drawable;
    private BitmapShader shader;
    private Matrix shaderMatrix = new Matrix();
    private Paint circlePaint;
    private RectF circleRect = new RectF();
    private RectF imageRect = new RectF();
    private Rect clipRect = new Rect();
    private Paint strokePaint;
    /**
     * Static, so it is computed once from the application context when the class loads and shared
     * by every instance.
     */
    private static final int strokeWidth = Util.dipToPixel(APP.getAppContext(), 2);
    private int padding = Util.dipToPixel(APP.getAppContext(), 5);
    private boolean selected;
    private Paint textPaint;
    private Bitmap bitmap;

    public ImageViewStyle(Context context) {
        super(context);
    }

    public ImageViewStyle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewStyle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A BitmapDrawable hands back its own bitmap at its own size; any other drawable is rendered
     * into a new ARGB bitmap of the requested size, which draw later scales to fit.
     */
    private Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        if (drawable != null) {
            clipRect.set(padding, padding, w - padding, h - padding);
            canvas.clipRect(clipRect);
            drawable.setBounds(clipRect);
            // The bitmap and shader are built on the first draw with a drawable and reused on
            // later draws until setDrawable.
            if (shader == null) {
                if (bitmap == null) {
                    bitmap = drawableToBitmap(drawable, clipRect.width(), clipRect.height());
                }
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }
            // The scale maps the bitmap onto the clip area whatever its size, e.g. a 200x200
            // bitmap in a 90x90 clip gives 0.45. The translate then moves the bitmap's origin to
            // the clip's top-left corner.
            shaderMatrix.setScale(clipRect.width() / (float) bitmap.getWidth(), clipRect.height() / (float) bitmap.getHeight());
            shaderMatrix.postTranslate(padding, padding);
            shader.setLocalMatrix(shaderMatrix);
            circlePaint.setShader(shader);
            imageRect.set(padding, padding, w - padding, h - padding);
            // The radius comes from the width only, so a view that is not square gets a circle
            // sized by its width.
            canvas.drawCircle(imageRect.centerX(), imageRect.centerY(), imageRect.width() / 2f, circlePaint);
        }
        // Restoring first keeps the padding clip from cutting into what super.draw and the ring
        // draw.
        canvas.restore();
        super.draw(canvas);
        if (selected) {
            circleRect.set(padding, padding, w - padding, h - padding);
            // Subtracting the stroke width keeps the whole ring inside the inset area, e.g. an
            // 80px-wide inset with a 4px stroke gives radius 38, so the stroke's outer edge lands
            // at 40.
            canvas.drawCircle(w / 2, h / 2, (circleRect.width() - strokeWidth) / 2f, strokePaint);
        }
    }

    public void init(int borderColor, String name, int nameColor) {
        strokePaint = new Paint();
        strokePaint.setColor(borderColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setTextAlign(Paint.Align.CENTER);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(nameColor);
        textPaint.setTextSize(Util.inToPixel(APP.getAppContext(), 0.07f));
        textPaint.setTextAlign(Paint.Align.CENTER);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
    }

    /**
     * Only records the flag and does not invalidate, so the ring appears or disappears on the next
     * redraw.
     */
    public void isSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Does not invalidate either; the new image shows once the view is redrawn.
     */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        bitmap = null;
        shader = null;
    }
}
