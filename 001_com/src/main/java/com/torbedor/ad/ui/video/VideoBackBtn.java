/*
 * Draws a back arrow as a left-pointing chevron. Its tip sits at one third of the width and its
 * arms reach two thirds across, at one sixth and five sixths of the height.
 */
package com.torbedor.ad.ui.video;

import static com.torbedor.ad.util.AdUtil.dpToPx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class VideoBackBtn extends View {

    /**
     * Stroke widths in pixels, converted from 1 dp and 3 dp. Field initializers run after the
     * superclass constructor, so getContext already returns the context here.
     */
    private int thinStroke = dpToPx(getContext(), 1);
    private int thickStroke = dpToPx(getContext(), 3);

    private Paint paint;

    public VideoBackBtn(Context context) {
        super(context);
        initPaint();
    }

    public VideoBackBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VideoBackBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(thinStroke);

    }

    @Override
    public void onDraw(Canvas canvas) {

        // The thick translucent dark stroke is drawn first and the thin grey one over the same two
        // lines, which gives an outlined arrow; in a 90x90 view the lines run from (60,15) to
        // (30,45) to (60,75).
        paint.setStrokeWidth(thickStroke);
        paint.setColor(0xaa2b2c2f);
        canvas.drawLine(this.getWidth() * 2 / 3, this.getHeight() / 6, this.getWidth() / 3, this.getHeight() / 2, paint);
        canvas.drawLine(this.getWidth() / 3, this.getHeight() / 2, this.getWidth() * 2 / 3, this.getHeight() * 5 / 6, paint);

        paint.setStrokeWidth(thinStroke);
        paint.setColor(0xff999999);
        canvas.drawLine(this.getWidth() * 2 / 3, this.getHeight() / 6, this.getWidth() / 3, this.getHeight() / 2, paint);
        canvas.drawLine(this.getWidth() / 3, this.getHeight() / 2, this.getWidth() * 2 / 3, this.getHeight() * 5 / 6, paint);

    }

}
