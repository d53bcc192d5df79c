/*
 * Draws a white toggle icon whose shape follows an int status: a stroked triangle for STATE_PLAY
 * and two bars for STATE_PAUSE. setStatus stores or toggles the value and schedules a redraw, and
 * onDraw reads the value back to choose the shape. All coordinates are fixed dp offsets measured
 * from the view's top-left corner, not from its size.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.ad.util.AdUtil;

public class VideoPauseStartBtn extends View {
    /**
     * Starts as STATE_PAUSE, so the bars are drawn until setStatus changes it.
     */
    private int status = 2;

    private int bottomEdge = AdUtil.dpToPx(getContext(), 33);
    private int rightBarX = AdUtil.dpToPx(getContext(), 29);
    private int tipX = AdUtil.dpToPx(getContext(), 25);
    private int leftBarX = AdUtil.dpToPx(getContext(), 19);
    private int topEdge = AdUtil.dpToPx(getContext(), 17);
    private int strokeWidth = AdUtil.dpToPx(getContext(), 2);

    private Path path;
    private Paint paint;

    public VideoPauseStartBtn(Context context) {
        super(context);
        initPaint();
    }

    public VideoPauseStartBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VideoPauseStartBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        path = new Path();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (status == STATE_PLAY) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            path.reset();
            // The triangle's corners in dp are (17,17), (17,33) and (33,25). The third corner uses
            // tipX as its y, halfway between topEdge and bottomEdge, which centres the point
            // vertically.
            path.moveTo(topEdge, topEdge);
            path.lineTo(topEdge, bottomEdge);
            path.lineTo(bottomEdge, tipX);
            path.close();
            canvas.drawPath(path, paint);
        }

        if (status == STATE_PAUSE) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setStrokeWidth(strokeWidth);
            // Each bar is 1 px wide, but FILL_AND_STROKE with the 2 dp stroke widens it to about 1
            // px plus 2 dp.
            canvas.drawRect(leftBarX, topEdge, leftBarX + 1, bottomEdge, paint);
            canvas.drawRect(rightBarX, topEdge, rightBarX + 1, bottomEdge, paint);
        }
    }

    public static final int STATE_PAUSE = 2;
    public static final int STATE_PLAY = 1;

    public void setStatus(int status) {
        // -1 toggles: only STATE_PLAY becomes STATE_PAUSE, and any other current value becomes
        // STATE_PLAY. Any other argument is stored as given, and values other than 1 and 2 draw
        // nothing.
        if (status == -1) {
            if (this.status == STATE_PLAY) {
                this.status = STATE_PAUSE;
            } else {
                this.status = STATE_PLAY;
            }
        } else {
            this.status = status;
        }
        // postInvalidate rather than invalidate, so setStatus may be called off the UI thread.
        postInvalidate();
    }
}
