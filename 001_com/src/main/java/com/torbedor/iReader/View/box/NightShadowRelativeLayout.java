/*
 * Relative layout that covers itself and its children with a translucent black rectangle, or a
 * rounded rectangle when a radius is set, after the children draw. The overlay needs two
 * conditions together: the per-view switch, on by default, and the night flag in the general
 * config, which is read on every draw.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.torbedor.iReader.read.Config.ConfigMgr;

public class NightShadowRelativeLayout extends RelativeLayout {

    private Paint shadowPaint;
    private float radiusX;
    private float radiusY;
    private RectF rect;
    private boolean enabled;

    public NightShadowRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public NightShadowRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public NightShadowRelativeLayout(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        enabled = true;
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.argb(Math.round(153), 0, 0, 0));
        shadowPaint.setFilterBitmap(true);
        rect = new RectF();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The local switch is checked first, so a view that has been switched off never consults
        // the config.
        if (enabled && ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            rect.set(0, 0, getWidth(), getHeight());
            if (radiusX == 0 && radiusY == 0){
                canvas.drawRect(rect, shadowPaint);
            } else {
                canvas.drawRoundRect(rect, radiusX, radiusY, shadowPaint);
            }
        }
    }

    /**
     * Stored only; the new corners appear on the next draw, which this method does not trigger.
     * Passing 0, 0 returns to square corners.
     */
    public void setRadius(float x , float y) {
        radiusX = x ;
        radiusY = y ;
    }
    /**
     * 是否开启夜间模式
     * @param enabled，true为开启，false为关闭
     */
    public void setSwitch( boolean enabled) {
        this.enabled = enabled;
    }
}
