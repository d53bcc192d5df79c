/*
 * Draws one row as drawables on a single View, with no child views. The row holds an optional left
 * icon, a one-line title, two right-aligned value texts and an optional right icon. init fills the
 * three TextLineDrawable lines from styled attributes, or from defaults when there are none.
 * setTitle and setValues change the text and request layout. onMeasure then computes every bound
 * from the measured size, and onDraw paints in the order it lays out. When the two value texts
 * don't fit side by side, they are stacked in two lines. onThemeChanged recolors the text from the
 * ThemeManager.
 */
package com.torbedor.iReader.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.drawable.TextLineDrawable;

public class MultiLineView extends View implements OnThemeChangedListener {
    /**
     * Bounds are set in onMeasure. When null it is not drawn, but the text start still reserves
     * leftIconSize plus iconGap.
     */
    private Drawable leftIcon;

    private Drawable rightIcon;

    private TextLineDrawable titleLine;

    private TextLineDrawable secondaryLine;

    private TextLineDrawable primaryLine;

    /**
     * Pixel sizes computed from dp in init.
     */
    private int leftIconSize;

    private int rightIconHeight;

    private int rightIconWidth;

    private int iconGap;

    private int textGap;

    private void init(Context context, @Nullable AttributeSet attrs) {
        titleLine = new TextLineDrawable(this);
        secondaryLine = new TextLineDrawable(this);
        primaryLine = new TextLineDrawable(this);
        if (attrs != null) {

            // The numeric arguments below are positions in the MultiLineView styleable array. Both
            // value lines share one color and one size. primaryLine gets no text from XML, only
            // through setValues.
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MultiLineView);
            rightIcon = array.getDrawable(4);
            leftIcon = array.getDrawable(3);

            titleLine.setTextColor(array.getColor(6, getResources().getColor(com.torbedor.read.edu.R.color.color_common_text_primary)));
            int textColor = array.getColor(1, getResources().getColor(com.torbedor.read.edu.R.color.color_common_text_secondary));
            secondaryLine.setTextColor(textColor);
            primaryLine.setTextColor(textColor);
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX. The 16sp fallback is already converted to
            // pixels.
            titleLine.setTextSize(0, (int) array.getDimension(7, Util.spToPixel(getContext(), 16)));

            int primaryTextSize = (int) array.getDimension(2, Util.spToPixel(getContext(), 12));
            float primaryTextSizePx = primaryTextSize;
            secondaryLine.setTextSize(0, primaryTextSizePx);
            primaryLine.setTextSize(0, primaryTextSizePx);


            String title = array.getString(5);
            titleLine.setText(title);

            String secondaryText = array.getString(0);
            secondaryLine.setText(secondaryText);

            array.recycle();
        } else {
            titleLine.setTextColor(getResources().getColor(com.torbedor.read.edu.R.color.color_common_text_primary));
            titleLine.setTextSizeSp(16.0F);

            int textColor = ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_mefragment_item_text_desc_color);

            secondaryLine.setTextColor(textColor);
            secondaryLine.setTextSizeSp(12.0F);

