/*
 * A color picker view that draws two horizontal bars, each with a circular thumb: a full-spectrum
 * hue bar, and a value bar that fades from black into the chosen hue. The starting hue and value
 * come from the stored int "themeColor", which is read again whenever the measured width changes.
 * Dragging in a band around either bar moves that bar's thumb, recomputes hue or value, redraws,
 * and passes HSV to the listener with saturation fixed at 1. Layout sets the bar rectangles that
 * drawing and the hue mapping read.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.DB.SPHelperTemp;

public class ColorPickView extends View
{
    RectF hueRect, valueRect;
    Paint gradientPaint, valuePaint, huePaint, thumbPaint;
    /**
     * 0 when nothing is dragged, otherwise hueBarIndex or valueBarIndex, so moves that leave both
     * bands keep driving the last bar; reset on up or cancel.
     */
    private int dragMode;

    private static final int cornerRadius = 15;
    private static final int thumbRadius = 30;
    private static final int barHeight = 20;    // 每个色相条的高度
    private static final int barSpacing = 100;

    private OnColorChangedListener changeListener;
    LinearGradient valueGradient, hueGradient;

    // 颜色 HSV： hue色相 sat饱和度 value明度 != Value 横坐标
    private float valueFraction; // 0~1
    /**
     * Whole degrees from 0 to 360, truncated from the float HSV hue.
     */
    private int hue;
    /**
     * Top of the vertically centred block of bars, set in onLayout and reused by the touch test
     * for the hue band.
     */
    private int barTop;
    private final int hueBarIndex = 1;
    private final int valueBarIndex = 2;

    private float hueThumbX = thumbRadius;
    private float valueThumbX = thumbRadius;

    public ColorPickView(Context context)
    {
        this(context, null);
    }

    public ColorPickView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        hueRect = new RectF();
        valueRect = new RectF();
        initPaints();
    }

    private void initPaints()
    {
        gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setColor(Color.BLACK);
        thumbPaint.setStrokeWidth(1);
    }

    private void loadThemeColor()
    {
        float[] hsv = new float[3];
        // A missing key yields 0; saturation from the stored color is dropped.
        int color = SPHelperTemp.getInstance().getInt("themeColor", 0);
        Color.colorToHSV(color, hsv);
        // integer arithmetic: thumb position is truncated to whole pixels
        hueThumbX = (hue = (int) hsv[0]) * getMeasuredWidth() / 360;

        valueFraction = hsv[2];
        valueThumbX = valueFraction * getMeasuredWidth();

        // huePaint holds the pure hue at full saturation and value, and is used as the value bar's
        // base fill.
        huePaint.setColor(Color.HSVToColor(new float[] { hue, 1f, 1f }));

    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // 绘制色相背景条
        if (hueGradient == null) {
            // Built only once, on the first draw, from hueRect's bounds at that moment; the 361
            // colors are spaced evenly because positions are null.
            hueGradient = new LinearGradient(hueRect.left, hueRect.top, hueRect.right, hueRect.bottom, buildHueColors(), null,
                    Shader.TileMode.MIRROR);
            gradientPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            gradientPaint.setShader(hueGradient);
        }
        canvas.drawRoundRect(hueRect, cornerRadius, cornerRadius, gradientPaint);
        canvas.drawCircle(hueThumbX, hueRect.top + barHeight/2, thumbRadius, thumbPaint);

        // 绘制明度背景图
        if (valueGradient == null) {
            // Opaque black on the left to transparent on the right, laid over the hue fill, so the
            // bar darkens toward the left.
            valueGradient = new LinearGradient(valueRect.left, valueRect.top, valueRect.right, valueRect.bottom, Color.BLACK,
                    0x00000000, Shader.TileMode.CLAMP);
            valuePaint.setShader(valueGradient);
        }

        // The hue fill must come before the black overlay, or the overlay would be hidden.
        canvas.drawRoundRect(valueRect, cornerRadius, cornerRadius, huePaint);
        canvas.drawRoundRect(valueRect, cornerRadius, cornerRadius, valuePaint);
        canvas.drawCircle(valueThumbX, valueRect.top + barHeight/2, thumbRadius, thumbPaint);

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int marginLeft = thumbRadius;
        int hueTop, valueTop;

        // Centres three bar heights plus the spacing: height 400 gives (400-60-100)/2 = 120, so
        // the hue bar top is 125 and the value bar top is 120+30+100+5 = 255.
        barTop = (getMeasuredHeight() - barHeight*3 - barSpacing)/2;

        // hue
        hueTop = barTop + 5;
        // Bars are inset by thumbRadius on both sides so a thumb at either end stays inside the
        // view.
        hueRect.set(marginLeft, hueTop, right - left - marginLeft, hueTop + barHeight);
        // value, 明度
        valueTop = barTop + thumbRadius + barSpacing + 5;
        valueRect.set(marginLeft, valueTop, right - left - marginLeft, valueTop + barHeight);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int oldMeasureWidth = getMeasuredWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Thumb positions scale with width, so they are reloaded only when the width differs; a
        // re-measure at the same width keeps the dragged positions.
        if (oldMeasureWidth != getMeasuredWidth())
        {
            loadThemeColor();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float y = event.getY();
        switch (event.getAction()) {
            // Nothing changes here, but the final return true still claims the gesture, so move
            // events follow.
            case MotionEvent.ACTION_DOWN: {
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The hue band spans barTop to barTop+60, which covers the hue bar drawn at
                // barTop+5 to barTop+25.
                if (y > barTop  &&  y < barTop + thumbRadius*2)
                {
                    hueThumbX = event.getX();
                    updateHue(hueThumbX );
                    dragMode = hueBarIndex;
                    return true;
                }
                else if (y > getHeight()/2+barSpacing/2  &&  y < getHeight()/2+barSpacing/2+thumbRadius*2)
                {
                    valueThumbX = event.getX();
                    updateValue(valueThumbX );
                    dragMode = valueBarIndex;
                    if (barTop < y  &&  y < barTop + thumbRadius*2)
                    {
                        hueThumbX = event.getX();
                        updateHue(hueThumbX );
                        dragMode = hueBarIndex;
                        return true;
                    }
                    else if (getHeight()/2+barSpacing/2 < y  &&  y < getHeight()/2+barSpacing/2+thumbRadius*2)
                    {
                        valueThumbX = event.getX();
                        updateValue(valueThumbX );
                        dragMode = valueBarIndex;
                    }
                }
                else
                {
                    // Outside both bands, the bar touched last keeps following the finger.
                    switch (dragMode) {
                        case hueBarIndex:
                            hueThumbX = event.getX();
                            updateHue(hueThumbX );
                            return true;
                        case valueBarIndex:
                            valueThumbX = event.getX();
                            updateValue(valueThumbX );
                            return true;
                        default:
                            return true;
                    }
                }

                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                dragMode = 0;
                break;
            }
        }
        return true;
    }

    private void updateHue(float x) {
        // Hue is proportional to x across the hue bar, with x held to the bar's ends. For example,
        // x 360 on a bar from 30 to 690 gives 180.
        hueThumbX = Math.max(hueRect.left, Math.min(hueRect.right, x));
        // Truncation to int means the right end gives 360, which HSV treats the same as 0.
        hue = (int) ((hueThumbX - hueRect.left)*360/hueRect.width());
        huePaint.setColor(Color.HSVToColor(new float[] { hue, 1f, 1f }));
        invalidate();
        if (changeListener != null)
        {
            // Each call sends a fresh array with saturation 1 and the current value fraction.
            changeListener.onColorChanged(new float[] { hue, 1f, valueFraction });
        }
    }

    private void updateValue(float x) {
        // Scaled against the full view width rather than the bar: x 360 with width 720 gives 0.5.
        valueFraction = Math.max(0f, Math.min(1f, x / getWidth()));
        invalidate();
        if (changeListener != null)
        {
            changeListener.onColorChanged(new float[] { hue, 1f, valueFraction });
        }
    }


    /**
     * Only one listener is held; a later call replaces it, and null stops notifications.
     */
    public void setOnHuvChangedListener(OnColorChangedListener listener)
    {
        this.changeListener = listener;
    }

    /**
     * color为HSV格式， H 0~360, S,V 0~1
     */
    public static interface OnColorChangedListener
    {
        public void onColorChanged(float[] hsv);
    }

    private int[] buildHueColors() {
        // 361 entries cover degrees 0 through 360 inclusive, so both ends of the bar are red.
        int[] hue = new int[361];

        int count = 0;
        for (int i = 0; i < hue.length; i++) {
            hue[count] = Color.HSVToColor(new float[] { i, 1f, 1f });
            count++;
        }

        return hue;
    }
}
