/*
 * Draws a plain-text note wrapped to a maximum width and sizes itself to fit it. The constructor
 * cleans the text and calls layoutText, which measures each character with the paint and splits
 * the text greedily into lines. The mWidth and mHeight from that pass are what onMeasure reports,
 * and the lines are what onDraw paints.
 */
package com.torbedor.iReader.read.HighLine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.read.edu.R;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class TaggingView extends View {
    private String text;
    private int wrapWidth;
    private ArrayList<String> lines;
    private Paint paint;
    private Paint.FontMetricsInt fontMetrics;
    private int lineHeight;
    private int reservedInt;
    public int mWidth, mHeight;

    public TaggingView(Context context, String text, int maxWidth)
    {
        super(context);
        if (!TextUtils.isEmpty(text)) {
            // The regex matches a literal backslash followed by n, not a newline character, and
            // turns each one into a space.
            this.text = text.replaceAll("\\\\n", " ");
        }
        this.wrapWidth = maxWidth;
        layoutText(context);
    }

    private void layoutText(Context context)
    {
        // Empty text leaves paint and lines null and both sizes at 0.
        if (TextUtils.isEmpty(text))
            return;

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.color_common_text_secondary));
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.font_size_medium));

        int len = new StringBuilder(text).length();
        float widths[] = new float[len];
        paint.getTextWidths(text, widths);

        fontMetrics = paint.getFontMetricsInt();
        lineHeight = fontMetrics.bottom - fontMetrics.top;
        lines = new ArrayList<String>();
        StringBuilder builder = new StringBuilder();
        float currentRowWidth = 0;

        // wrap the text into lines no wider than wrapWidth
        for (int i = 0; i < len; i++)
        {
            // A full row is flushed and i is decremented, so the same character starts the next
            // row. The non-empty check puts a character wider than wrapWidth alone on its row
            // instead of looping forever. E.g. wrapWidth 100 with widths of 40 gives rows of two
            // characters.
            if (builder.length() > 0 && currentRowWidth + widths[i] > wrapWidth)
            {
                i--;
                String constructedString = builder.toString();
                lines.add(constructedString);
                builder.setLength(0);
                currentRowWidth = 0;
            }
            else
            {
                builder.append(text.charAt(i));
                currentRowWidth += widths[i];
            }
            // mWidth ends as the widest row, truncated to int.
            if (mWidth < currentRowWidth)
            {
                mWidth = (int) currentRowWidth;
            }
        }

        if (builder.length() > 0)
        {
            String constructedString = builder.toString();
            lines.add(constructedString);
        }

        int numOfLines = lines != null ? lines.size() : 0;
        mHeight = lineHeight * numOfLines;
    }

    /**
     * Returns the wrapped text height, mHeight.
     */
    public int getTriangleHeight()
    {
        return mHeight;
    }

    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int top = 0, y;

        if (lines == null || lines.isEmpty())
        {
            if (!TextUtils.isEmpty(text) && paint != null)
                canvas.drawText(text, 0, top, paint);
            return;
        }

        int numOfLines = lines == null ? 0 : lines.size();
        for (y = 0; y < numOfLines; y++)
        {
            // Baselines sit at top - fontMetrics.top, so with top -30 and bottom 8 the line height
            // is 38 and baselines fall at 30, 68, 106.
            canvas.drawText(lines.get(y), 0, top - fontMetrics.top, paint);
            top += lineHeight;
        }
    }

    /**
     * Measure specs are ignored; the size is always the one computed in layoutText.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.setMeasuredDimension(mWidth, mHeight);
    }

}
