package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.tools.Util;

/** A count badge on a shelf cover: a red dot (or the given background) with the count in white at its centre. */
public class CountBadgeDrawable extends Drawable {
    private static final int BADGE_COLOR = 0xFFE8554D;

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable background;
    private String drawText = "";

    public CountBadgeDrawable(Context context, boolean dimmed) {
        this(context, dimmed, 0, Util.sp2px(context, 11.0f), false);
    }

    /** dimmed: drawn at half opacity; backgroundRes 0: the plain red dot; bold: the count in bold. */
    public CountBadgeDrawable(Context context, boolean dimmed, int backgroundRes, int textSize, boolean bold) {
        background = backgroundRes == 0 ? null : context.getResources().getDrawable(backgroundRes);
        bgPaint.setColor(BADGE_COLOR);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (bold) {
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        if (dimmed) {
            setAlpha(0x80);
        }
    }

    public void setDrawText(String text) {
        drawText = text == null ? "" : text;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (background != null) {
            background.setBounds(bounds);
            background.draw(canvas);
        } else {
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, bgPaint);
        }
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float baseline = bounds.exactCenterY() - (fm.ascent + fm.descent) / 2f;
        canvas.drawText(drawText, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        bgPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        if (background != null) {
            background.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bgPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
