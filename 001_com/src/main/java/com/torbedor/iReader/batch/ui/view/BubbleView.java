/*
 * A title-bar menu item that draws the label "下载中", centred vertically at the left edge, and a
 * count bubble. When the count text is not empty, it draws an accent circle with the count inside,
 * starting half a character before the end of the label. The width is fixed at 62 dip and the
 * height follows the measure spec. setBubbleCount turns an integer into the bubble text and its
 * text size, and onDraw reads both.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.ITitlebarMenu;
import com.torbedor.read.edu.R;

import app.core.StringUtil;

public class BubbleView extends View implements ITitlebarMenu, OnThemeChangedListener {

    private Paint circlePaint;

    private TextPaint countPaint;

    /**
     * The empty string means no bubble; setBubbleCount stores "99+" or the decimal count here.
     */
    private String count = "";

    private Context context;
    private TextPaint labelPaint;

    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        this.context = context;

        labelPaint = new TextPaint();
        labelPaint.setTextSize(Util.dipToPixel(context, 14));
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(Color.parseColor("#FF222222"));

        countPaint = new TextPaint();
        countPaint.setTextSize(Util.dipToPixel(context, 10));
        countPaint.setAntiAlias(true);
        countPaint.setStyle(Paint.Style.FILL);
        countPaint.setColor(Color.parseColor("#FFFCFCFC"));

        circlePaint = new Paint();
        circlePaint.setColor(getResources().getColor(R.color.color_common_accent));
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        int h = height / 2;
        Paint.FontMetricsInt foneMetricsInt = labelPaint.getFontMetricsInt();
        // Centres the text on h: with a font top of -30 and bottom of 8, the baseline is h + 19 -
        // 8 = h + 11.
        float baseline = h + ((foneMetricsInt.bottom - foneMetricsInt.top) / 2) - foneMetricsInt.bottom;
        canvas.drawText("下载中", 0, baseline, labelPaint);

        // Shifts by the label width minus half of one character: a 126 px label with a 42 px
        // character moves by 105 px.
        canvas.translate((int) labelPaint.measureText("下载中") - (int) labelPaint.measureText("中") / 2, 0);
        if (!StringUtil.isEmpty(count)) {
            // The circle's centre x and its radius are the same dimension, so the circle starts at
            // the shifted origin; its centre y is at a quarter of the view height.
            canvas.drawCircle(getResources().getDimension(R.dimen.item_book_horizontal_iv_rank_right_margin), h / 2,
                    getResources().getDimension(R.dimen.item_book_horizontal_iv_rank_right_margin), circlePaint);
            Paint.FontMetricsInt fontMetricsInt = countPaint.getFontMetricsInt();
            float countLen = countPaint.measureText(count);
            // Centres the count text on the circle's centre x.
            int offsetX = (int) (getResources().getDimension(R.dimen.item_book_horizontal_iv_rank_right_margin) - countLen / 2);
            // The same baseline formula as the label, centred on h/2 to match the circle.
            int offsetY = h / 2 + ((fontMetricsInt.bottom - fontMetricsInt.top) / 2) - fontMetricsInt.bottom;
            canvas.drawText(count, offsetX, offsetY, countPaint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The width always uses 62 dip whatever the width spec; the height takes the spec size as
        // given.
        int widthSize = Util.dipToPixel(context, 62);
        setMeasuredDimension(widthSize, heightSize);

    }

    @Override
    public void onThemeChanged(boolean isDarkTheme) {
    }

    public void setBubbleCount(int count) {
        // A negative count clears the bubble and returns early.
        if (count < 0) {
            this.count = "";
            invalidate();
            return;
        }

        // Counts above 99 show "99+" at 7 dip, 1 to 99 show the number at 10 dip, and 0 clears the
        // bubble. For example, 150 becomes "99+".
        if (count > 99) {
            this.count = "99+";
            countPaint.setTextSize(Util.dipToPixel(getContext(), 7));
        } else if (count > 0) {
            this.count = String.valueOf(count);
            countPaint.setTextSize(Util.dipToPixel(getContext(), 10));
        } else {
            this.count = "";
        }
        invalidate();
    }

    @Override
    public void setColorFilter(@ColorInt int color) {
        // postInvalidate can be called from a non-UI thread.
        postInvalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            // Shows press feedback by drawing the whole view at half opacity.
            setAlpha(0.5f);
        } else {
            setAlpha(1f);
        }
    }
}
