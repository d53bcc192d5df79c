/*
 * Draws a battery icon: a one-pixel outline over the left 95% of the width, a solid cap in the
 * remaining strip, and an inner fill whose length follows the value given to setValue, which
 * redraws only when that value changes.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.read.edu.R;

/**
 * DESC：自定义实现 BatteryView
 */

public class BatteryView extends View {
    private final static int inset = 3;
    private final static int minLevel = 1;
    /**
     * Charge percentage, 0 until setValue is called; onDraw scales it as a 0–100 share of the
     * inner width.
     */
    private int value;
    private Paint paint;

    public BatteryView(Context context) {
        super(context);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.color_dark_text_tertiary));
    }

    @Override
    public void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        //边框矩形
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        int cap = (int) (w * 0.95f);
        // Half-pixel offsets keep the 1px stroke inside the view bounds.
        canvas.drawRect(0.5f, 0.5f, cap - 0.5f, h - 0.5f, paint);

        paint.setStyle(Paint.Style.FILL);
        //电量头
        canvas.drawRect(cap, h / 4, w, h / 4 + h / 2, paint);

        //电量长度
        int capLevel = (int) ((cap - 2 * inset) * (value / 100f)) + inset;
        canvas.drawRect(inset, inset, capLevel, h - inset, paint);
    }

    public void setValue(int value) {
        if (this.value != value) {
            this.value = value;
            invalidate();
        }
    }


    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

}
