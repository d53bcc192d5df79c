/*
 * Draws a translucent gold tag shape behind a TextView's text: a rectangle with a V-notch cut into
 * its right edge. initView sets 4 dip left and 8 dip right padding, so the notch is as deep as
 * their difference. onDraw builds the path lazily from the measured size, and onSizeChanged drops
 * it so it gets rebuilt. Empty text gets no background.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

public class SaleTagTextView extends TextView {
    public SaleTagTextView(Context context) {
        this(context, null);
    }

    public SaleTagTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SaleTagTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private Paint backgroundPaint;
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;

    private void initView() {
        paddingLeft = Util.dipToPixel(getResources(), 4);
        paddingRight = Util.dipToPixel(getResources(), 8);
        paddingTop = 0;
        paddingBottom = 0;
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.parseColor("#EAC45E"));
        // Alpha 230 overrides the colour's full opacity, leaving the fill about 90% opaque.
        backgroundPaint.setAlpha(230);
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    private Path tagPath;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clearing the path makes the next draw rebuild it for the new size.
        tagPath = null;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!TextUtils.isEmpty(getText())) {
            // The path is built from the measured size and is rebuilt when the size changes.
            if (tagPath == null) {
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();
                tagPath = new Path();
                tagPath.moveTo(0, 0);
                tagPath.lineTo(width, 0);
                // The notch point is at x = width minus (right padding minus left padding),
                // halfway down. With width 100 and paddings of 8 and 4 px, it lands at x 96.
                tagPath.lineTo(width - (getPaddingRight() - getPaddingLeft()), height / 2);
                tagPath.lineTo(width, height);
                tagPath.lineTo(0, height);
                tagPath.close();
            }
            canvas.drawPath(tagPath, backgroundPaint);
        }
        // The text is drawn after the background so it stays on top.
        super.onDraw(canvas);
    }
}
