/*
 * Draws a white square with a grey check stroke centred inside it on every onDraw. zoomSize, in
 * dip, sets the size of the check path and, when the paints are built, its stroke width.
 * setCheckStatus stores a state that isChecked and isPartial report back, and it triggers a
 * redraw.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.torbedor.iReader.tools.Util;

public class CheckMarkView extends View {
    public final static int STATE_NONE = 0;
    public final static int STATE_PARTIAL = 1;
    public final static int STATE_CHECKED = 2;
    private Paint backgroundPaint;
    private Paint checkPaint;
    private Path checkPath;
    private RectF backgroundRect;

    /**
     * The base size in dip: the default of 10 gives a 2 dip stroke and a check about 12 dip wide.
     */
    private int zoomSize = 10;

    private int checkStatus = STATE_NONE;

    public CheckMarkView(Context context) {
        this(context, null);
    }

    public CheckMarkView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckMarkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    private void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(0xFFFFFFFF);
        backgroundPaint.setStyle(Paint.Style.FILL);
        // The fill paint's stroke width is only used in drawCheck as an inset from the canvas
        // edges.
        backgroundPaint.setStrokeWidth(Util.dipToPixel(getContext(), 1));

        checkPaint = new Paint();
        checkPaint.setColor(0xFF888888);
        checkPaint.setStyle(Paint.Style.STROKE);
        // Integer division, read only here: 10 / 5 gives 2 dip, so a later setZoomSize does not
        // change the stroke.
        checkPaint.setStrokeWidth(Util.dipToPixel(getContext(), zoomSize / 5));

        checkPath = new Path();
        backgroundRect = new RectF();
    }

    private void drawCheck(Canvas canvas) {
        // Half the canvas size minus half the inset: a 60 px canvas with a 3 px inset gives 30 -
        // 1.5 = 28.5.
        float w = canvas.getWidth() / 2 - backgroundPaint.getStrokeWidth() / 2;
        float h = canvas.getHeight() / 2 - backgroundPaint.getStrokeWidth() / 2;

        // Runs from the origin to twice the half-size, ending half an inset before the right and
        // bottom edges, so (w, h) is its centre.
        backgroundRect.set(0, 0, 2 * w, 2 * h);
        canvas.drawRect(backgroundRect, backgroundPaint);

        checkPath.reset();
        // Points relative to the centre, for zoomSize 10: start (-6, -2) dip, vertex (-2, +2.5)
        // dip, end (+6, -5) dip, with y pointing down.
        checkPath.moveTo(w - Util.dipToPixel(getContext(), zoomSize * 0.6f), h - Util.dipToPixel(getContext(), zoomSize * 0.2f));
        checkPath.lineTo(w - Util.dipToPixel(getContext(), zoomSize * 0.2f), h + Util.dipToPixel(getContext(), zoomSize * 0.25f));
        checkPath.lineTo(w + Util.dipToPixel(getContext(), zoomSize * 0.6f), h - Util.dipToPixel(getContext(), zoomSize * 0.5f));

        canvas.drawPath(checkPath, checkPaint);
    }

    public boolean isChecked() {
        return checkStatus == STATE_CHECKED;
    }

    public boolean isPartial() {
        return checkStatus == STATE_PARTIAL;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCheck(canvas);
    }

    public void setCheckStatus(int status) {
        // Redraws after the state changes; isChecked and isPartial read the stored value.
        checkStatus = status;
        invalidate();
    }

    public void setZoomSize(int size) {
        // Nothing is invalidated here; the path uses the new size on the next draw.
        zoomSize = size;
    }
}
