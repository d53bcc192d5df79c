/*
 * Draws the gallery's "current / total" counter as one line centred across the display width, with
 * the current number in the primary text colour and " / total" in the tertiary colour.
 * setPagerText stores the array and precomputes the x positions and baseline that onDraw uses. The
 * array starts as two nulls, so setPagerText must be called before the first draw and again after
 * each change to the array.
 */
package com.torbedor.iReader.bookshelf.ui.bookDetail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class PagerTextView extends View {

    private String[] texts;

    private static final String SEPARATOR = " / ";

    private static final int TEXT_SIZE_SP = 14;

    private int viewWidth;
    private float startX;
    private float secondStartX;
    private float textWidth;
    private float textAscent;

    private Paint primaryPaint;

    private Paint secondaryPaint;


    public PagerTextView(Context context) {
        super(context);
        init(context);
    }

    public PagerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PagerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        texts = new String[2];
        // Centring uses the display width, read once here, not the view's own measured width.
        viewWidth = DeviceInfor.DisplayWidth();
        primaryPaint = new Paint();
        primaryPaint.setAntiAlias(true);
        primaryPaint.setStyle(Paint.Style.FILL);
        primaryPaint.setColor(getResources().getColor(R.color.color_common_text_primary));
        primaryPaint.setTextSize(Util.sp2px(context, TEXT_SIZE_SP));

        secondaryPaint = new Paint();
        secondaryPaint.setAntiAlias(true);
        secondaryPaint.setStyle(Paint.Style.FILL);
        secondaryPaint.setColor(getResources().getColor(R.color.color_common_text_tertiary));
        secondaryPaint.setTextSize(Util.sp2px(context, TEXT_SIZE_SP));
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Using -ascent as the baseline puts the top of the glyphs at the top of the view.
        canvas.drawText(texts[0], startX, -textAscent, primaryPaint);
        canvas.drawText(SEPARATOR + texts[1], secondStartX, -textAscent, secondaryPaint);
    }

    public void setPagerText(String[] texts) {
        this.texts = texts;
        // Both paints use the same text size, so measuring the whole string with primaryPaint
        // gives the width of both parts. For example, a 1080-pixel display and a 100-pixel string
        // start at x = 490.
        textWidth = primaryPaint.measureText(this.texts[0] + SEPARATOR + this.texts[1]);
        startX = (viewWidth - textWidth) / 2;
        // The second part starts where the current number ends.
        secondStartX = startX + primaryPaint.measureText(this.texts[0]);
        textAscent = primaryPaint.ascent();
    }
}
