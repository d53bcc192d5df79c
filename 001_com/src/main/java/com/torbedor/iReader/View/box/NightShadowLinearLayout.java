/*
 * Linear layout that dims itself and its children at night. After the children draw, it paints a
 * translucent black rectangle over the full bounds, or a rounded rectangle once a radius is set.
 * The night flag is read from the general config on every draw.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;

public class NightShadowLinearLayout extends LinearLayout {

    /**
     * Draw filter that turns on anti-aliasing and bitmap filtering; dispatchDraw installs it on
     * the canvas every frame.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Paint shadowPaint;
    private float radiusX;
    private float radiusY;
    private RectF rect;

    public NightShadowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public NightShadowLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public NightShadowLinearLayout(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        shadowPaint = new Paint();
        shadowPaint.setColor(Color.argb(Math.round(153), 0, 0, 0));
        rect = new RectF();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        canvas.setDrawFilter(drawFilter);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            rect.set(0, 0, getWidth(), getHeight());
            // Both radii at zero, the default for unset float fields, means square corners; any
            // nonzero radius switches to drawRoundRect.
            if (radiusX == 0 && radiusY == 0) {
                canvas.drawRect(rect, shadowPaint);
            } else {
                canvas.drawRoundRect(rect, radiusX, radiusY, shadowPaint);
            }
        }
    }

    /**
     * Radii are only stored here and read on the next draw; this method does not request a redraw.
     * The smoothing flags are enabled here because initPaint leaves them off, and rounded edges
     * need them.
     */
    public void setRadius(float x , float y) {
        radiusX = x ;
        radiusY = y ;
        if(shadowPaint != null) {
            shadowPaint.setAntiAlias(true);
            shadowPaint.setFilterBitmap(true);
        }
    }

}
