/*
 * Draws a progress figure: a ring plus a book outline, all scaled from a 5 dp unit. setRatio
 * stores progress, and onDraw turns it into a ring sweep and then, past 0.5, into book strokes
 * that each grow over their own small ratio window; partial figures use a dimmed alpha and only a
 * ratio of exactly 1 is fully opaque. When loaded is true, the whole figure is drawn at full alpha
 * whatever the ratio. The view always measures 12 by 12 units.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class RecommendLoadingView extends ImageView {
    /**
     * Base unit of all geometry; e.g. at a density where 5 dp is 10 px, the view is 120 by 120 px.
     */
    private static final int unitSize = Util.dipToPixel2(APP.getAppContext(), 5);

    private static final float strokeWidth = Util.dipToPixel3(APP.getAppContext(), 1);
    private static final float thinStrokeWidth = Util.dipToPixel3(APP.getAppContext(), 0.5f);

    private static final int FULL_ALPHA = 255;
    private static final int DIM_ALPHA = 160;

    private int measuredWidth;
    private int measuredHeight;

    private boolean loaded;
    /**
     * Expected in 0 to 1; below 0.5 only the ring is drawn.
     */
    private float ratio;

    private Paint ringPaint;
    private Paint linePaint;
    private Paint thinPaint;

    private int lineLength;
    private int bottomY;
    private int segmentWidth;
    private int segmentHeight;
    private int originX;
    private int originY;

    private float arcHeight;
    private float baseWidth;
    private RectF ringBounds;
    private RectF arcRect;

    public RecommendLoadingView(Context context) {
        super(context);
        initView(context);
    }


    public RecommendLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RecommendLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);

        thinPaint = new Paint();
        thinPaint.setAntiAlias(true);
        thinPaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        thinPaint.setStyle(Paint.Style.STROKE);
        thinPaint.setStrokeWidth(thinStrokeWidth);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(APP.getResources().getColor(R.color.book_shelf_head_loading_color));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(strokeWidth);

        // Integer maths; with unitSize 10: lineLength 45, bottomY 55, segmentWidth 27,
        // segmentHeight 9, originX and originY 9.
        lineLength = 9 * unitSize / 2;
        bottomY = 11 * unitSize / 2;
        segmentWidth = lineLength * 3 / 5;
        segmentHeight = segmentWidth / 3;
        originX = lineLength * 2 / 5 / 2 + lineLength * 0;
        originY = originX;

        measuredWidth = 12 * unitSize;
        measuredHeight = 12 * unitSize;

        // A square from 1 to 10 units, so the ring's diameter is 9 units before the translate in
        // onDraw.
        ringBounds = new RectF(unitSize, unitSize, 10 * unitSize, 10 * unitSize);
        arcRect = new RectF();

        // Width of the rounded spine; arcHeight equals it, so each spine corner is a quarter of a
        // circle.
        baseWidth = Util.dipToPixel3(getContext(), 6.5f);
        arcHeight = baseWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (loaded) {

            thinPaint.setAlpha(FULL_ALPHA);
            linePaint.setAlpha(FULL_ALPHA);

            canvas.save();
            canvas.translate(unitSize * 0.5f, unitSize);
            // A full circle swept counterclockwise, starting at the bottom (90 degrees).
            canvas.drawArc(ringBounds, 90, -360, false, ringPaint);
            canvas.restore();

            canvas.save();
            // Origin of the book outline; with unitSize 10 it sits at (37, 38.5).
            canvas.translate((float) (unitSize * 3.7), (float) (unitSize * 3.85));

            //draw left book frame
            canvas.drawLine(baseWidth / 2, 0, lineLength, 0, linePaint);
            canvas.drawLine(lineLength, 0, lineLength, bottomY, linePaint);
            canvas.drawLine(originX + segmentWidth, originY,
                    originX + segmentWidth, originY + segmentHeight, thinPaint);
            canvas.drawLine(lineLength, bottomY, baseWidth / 2, bottomY, linePaint);
            canvas.drawLine(originX, originY + segmentHeight, originX, originY, thinPaint);
            canvas.drawLine(originX, originY, originX + segmentWidth, originY, thinPaint);
            canvas.drawLine(originX + segmentWidth,
                    originY + segmentHeight, originX, originY + segmentHeight, thinPaint);

            // Lower and upper quarter arcs joined by a vertical line form the rounded left spine.
            arcRect.set(0, bottomY - arcHeight, baseWidth, bottomY);
            canvas.drawArc(arcRect, 90, 90, false, linePaint);
            canvas.drawLine(0, bottomY - arcHeight / 2, 0, arcHeight / 2, linePaint);
            arcRect.set(0, 0, baseWidth, arcHeight);
            canvas.drawArc(arcRect, 180, 90, false, linePaint);

            // Two page lines at 4.8 and 5.1 units below the book origin.
            canvas.drawLine(baseWidth / 10, 4.8f * unitSize, lineLength, 4.8f * unitSize, thinPaint);
            canvas.drawLine(baseWidth / 9, 5.1f * unitSize, lineLength, 5.1f * unitSize, thinPaint);

            canvas.restore();

            return;
        }

        canvas.save();
        canvas.translate(unitSize * 0.5f, unitSize);
        // Exact float comparison, so 0.999 still draws dimmed.
        if (ratio == 1) {
            ringPaint.setAlpha(FULL_ALPHA);
        } else {
            ringPaint.setAlpha(DIM_ALPHA);
        }
        // Sweep scales with progress; ratio 0.25 gives -90 degrees, a quarter ring.
        canvas.drawArc(ringBounds, 90, -360 * ratio, false, ringPaint);
        canvas.restore();

        if (ratio < 0.5f) return;
        canvas.save();
        canvas.translate((float) (unitSize * 3.7), (float) (unitSize * 3.85));

        if (ratio == 1) {
            thinPaint.setAlpha(FULL_ALPHA);
            linePaint.setAlpha(FULL_ALPHA);
        } else {
            thinPaint.setAlpha(DIM_ALPHA);
            linePaint.setAlpha(DIM_ALPHA);
        }

        //draw left book frame
        if (ratio > 0.5f) {
            if (ratio >= 0.55) {
                canvas.drawLine(baseWidth / 2, 0, lineLength, 0, linePaint);
            } else {
                canvas.drawLine(baseWidth / 2, 0,
                        (int) (baseWidth / 2 + lineLength * 10 * (ratio - 0.5f)), 0, linePaint);
            }
        }

        // Over 0.55 to 0.6 the outer right edge grows down by 10*bottomY per unit of ratio (ratio
        // 0.575 with bottomY 55 gives 13), while the inner box draws its top edge by 0.58 and then
        // its right edge.
        if (ratio > 0.55f) {
            if (ratio >= 0.6) {
                canvas.drawLine(lineLength, 0, lineLength, bottomY, linePaint);
            } else {
                canvas.drawLine(lineLength, 0, lineLength, (int) ((10 * bottomY) * (ratio - 0.55)), linePaint);
            }

            if (ratio >= 0.58) {
                canvas.drawLine(originX, originY, originX + segmentWidth, originY, thinPaint);
            } else {
                canvas.drawLine(originX, originY, originX + 10 * segmentWidth * (ratio - 0.55f), originY, thinPaint);
            }

            if (ratio >= 0.6) {
                canvas.drawLine(originX + segmentWidth,
                        originY, originX + segmentWidth,
                        originY + segmentHeight, thinPaint);
            } else if (ratio >= 0.58) {
                canvas.drawLine(originX + segmentWidth, originY, originX + segmentWidth, (float) (originY + 10 * segmentHeight * (ratio - 0.58)), thinPaint);
            }
        }

        // Bottom edge is drawn right to left until 0.64, then the lower spine arc sweeps
        // 9000*(ratio-0.64) degrees, e.g. 45 at 0.645, and completes at 0.65.
        if (ratio > 0.6f) {
            if (ratio >= 0.65) {
                canvas.drawLine(lineLength, bottomY, baseWidth / 2, bottomY, linePaint);
                arcRect.set(0, bottomY - arcHeight, baseWidth, bottomY);
                canvas.drawArc(arcRect, 90, 90, false, linePaint);
            } else if (ratio < 0.64) {
                canvas.drawLine(lineLength, bottomY, (int) (lineLength - (lineLength - baseWidth / 2) * (ratio - 0.60) / 0.04), bottomY, linePaint);
            } else if (ratio >= 0.64f) {
                canvas.drawLine(lineLength, bottomY, baseWidth / 2, bottomY, linePaint);
                arcRect.set(0, bottomY - arcHeight, baseWidth, bottomY);
                canvas.drawArc(arcRect, 90, (float) (9000 * (ratio - 0.64)), false, linePaint);
            }

            // Inner box bottom edge runs right to left until 0.63, then its left edge rises until
            // 0.65.
            if (ratio >= 0.63) {
                canvas.drawLine(originX + segmentWidth,
                        originY + segmentHeight, originX,
                        originY + segmentHeight, thinPaint);
            } else {
                canvas.drawLine(originX + segmentWidth,
                        originY + segmentHeight, (float) (originX + segmentWidth - 10 * segmentWidth * (ratio - 0.60)), originY + segmentHeight, thinPaint);
            }
            if (ratio >= 0.65f) {
                canvas.drawLine(originX, originY + segmentHeight, originX, originY, thinPaint);
            } else if (ratio >= 0.63) {
                canvas.drawLine(originX, originY + segmentHeight, originX, (float) (originY + segmentHeight - 10 * segmentHeight * (ratio - 0.63)), thinPaint);
            }
        }

        //fixed part frame
        if (ratio > 0.65f) {
            if (ratio >= 0.7f) {
                canvas.drawLine(0, bottomY - arcHeight / 2, 0, arcHeight / 2, linePaint);
                arcRect.set(0, 0, baseWidth, arcHeight);
                canvas.drawArc(arcRect, 180, 90, false, linePaint);
            } else {
                if (ratio < 0.69f) {
                    canvas.drawLine(0, bottomY - arcHeight / 2, 0, (float) (bottomY - arcHeight / 2 - 10 * (bottomY - arcHeight / 2 - arcHeight / 2) * (ratio - 0.61)), linePaint);
                }
                if (ratio > 0.69f) {
                    canvas.drawLine(0, bottomY - arcHeight / 2, 0, arcHeight / 2, linePaint);
                    arcRect.set(0, 0, baseWidth, arcHeight);
                    canvas.drawArc(arcRect, 180, (float) (9000 * (ratio - 0.69)), false, linePaint);
                }
            }
        }

        //draw lines in the right page
        if (ratio > 0.7f) {
            // First page line grows over 0.7 to 0.75; ratio 0.725 draws it halfway.
            if (ratio >= 0.75f) {
                canvas.drawLine(baseWidth / 10, 4.8f * unitSize, lineLength, 4.8f * unitSize, thinPaint);
            } else {
                canvas.drawLine(baseWidth / 10, 4.8f * unitSize,
                        (int) (baseWidth / 10 + (lineLength - baseWidth / 10) * 2 * 10 * (ratio - 0.7)), 4.8f * unitSize, thinPaint);
            }
        }

        // Second page line grows over 0.79 to 0.84.
        if (ratio > 0.79f) {
            if (ratio >= 0.84f) {
                canvas.drawLine(baseWidth / 9, 5.1f * unitSize, lineLength, 5.1f * unitSize, thinPaint);
            } else {
                canvas.drawLine(baseWidth / 9, 5.1f * unitSize,
                        (int) (baseWidth / 10 + (lineLength - baseWidth / 10) * 2 * 10 * (ratio - 0.79)), 5.1f * unitSize, thinPaint);
            }
        }
        canvas.restore();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure specs are ignored; the size is always 12 units square.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**
     * Only stores the value; nothing here calls invalidate, so the new ratio shows on the next
     * draw.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
