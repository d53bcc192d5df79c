/*
 * Image view that, in night mode, paints a translucent black circle over its image after the
 * normal content draws. The circle is centred in the view with a radius of half the width, so it
 * matches the bounds only for a square view. For a 100 by 100 view it is centred at (50, 50) with
 * radius 50.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.read.Config.ConfigMgr;

public class NightShadowRoundImageView extends ImageView {
    private Paint shadowPaint;

    public NightShadowRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public NightShadowRoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public NightShadowRoundImageView(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.argb(Math.round(153), 0, 0, 0));

    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2, shadowPaint);
        }
    }
}
