/*
 * Draws its text line by line from its own copies instead of the default TextView drawing, so the
 * last line can be shortened with "..." and an arrow icon can follow it at the right edge.
 * onLayout cuts the text at the Layout's line ends, shifts each line's baseline to center the
 * block vertically, and works out the arrow's vertical position. onDraw paints those strings and,
 * when enabled through setNeedDrawArrow, the arrow. Until onLayout has filled the line arrays, or
 * after it fails, they are null and onDraw falls back to normal TextView drawing.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class DigestTextView extends AppCompatTextView
{
    /**
     * Per-line strings and baselines filled by onLayout; null makes onDraw use the default
     * TextView rendering.
     */
    private String[] lineTexts;
    private int[] lineBaselines;
    private int maxLineWidth;
    private Drawable arrowDrawable;
    private int arrowMargin;
    private int arrowY;
    private Rect textBounds;
    private Paint.FontMetricsInt fontMetrics;
    private boolean needDrawArrow;

    public DigestTextView(Context context)
    {
        this(context, null);
    }

    public DigestTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DigestTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        arrowMargin = Util.dipToPixel2(context, 6);
        textBounds = new Rect();
        needDrawArrow = false;
        arrowDrawable = getResources().getDrawable(R.drawable.digest_next_arrow_icon);
        // Bounds are set to the intrinsic size; onLayout and onDraw take the arrow's width and
        // height from these bounds.
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        if (lineTexts == null || lineBaselines == null)
        {
            super.onDraw(canvas);
            return;
        }
        int lines = getLineCount();
        for (int i = 0; i < lines; ++i)
        {
            // Each line is drawn at x 0 from the stored strings, so any shortening done in
            // onLayout shows here.
            canvas.drawText(lineTexts[i], 0, lineBaselines[i], getPaint());
            if (i == lines - 1 && arrowDrawable != null && needDrawArrow)
            {
                canvas.save();
                // The arrow sits flush with the view's right edge; arrowMargin only narrows the
                // room left for text in onLayout.
                canvas.translate(getWidth() - arrowDrawable.getBounds().width(), arrowY);
                arrowDrawable.draw(canvas);
                canvas.restore();
            }
        }
    }

    /**
     * The lines drawn are cut in onLayout, which a fixed-size view does not get for new text, so
     * new text asks for a layout pass.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestLayout();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getLayout() == null || getPaint() == null || arrowDrawable == null || TextUtils.isEmpty(getText()))
        {
            return;
        }
        maxLineWidth = getMeasuredWidth() - arrowDrawable.getBounds().width() - arrowMargin;
        int lines = getLineCount();
        if (lines == 0)
        {
            return;
        }
        if (lineTexts == null || lineTexts.length != lines)
        {
            lineTexts = new String[lines];
        }
        if (lineBaselines == null || lineBaselines.length != lines)
        {
            lineBaselines = new int[lines];
        }
        try
        {
            int start = 0;
            int height = 0;
            for (int i = 0; i < lines; ++i)
            {
                // getLineBounds returns the line's baseline and fills textBounds, whose heights
                // add up to the block height used for centering.
                lineBaselines[i] = getLayout().getLineBounds(i, textBounds);
                int end = getLayout().getLineEnd(i);
                lineTexts[i] = getText().toString().substring(start, end);
                start = end;
                height += textBounds.height();
            }
            int lastLineWidth = (int) getPaint().measureText(lineTexts[lines - 1]);
            if (lastLineWidth > maxLineWidth)
            {
                // breakText counts the characters that fit in maxLineWidth, and one fewer is kept
                // before the ellipsis, e.g. 20 fitting keeps 19 plus "...".
                int indexNumSize = getPaint().breakText(lineTexts[lines - 1], true, maxLineWidth, null);
                lineTexts[lines - 1] = lineTexts[lines - 1].substring(0, indexNumSize - 1) + "...";
            }
            if (fontMetrics == null)
            {
                fontMetrics = getPaint().getFontMetricsInt();
            }
            // Half the spare height is added to every baseline, e.g. a 100 px view with 60 px of
            // lines moves each baseline down 20 px.
            int offsetY = (getHeight() - height) / 2;
            for (int i = 0; i < lines; ++i)
            {
                lineBaselines[i] = lineBaselines[i] + offsetY;
                if (i == lines - 1)
                {
                    // Centers the arrow on the last line's ascent-to-descent span: baseline 40,
                    // ascent -30 and descent 8 give a midpoint of 29, and half of a 20 px arrow
                    // puts its top at 19.
                    arrowY = ((lineBaselines[i] + fontMetrics.descent) + (lineBaselines[i] + fontMetrics.ascent))/2 - arrowDrawable.getBounds().bottom / 2;
                }
            }
        } catch (Exception e) {
            // Clearing both arrays makes onDraw fall back to the default drawing.
            lineTexts = null;
            lineBaselines = null;
        }
    }

    /**
     * The flag is read in onDraw, so the change shows at the next redraw.
     */
    public void setNeedDrawArrow(boolean needDrawArrow)
    {
        this.needDrawArrow = needDrawArrow;
    }
}
