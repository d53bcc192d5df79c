/*
 * Draws a shape controlled by rate, expected in the range 0 to 1. The right half is always a fixed
 * band between h/3 and 2h/3, with a line at the centre. On the left side a skewed piece shrinks as
 * rate moves away from 0 or 1, and at exactly 0.5 a taller centre line is drawn instead. setRate
 * stores the value and redraws.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ReadCloseAnimView extends View {
    private float rate;
    private Paint paint;

    public ReadCloseAnimView(Context context) {
        super(context, null);
        initPaint(context);
    }

    public ReadCloseAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public ReadCloseAnimView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint(context);
    }

    private void initPaint(Context context) {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        double angle;
        if (this.rate == 1.0f) {
            this.paint.setColor(-1);
        } else {
            this.paint.setColor(-5000269);
        }
        // Rotating 180 degrees about (w/4, h/2) makes a rect drawn from x=0 end at the centre line
        // and extend to the left. Its width shrinks from w/2 toward w/16 as factor goes from 0 to
        // 1, while the skew (2*factor)^2 grows. With w=400 and rate 0.25, factor is 0.5 and the
        // width is 200 - 175*0.5 = 112.5.
        if (this.rate >= 0.0f && this.rate < 0.5f) {
            canvas.save();
            float factor = this.rate * 2.0f;
            canvas.rotate(180.0f, (float) (getWidth() / 4), (float) (getHeight() / 2));
            angle = (double) (2.0f * factor);
            canvas.skew(0.0f, (float) Math.pow(angle, 2.0d));
            canvas.drawRect(0.0f, (float) (getHeight() - ((getHeight() * 2) / 3)), ((float) (getWidth() / 2)) - (((float) (getWidth() / 2 * 7 / 8)) * factor), (float) (getHeight() - (getHeight() / 3)), this.paint);
            canvas.restore();
        }
        // Mirrors the first half. factor2 runs from 1 at rate 0.5 down to 0 at rate 1, so the
        // piece grows back to full width while the negative skew flattens.
        if (this.rate > 0.5f && this.rate <= 1.0f) {
            canvas.save();
            float factor2 = 1.0f - ((this.rate - 0.5f) * 2.0f);
            canvas.translate((float) (getWidth() / 2), 0.0f);
            angle = (double) (2.0f * factor2);
            canvas.skew(0.0f, -((float) Math.pow(angle, 2.0d)));
            canvas.drawRect(0.0f, (float) (getHeight() / 3), ((float) (getWidth() / 2)) - (((float) (getWidth() / 2 * 7 / 8)) * factor2), (float) ((getHeight() * 2) / 3), this.paint);
            canvas.restore();
        }
        canvas.drawRect((float) (getWidth() / 2), (float) (getHeight() / 3), (float) getWidth(), (float) ((getHeight() * 2) / 3), this.paint);
        this.paint.setColor(-6052957);
        canvas.drawLine((float) (getWidth() / 2), (float) (getHeight() / 3), (float) (getWidth() / 2), (float) ((getHeight() * 2) / 3), this.paint);
        // At exactly 0.5 neither range above matches, so only this line, extended up to h/5, marks
        // that middle state.
        if (this.rate == 0.5f) {
            this.paint.setColor(-1);
            canvas.drawLine((float) (getWidth() / 2), (float) (getHeight() / 5), (float) (getWidth() / 2), (float) ((getHeight() * 2) / 3), this.paint);
        }
    }

    public void setRate(float rate) {
        this.rate = rate;
        invalidate();
    }
}
