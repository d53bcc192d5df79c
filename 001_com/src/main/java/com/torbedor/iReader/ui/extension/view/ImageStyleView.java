/*
 * Swatch view that paints a circle, rounded rectangle or pill shape, filled either with a color or
 * with a bitmap clipped to that shape. onLayout sizes the shape from the measured size, and
 * setType picks the shape, corner radius and a selection drawable. onDraw paints the fill, then
 * either that drawable when selected or a faint outline when not. setIsSelect invalidates the
 * view, but setColor and setBitmap do not.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.ColorUtils;

public class ImageStyleView extends View {
    /**
     * Shape codes for setType; the view starts as TYPE_CIRCLE.
     */
    public static final int TYPE_CIRCLE = 1;
    public static final int TYPE_RENTANGE = 2;
    public static final int TYPE_OVAL = 3;
    /**
     * Until setType is called, backgroundDrawable is null and selection draws no overlay.
     */
    private int type = TYPE_CIRCLE;
    private Paint strokePaint;
    /**
     * Paint for the color fill. onDraw also passes it as the bitmap paint, so drawBitmap must
     * reset its xfermode after each bitmap draw.
     */
    private Paint fillPaint;
    private PorterDuffXfermode xfermode;
    private RectF contentRect;
    /**
     * Corner radius in pixels: 5 dp at start, 4 dp for TYPE_RENTANGE and 33 dp for TYPE_OVAL; the
     * last is capped at half the height in onLayout.
     */
    private int cornerRadius;
    private boolean isSelect = false;
    private int circleRadius;
    private Drawable backgroundDrawable;
    private Bitmap bitmap;
    /**
     * Set from setBitmap's isCover flag; the bitmap is drawn only when this is true and a bitmap
     * exists.
     */
    private boolean isBitmap = false;

    public ImageStyleView(Context context) {
        super(context);
        initPaints();
    }

    public ImageStyleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public ImageStyleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        cornerRadius = Util.dipToPixel(this.getContext(), 5);
        contentRect = new RectF();
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        // The outline color is the primary text color at 10% alpha, drawn 1 px wide.
        strokePaint.setColor(ColorUtils.applyAlpha(getResources().getColor(R.color.color_common_text_primary), 0.1f));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
    }

    private void drawStroke(Canvas canvas) {
        switch (type) {
            case TYPE_CIRCLE:
                // The circle is centered in the view, with the radius set in onLayout from the
                // width alone.
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, strokePaint);
                break;
            case TYPE_RENTANGE:
                canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, strokePaint);
                break;
            case TYPE_OVAL:
                canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, strokePaint);
                break;
        }
    }

    private void drawFill(Canvas canvas) {
        switch (type) {
            case TYPE_CIRCLE:
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, fillPaint);
                break;
            case TYPE_RENTANGE:
                canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, fillPaint);
                break;
            case TYPE_OVAL:
                canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, fillPaint);
                break;
        }
    }

    private void drawBackgroundDrawable(Canvas canvas) {
        if (backgroundDrawable != null) {
            backgroundDrawable.draw(canvas);
        }
    }

    public void drawBitmap(Canvas canvas, Bitmap bm, Paint bitmapPaint) {
        // An offscreen layer over contentRect lets SRC_IN composite against the shape only, not
        // against what is already on the canvas. The bitmap then keeps only the pixels where the
        // shape was drawn, scaled to fill contentRect.
        int sc = canvas.saveLayer(contentRect.left, contentRect.top, contentRect.right, contentRect.bottom, null, Canvas.ALL_SAVE_FLAG);
        // FILL makes the shape solid, so the bitmap shows over its whole area.
        bitmapPaint.setStyle(Paint.Style.FILL);
        switch (type) {
            case TYPE_CIRCLE:
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleRadius, fillPaint);
                break;
            case TYPE_RENTANGE:
                canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, bitmapPaint);
                break;
            case TYPE_OVAL:
                canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, bitmapPaint);
                break;
        }
        // 设置混合模式
        bitmapPaint.setXfermode(xfermode);
        // 绘制图片
        canvas.drawBitmap(bm, null, contentRect, bitmapPaint);
        // 清除混合模式
        bitmapPaint.setXfermode(null);
        // 恢复画布
        canvas.restoreToCount(sc);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bitmap mode needs both the isCover flag and a bitmap; otherwise the fill color is
        // painted.
        if (isBitmap && bitmap != null) {
            drawBitmap(canvas, bitmap, fillPaint);
        } else {
            drawFill(canvas);
        }

        // Selection shows the type's drawable in place of the outline, never both.
        if (isSelect) {
            drawBackgroundDrawable(canvas);
        } else {
            drawStroke(canvas);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The shape area covers the whole measured view, while circleRadius uses only the width;
        // for example, an 80x60 view gets radius 40.
        contentRect.set(0f, 0f, getMeasuredWidth(), getMeasuredHeight());
        if (backgroundDrawable != null) {
            backgroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
        circleRadius = getMeasuredWidth() / 2;
        if (type == TYPE_OVAL) {
            // Caps the radius so the pill ends stay round; for example, height 60 and cornerRadius
            // 99 give 30.
            cornerRadius = Math.min(getMeasuredHeight() / 2, cornerRadius);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setBitmap(Bitmap bm, boolean isCover) {
        // Does not invalidate, so the new bitmap shows on the next redraw.
        this.isBitmap = isCover;
        bitmap = bm;
    }

    public void setColor(int color) {
        fillPaint.setColor(color);
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
        invalidate();
        // setSelected refreshes the view's drawable state, which is then copied into
        // backgroundDrawable so a stateful drawable shows its selected look.
        setSelected(isSelect);
        if (null != backgroundDrawable) {
            backgroundDrawable.setState(getDrawableState());
        }
    }

    public void setType(int type) {
        this.type = type;
        switch (type) {
            case TYPE_CIRCLE:
                backgroundDrawable = getResources().getDrawable(R.drawable.shape_read_bg_item_circle);
                break;
            case TYPE_RENTANGE:
                cornerRadius = Util.dipToPixel(this.getContext(), 4);
                backgroundDrawable = getResources().getDrawable(R.drawable.shape_read_bg_item_rectangle);
                break;
            case TYPE_OVAL:
                cornerRadius = Util.dipToPixel(this.getContext(), 33);
                backgroundDrawable = getResources().getDrawable(R.drawable.shape_read_bg_item_oval);
                break;
        }
        // Reapplies the selection so the newly chosen drawable gets the current state.
        setSelected(isSelect);
        // Bounds use the measured size, which is 0 before the first measure; onLayout sets them
        // again.
        backgroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
        backgroundDrawable.setState(getDrawableState());
    }
}
