/*
 * Abstract drawable base that draws text with one Paint and leaves layout(Rect) to subclasses. The
 * host View is set as the drawable's callback and supplies the context used to convert text-size
 * units. Once bounds have been set, a change in text size re-runs layout with the current bounds
 * and invalidates the drawable. Color filters are applied to the paint, and measureText gives
 * integer widths for subclass layout.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;

public abstract class TextDrawable extends Drawable {

    public Paint paint;
    public int drawHeight, drawWidth;
    public boolean hasBounds = false;

    /**
     * This constructor leaves paint null, so a subclass using it must assign paint before any
     * paint-based method runs.
     */
    public TextDrawable(View view) {
        setCallback(view);
    }

    public TextDrawable(View view, Paint paint) {
        setCallback(view);

        if (paint == null) {
            this.paint = new Paint();
            this.paint.setAntiAlias(true);
        } else {
            this.paint = paint;
        }
    }

    public int getDrawHeight() {
        return drawHeight;
    }

    public int getDrawWidth() {
        return drawWidth;
    }

    public Paint getPaint() {
        return paint;
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public abstract void layout(@NonNull Rect bounds);

    public int measureText(String text) {
        // Null or empty text measures 0; otherwise the float width is truncated, so 12.7 px
        // becomes 12.
        return TextUtils.isEmpty(text) ? 0 : (int) paint.measureText(text);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        hasBounds = true;
    }

    private void onTextChanged() {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    public void setPaint(Paint paint) {
        // Copies the given paint's attributes into the existing Paint instead of replacing the
        // reference, so paint must already be non-null.
        this.paint.set(paint);
    }

    /**
     * 设置字体大小
     *
     * @param unit 单位 TypedValue.COMPLEX_UNIT_*
     * @param size 字号大小
     */
    public void setTextSize(int unit, float size) {
        // Without a host view there is no context for unit conversion, so the call is ignored.
        View view = (View) getCallback();
        if (view == null) {
            return;
        }
        Context c = view.getContext();
        Resources r = c == null ? Resources.getSystem() : c.getResources();
        // For example, 16 sp at a scaledDensity of 2 gives 32 px.
        float textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        // Layout and invalidation run only on a real change, and layout is skipped while hasBounds
        // is false because the bounds are not yet meaningful.
        if (textSize != paint.getTextSize()) {
            paint.setTextSize(textSize);
            onTextChanged();
            if (hasBounds) {
                layout(getBounds());
                invalidateSelf();
            }
        }
    }

    /**
     * @param dp dp单位
     */
    public void setTextSizeDp(float dp) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, dp);
    }

    /**
     * @param sp sp 单位
     */
    public void setTextSizeSp(float sp) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

}