            primaryLine.setTextColor(textColor);
            primaryLine.setTextSizeSp(12.0F);
        }
        // Right alignment makes each value hug the right edge of the bounds that onMeasure gives
        // it.
        secondaryLine.setTextAlign(Paint.Align.RIGHT);
        primaryLine.setTextAlign(Paint.Align.RIGHT);

        titleLine.setMaxLines(1);
        secondaryLine.setMaxLines(1);
        primaryLine.setMaxLines(1);
        leftIconSize = Util.dipToPixel(getContext(), 17);
        rightIconHeight = Util.dipToPixel(getContext(), 10);
        rightIconWidth = Util.dipToPixel(getContext(), 6);

        // The 10dp gap between icons and text and the 6dp gap between the two values reuse the
        // right icon's height and width.
        iconGap = rightIconHeight;
        textGap = rightIconWidth;

    }

    public MultiLineView(Context context) {
        super(context);
        init(context, null);
    }

    public MultiLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MultiLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi (21)
    public MultiLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public void setTitle(String title) {
        titleLine.setText(title);
        // The new text is measured at once, and the requested layout makes onMeasure recompute
        // bounds from the new widths.
        titleLine.measureText();
        requestLayout();
    }

    public void setValues(String secondaryText, String primaryText) {
        // setValues fills both value lines; after this secondaryLine holds the first argument,
        // whether or not XML set text earlier.
        secondaryLine.setText(secondaryText);
        primaryLine.setText(primaryText);
        secondaryLine.measureText();
        primaryLine.measureText();
        requestLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        // Drawing order is icons, then title, then values, so later items paint over earlier ones
        // where bounds overlap.
        if (leftIcon != null)
            leftIcon.draw(canvas);

        if (rightIcon != null)
            rightIcon.draw(canvas);

        titleLine.draw(canvas);
        secondaryLine.draw(canvas);
        primaryLine.draw(canvas);

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (leftIcon != null) {
            // Centered vertically: with a 100px height and a 50px icon the bounds run from 25 to
            // 75.
            leftIcon.setBounds(getPaddingLeft(), (getMeasuredHeight() - leftIconSize) / 2, getPaddingLeft() + leftIconSize, (getMeasuredHeight() + leftIconSize) / 2);
        }
        if (rightIcon != null) {
            rightIcon.setBounds(getMeasuredWidth() - getPaddingRight() - rightIconWidth, (getMeasuredHeight() - rightIconHeight) / 2, getMeasuredWidth() - getPaddingRight(), (getMeasuredHeight() + rightIconHeight) / 2);
        }

        // The title starts after the left padding, the left icon slot and a gap, whether or not a
        // left icon exists.
        int left = getPaddingLeft() + leftIconSize + iconGap;

        int titleHeight = titleLine.getLineHeight();
        int titleTop = (getMeasuredHeight() - titleHeight) / 2;
        // The title's bounds run to the full width; its draw width then decides where the values
        // may start.
        titleLine.setBounds(left, titleTop, getMeasuredWidth(), getMeasuredHeight());

        left = left + titleLine.getDrawWidth() + iconGap;

        // The right limit leaves room for the right icon and a gap even when rightIcon is null.
        int right = getMeasuredWidth() - getPaddingRight() - rightIconWidth - iconGap;
        float secondaryMinSize = secondaryLine.getTextWidth() + primaryLine.getTextWidth() + textGap;

        int contentHeight = secondaryLine.getLineHeight();
        // Example: with 200px free, values of 120 and 90 plus a 12px gap need 222, so they stack.
        // primaryLine takes the upper line and secondaryLine the lower, with the two-line block
        // centered. Otherwise both share one centered line, with primaryLine ending textGap left
        // of secondaryLine.
        if (secondaryMinSize > (right - left)) {
            int secondaryTop = (getMeasuredHeight() - contentHeight * 2) / 2;
            primaryLine.setBounds(left, secondaryTop, right, getMeasuredHeight());
            secondaryLine.setBounds(left, secondaryTop + contentHeight, right, getMeasuredHeight());
        } else {
            int secondaryTop = (getMeasuredHeight() - contentHeight) / 2;
            secondaryLine.setBounds(left, secondaryTop, right, getMeasuredHeight());
            int primaryRight = right - secondaryLine.getDrawWidth() - textGap;
            primaryLine.setBounds(left, secondaryTop, primaryRight, getMeasuredHeight());
        }

    }

    @Override
    public void onThemeChanged(boolean isDark) {
        // The title takes the theme's item text color and both value lines take the description
        // color.
        titleLine.setTextColor(ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_mefragment_item_text_color));
        secondaryLine.setTextColor(ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_mefragment_item_text_desc_color));
        primaryLine.setTextColor(ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_mefragment_item_text_desc_color));
    }
}
