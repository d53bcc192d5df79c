/*
 * TextView that switches between a collapsed and an expanded line limit, keeping isExpanded in
 * step through its setMaxLines override. getTailPosition reports where a trailing expand or
 * collapse label can be placed after the last shown line, and isTruncated tells whether the
 * visible lines cut the text short. Two 13dp paints and both label strings are prepared once in
 * the constructor.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * 支持展开的TextView
 */
public class ExpandableTextView extends TextView {

    /**
     * Public and not final, so changing either value affects every instance, along with the checks
     * in toggleExpand and setMaxLines.
     */
    public static int DEFAULT_MAX_LINES = 3;
    public static int EXPAND_MAX_LINES = 20;

    /**
     * Set to true by the constructor and changed only through setFromDeail.
     */
    private boolean fromDetail;
    private int gapPx;
    private int currentMaxLines = DEFAULT_MAX_LINES;
    private Paint tertiaryPaint;
    private Paint accentPaint;
    private int textSizePx;
    private String collapseText;
    private String expandText;
    /**
     * Recomputed on every setMaxLines call, so it is true only while currentMaxLines equals
     * EXPAND_MAX_LINES; setIsExpanded overrides it until the next such call.
     */
    private boolean isExpanded = false;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fromDetail = true;
        initPaints(context, attrs);
    }

    private void initPaints(Context context, AttributeSet attrs) {
        // Sizes are converted from dp: 5 for the gap and 13 for the paint text. The setMaxLines
        // call below also resets isExpanded to false through the override.
        gapPx = Util.dipToPixel2(context, 5);
        textSizePx = Util.dipToPixel2(context,13);
        
        setMaxLines(currentMaxLines);
        
        tertiaryPaint = new Paint();
        tertiaryPaint.setAntiAlias(true);
        tertiaryPaint.setTextSize(textSizePx);
        tertiaryPaint.setColor(APP.getResources().getColor(R.color.color_common_text_tertiary));

        accentPaint = new Paint();
        accentPaint.setAntiAlias(true);
        accentPaint.setTextSize(textSizePx);
        accentPaint.setColor(APP.getResources().getColor(R.color.color_common_text_accent));

        collapseText = APP.getString(R.string.booklist_detail_deploy);
        expandText = APP.getString(R.string.booklist_detail_up);
    }

    public boolean isExpanded(){
        return isExpanded;
    }

    public boolean isFromDetail(){
        return fromDetail;
    }

    /**
     * @param extra 其他文字的大小
     * @return 获取展开按钮左边文字的坐标
     *
     */
    public float[] getTailPosition(int extra) {
        
        int linesCount = getLineCount();
        if (!isExpanded && linesCount > DEFAULT_MAX_LINES) {
            linesCount = DEFAULT_MAX_LINES;
        }

        final float positions[] = new float[2];
        final Layout layout = getLayout();
        if(layout != null){
        final float endOfLastLine = layout.getLineRight(linesCount - 1);
        final int lastLineTop = layout.getLineTop(linesCount - 1);
        if ((getMeasuredWidth() - endOfLastLine) > extra) {
            positions[0] = endOfLastLine;
            positions[1] = lastLineTop - Util.dipToPixel3(getContext(), 1.5f);
        } else {
            positions[0] = 0;
            positions[1] = layout.getLineTop(linesCount);
            }
        }
        return positions;
    }

    public void toggleExpand() {
        // Toggles between the two constants; any other limit set through setMaxLine collapses to
        // DEFAULT_MAX_LINES.
        if (currentMaxLines == DEFAULT_MAX_LINES) {
            currentMaxLines = EXPAND_MAX_LINES;
            setMaxLines(currentMaxLines);
        } else {

            currentMaxLines = DEFAULT_MAX_LINES;
            setMaxLines(DEFAULT_MAX_LINES);
        }
        
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean isTruncated() {
        int lineCount = Math.min(getLineCount(), currentMaxLines);
        int lineEnd = getLayout().getLineEnd(lineCount - 1);
        int length = getText().toString().length();
        return lineEnd < length;
    }

    public void setFromDeail(boolean fromDetail) {
        this.fromDetail = fromDetail;
    }

    public void setIsExpanded(boolean isExpand) {
        this.isExpanded = isExpand;
        
    }

    public void setMaxLine(int maxLines) {
        // currentMaxLines is updated before the limit is applied, so isExpanded reflects the new
        // value.
        this.currentMaxLines = maxLines;
        setMaxLines(maxLines);
        
    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        // Reads currentMaxLines rather than the argument, so for isExpanded to be right,
        // currentMaxLines must be set before this is called.
        isExpanded = currentMaxLines == EXPAND_MAX_LINES;
    }
}
