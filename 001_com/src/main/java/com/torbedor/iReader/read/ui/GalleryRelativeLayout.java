/*
 * Outer layout of the gallery that draws a page-count badge, such as "3 / 10", in its bottom-left
 * corner over its children. GalleryManager sets the numbers through setPageInfo and turns the
 * badge on through setShowPageIndicator. It then calls postInvalidate to redraw, because setting
 * the numbers alone does not redraw.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.apm.applog.R;
import com.torbedor.iReader.tools.Util;

/**
 * 相册浏览外层布局.
 */
public class GalleryRelativeLayout extends RelativeLayout {
    private int currentPage;
    private int totalPages;
    /**
     * These sizes are converted from dp and sp once, when the view is built.
     */
    private int indicatorRight = Util.dipToPixel(getContext(), 50);
    private int indicatorHeight = Util.dipToPixel(getContext(), 30);
    private int indicatorBottomMargin = Util.dipToPixel(getContext(), 20);
    private int indicatorMargin = Util.dipToPixel(getContext(), 10);
    private Paint paint;
    // 是否显示页数指示器
    private boolean showPageIndicator;
    private int indicatorTextSize = Util.sp2px(getContext(), 12f);

    public GalleryRelativeLayout(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
    }

    public GalleryRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    public GalleryRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public void setPageInfo(int currentPage, int totalPages) {
        this.currentPage = currentPage;
        this.totalPages = totalPages;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawing after the children keeps the badge on top of the pager.
        super.dispatchDraw(canvas);
        // 绘制左下角的页数指示器
        if (showPageIndicator) {

            paint.setColor(0x55000000);
            // The box spans x from 10 dp to 50 dp and y from 30 dp to 10 dp above the bottom, with
            // 10 dp corner radii.
            float left = indicatorMargin;
            float top = getHeight() - indicatorHeight;
            float right = indicatorRight;
            float bottom = getHeight() - indicatorMargin;
            RectF rect = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rect, indicatorMargin, indicatorMargin, paint);

            TextPaint textPaint = new TextPaint();
            textPaint.setColor(getResources().getColor(R.color.white));
            textPaint.setTextSize(indicatorTextSize);
            String text = currentPage + " / " + totalPages;
            int count = text.length();
            float[] widths = new float[count];
            textPaint.getTextWidths(text, widths);
            // The text width is the sum of the per-character widths.
            float txtWidth = 0;
            for (int i = 0; i < count; i++) {
                txtWidth = txtWidth + widths[i];
            }
            float txtHeight = textPaint.descent() + Math.abs(textPaint.ascent());
            // The horizontal centre is indicatorHeight (30 dp), which with the 10 dp and 50 dp
            // edges is the box's centre. Adding the ascent to the top of the text centres it
            // vertically at 20 dp above the bottom, also the box's centre.
            canvas.drawText(text, indicatorHeight - txtWidth / 2, getHeight() - indicatorBottomMargin - txtHeight / 2 + Math.abs(textPaint.ascent()), textPaint);

        }
    }

    public void setShowPageIndicator(boolean showPageIndicator) {
        this.showPageIndicator = showPageIndicator;
    }

}
