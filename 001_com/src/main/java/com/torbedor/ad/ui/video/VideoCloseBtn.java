/*
 * Draws a close button: a translucent dark filled circle with a grey X across its middle third.
 */
package com.torbedor.ad.ui.video;

import static com.torbedor.ad.util.AdUtil.dpToPx;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class VideoCloseBtn extends View {

    private int strokeWidth = dpToPx(getContext(), 1);
    private Paint paint;
    /**
     * Filled by onSizeChanged with the full view size; onDraw relies on it having run first.
     */
    private RectF bounds;

    public VideoCloseBtn(Context context) {
        super(context);
        initPaint();
    }

    public VideoCloseBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VideoCloseBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(strokeWidth);

    }

    @Override
    public void onDraw(Canvas canvas) {
        // A stroke width of 0 gives a hairline edge around the filled circle. The X uses the width
        // for both axes, so it is centred only in a square view; at 60 px wide the lines join
        // (20,20) to (40,40) and (40,20) to (20,40).
        paint.setStrokeWidth(0);
        paint.setColor(0xaa2b2c2f);
        canvas.drawArc(bounds, 0, 360, false, paint);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(0xff999999);
        canvas.drawLine(this.getWidth() / 3, this.getWidth() / 3, this.getWidth() * 2 / 3, this.getWidth() * 2 / 3, paint);
        canvas.drawLine(this.getWidth() * 2 / 3, this.getWidth() / 3, this.getWidth() / 3, this.getWidth() * 2 / 3, paint);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = new RectF(0, 0, this.getWidth(), this.getHeight());
    }

}
