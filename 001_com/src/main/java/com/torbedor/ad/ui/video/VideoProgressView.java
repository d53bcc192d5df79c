/*
 * Draws a horizontal progress bar with a remaining-time label at its right end. initPaint sets the
 * starting label and measures its width once. updateProgress replaces the label and the filled
 * fraction, then requests a redraw. onDraw lays out the text and the bar from the current view
 * size, reserving the measured width for the label.
 */
package com.torbedor.ad.ui.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.ad.util.AdUtil;

/**
 * 视频进度条,右侧显示剩余秒数
 */
public class VideoProgressView extends View {
    private float textWidth;
    private float progress;

    private String text;
    private TextPaint textPaint;

    private int textSize = AdUtil.spToPx(getContext(), 13.5f);
    private int textMargin = AdUtil.dpToPx(getContext(), 20);
    private int barHeight = AdUtil.dpToPx(getContext(), 2);

    private Paint barPaint;

    public VideoProgressView(Context context) {
        super(context);
        initPaint();
    }

    public VideoProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public VideoProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        barPaint = new Paint();
        textPaint = new TextPaint();
        text = "加载中...";
        textPaint.setColor(0xff999999);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        int charCount = text.length();
        float[] textWidths = new float[charCount];
        textPaint.getTextWidths(text, textWidths);
        // Sum of per-character widths; onDraw uses it both to place the centred label and to
        // shorten the bar.
        textWidth = 0;
        for (int i = 0; i < charCount; i++) {
            textWidth += textWidths[i];
        }
    }

    public void updateProgress(long secondProgress, long secondMax) {
        // The inputs are divided by 1000 with integer division, so 4000 of 10000 gives "6 秒", and
        // 3500 of 10000 also gives "6 秒". The /1000 on both sides of progress cancels, so 4000 of
        // 10000 gives 0.4.
        text = (secondMax - secondProgress) / 1000 + " 秒";
        progress = ((float) secondProgress / 1000) / ((float) secondMax / 1000);
        postInvalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        //计算textPaint位置
        float textHeight = Math.abs(textPaint.ascent()) + textPaint.descent();
        // With CENTER alignment x is the label's middle, so its right edge sits textMargin from
        // the view's right edge. The baseline places the ascent-plus-descent box at the vertical
        // centre.
        canvas.drawText(text, getWidth() - textWidth / 2 - textMargin,
                (getHeight() - textHeight) / 2 + Math.abs(textPaint.ascent()), textPaint);

        //计算进度条位置
        float barMaxWidth = getWidth() - textWidth - textMargin - textMargin;
        barPaint.setColor(0xff999999);
        // Draws the grey full-length track first, then paints the red fill, barMaxWidth times
        // progress long, over it from the left.
        canvas.drawRect(0, (getHeight() - barHeight) / 2, barMaxWidth,
                (getHeight() - barHeight) / 2 + barHeight, barPaint);
        barPaint.setColor(0xffe8554d);
        canvas.drawRect(0, (getHeight() - barHeight) / 2, barMaxWidth * progress,
                (getHeight() - barHeight) / 2 + barHeight, barPaint);
    }
}
