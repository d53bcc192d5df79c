/*
 * Draws a settings-style row directly on the canvas: an optional icon and title on the left, and
 * on the right an arrow, a toggle switch, a red dot, a "NEW" badge and a line of secondary text.
 * Setters store state and call invalidate, and onDraw then paints each piece. Right-hand pieces
 * are placed by subtracting the right padding, the arrow width and the margins from the measured
 * width. Paints for the dot, the badge and the switch are built the first time each is drawn. Taps
 * on the row go to an ItemListener, theme changes re-fetch the text and switch colors, and
 * SwitchAnimation moves switchProgress between 0 and 1 when the switch is toggled with animation.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.annotation.ColorInt;

import com.apm.applog.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;

public class ItemLineView extends View implements View.OnClickListener, OnThemeChangedListener {

    /**
     * Every constructor ends in init. Only those given an AttributeSet read styled attributes; the
     * others fall back to default colors and sizes.
     */
    public ItemLineView(Context context) {
        super(context);
        init(context, null);
    }

    public ItemLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ItemLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public ItemLineView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private Drawable iconDrawable;
    private Drawable arrowDrawable;
    private Paint titlePaint;
    private int titleSize, iconSize;
    private int titleColor;
    private Rect titleBounds;
    private String title;

    private Paint rightTextPaint;
    private int rightTextSize;
    private int rightTextColor;
    private Rect rightTextBounds;
    private String rightText;
    private int arrowWidth, arrowHeight;

    private Drawable newRedDrawable;
    private Paint newRedPaint;
    private Rect newRedBounds;

    private boolean redPointVisible = false;//红点
    private int redPointRadius;
    private Paint redPointPaint;

    private boolean newRedVisible = false;//NEW
    private int newRedHeight;

    /**
     * switchChecked is the state the switch is heading toward. SwitchAnimation reads it on every
     * frame to pick the direction.
     */
    private boolean switchVisible = false;//开关
    private boolean switchChecked = false;
    /**
     * Knob position as a fraction, from 0 (knob at the left) to 1 (knob at the right). The exact
     * values 0 and 1 also choose the switch drawable and color in initSwitch and onThemeChanged.
     */
    private float switchProgress = 0f;
    private int switchWidth, switchHeight;
    private Paint switchPaint;
    private GradientDrawable switchDrawable;

    private ItemListener itemListener;

    /**
     * With attributes, the styled array supplies the arrow and icon drawables, the two colors, the
     * two sizes and the two strings by index, falling back to the primary and secondary text
     * colors and to 16sp and 12sp. Without attributes, only colors and sizes are set, and the
     * drawables and strings stay null until the setters run. The two branches use different
     * fallback colors for the right text.
     */
    private void init(Context context, AttributeSet attr) {
        if (attr != null) {
            TypedArray attrArray =
                    context.obtainStyledAttributes(attr, com.vellelor.iReaderFree.R.styleable.p0);
            arrowDrawable = attrArray.getDrawable(4);
            iconDrawable = attrArray.getDrawable(3);
            titleColor = attrArray.getColor(6,
                    getResources().getColor(com.torbedor.read.edu.R.color.color_common_text_primary));
            rightTextColor = attrArray.getColor(1,
                    getResources().getColor(com.torbedor.read.edu.R.color.color_common_text_secondary));
            titleSize = (int) attrArray.getDimension(7,
                    Util.spToPixel(getContext(), 16));
            rightTextSize = (int) attrArray.getDimension(2,
                    Util.spToPixel(getContext(), 12));
            title = attrArray.getString(5);
            rightText = attrArray.getString(0);
            // recycle hands the TypedArray back, so it has to come after every read from it.
            attrArray.recycle();
        } else {
            titleColor = getResources().getColor(com.torbedor.read.edu.R.color.color_common_text_primary);
            rightTextColor = getResources().getColor(com.torbedor.read.edu.R.color.theme_mefragment_item_text_desc_color);
            titleSize = Util.spToPixel(getContext(), 16);
            rightTextSize = Util.spToPixel(getContext(), 12);
        }
        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(titleSize);
        titlePaint.setColor(titleColor);
        // Left alignment makes the x given to drawText the title's left edge.
        titlePaint.setTextAlign(Paint.Align.LEFT);

        rightTextPaint = new Paint();
        rightTextPaint.setAntiAlias(true);
        rightTextPaint.setTextSize(rightTextSize);
        rightTextPaint.setColor(rightTextColor);
        // Right alignment makes the x given to drawText the point where the right text ends, which
        // is how drawRightText pins it against the right-hand pieces.
        rightTextPaint.setTextAlign(Paint.Align.RIGHT);

        // Fixed sizes are converted from dp to pixels once: a 17dp icon square, a 6x10dp arrow and
        // a 38x20dp switch.
        iconSize = Util.dipToPixel(getContext(), 17);
        arrowHeight = Util.dipToPixel(getContext(), 10);
        arrowWidth = Util.dipToPixel(getContext(), 6);
        switchWidth = Util.dipToPixel(getContext(), 38);
        switchHeight = Util.dipToPixel(getContext(), 20);
        titleBounds = new Rect();
        rightTextBounds = new Rect();
        newRedBounds = new Rect();
        // The view listens to its own clicks, so a tap anywhere on the row reaches
        // ItemListener.onClick.
        setOnClickListener(this);
    }

    /**
     * The null check on the paint also guards the badge drawable and height, so all three are
     * loaded once, on the first draw with the badge visible.
     */
    private void initNewRed() {
        if (newRedPaint == null) {
            newRedPaint = new Paint();
            newRedPaint.setAntiAlias(true);
            newRedPaint.setColor(getResources().getColor(R.color.white));
            newRedPaint.setTextSize(Util.spToPixel(getContext(), 6));
            newRedPaint.setTextAlign(Paint.Align.CENTER);

            newRedDrawable = getResources().getDrawable(com.torbedor.read.edu.R.drawable.bg_shape_red);
            newRedHeight = Util.dipToPixel(getContext(), 10);
        }
    }

    /**
     * Built on the first draw with the dot visible. The dot color comes from ThemeManager at that
     * moment, and the radius is 3.5dp.
     */
    private void initRedPoint() {
        if (redPointPaint == null) {
            redPointPaint = new Paint();
            redPointPaint.setAntiAlias(true);
            redPointPaint
                    .setColor(ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.color_common_text_accent));
            redPointRadius = Util.dipToPixel(getContext(), 3.5f);
        }
    }

    /**
     * The paint is created only once, but the drawable and color are chosen again on every call,
     * and only when progress is exactly 0 or exactly 1. Values in between keep whatever was set
     * last. For example, while animating toward checked, a progress of 0.4 keeps the unswitched
     * shape and the tertiary color, and at 1 the switched shape takes a 1.5dp stroke in the theme
     * red.
     */
    private void initSwitch() {
        if (switchPaint == null) {
            int switchButtonStrokeWidth = Util.dipToPixel(getContext(), 1.5f);
            switchPaint = new Paint();
            switchPaint.setAntiAlias(true);
            switchPaint.setStrokeWidth(switchButtonStrokeWidth);
        }
        if (switchProgress == 0) {
            switchDrawable = (GradientDrawable) getResources()
                    .getDrawable(com.torbedor.read.edu.R.drawable.item_line_view_unswitched_shape);
            switchPaint.setColor(getResources().getColor(com.torbedor.read.edu.R.color.color_common_text_tertiary));
        } else if (switchProgress == 1) {
            switchDrawable = (GradientDrawable) ThemeManager.getInstance()
                    .getDrawable(com.torbedor.read.edu.R.drawable.item_line_view_switched_shape);
            int color =
                    ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_red_font_color);
            switchPaint.setColor(color);
            switchDrawable.setStroke(Util.dipToPixel(getContext(), 1.5f), color);
        }
    }

    /**
     * Pieces are painted in this order, so where they overlap, the dot, the badge and the right
     * text appear on top of the icon, the arrow and the switch.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawIcon(canvas);
        drawArrow(canvas);
        drawSwitch(canvas);
        drawTitle(canvas);
        drawRedPoint(canvas);
        drawNewRed(canvas);
        drawRightText(canvas);
    }

    @Override
    public void onThemeChanged(boolean setEN) {
        int color =
                ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_red_font_color);
        GradientDrawable switchButtonBgSwitchedSD = (GradientDrawable) getResources()
                .getDrawable(com.torbedor.read.edu.R.drawable.item_line_view_switched_shape);
        switchButtonBgSwitchedSD.setStroke(Util.dipToPixel(getContext(), 1.5f), color);
        // The switch color is touched only once the switch has been drawn at least once. An
        // in-between progress is left alone, and initSwitch sets the color when the animation
        // reaches its end.
        if (switchPaint != null && switchDrawable != null) {
            if (switchProgress == 0f) {
                switchPaint
                        .setColor(getResources().getColor(com.torbedor.read.edu.R.color.color_common_text_tertiary));
            } else if (switchProgress == 1f) {
                switchPaint.setColor(color);
            }
        }
        // The title and right text take theme colors here, replacing any color set through
        // setTextColor or setDescColor.
        rightTextPaint.setColor(ThemeManager.getInstance()
                .getColor(com.torbedor.read.edu.R.color.theme_mefragment_item_text_desc_color));
        titlePaint.setColor(
                ThemeManager.getInstance().getColor(com.torbedor.read.edu.R.color.theme_mefragment_item_text_color));
        invalidate();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Clears both the badge and the dot with a single redraw.
     */
    public void hideIndicators() {
        newRedVisible = false;
        redPointVisible = false;
        invalidate();
    }

    @Override
    public void onClick(View v) {
        if (itemListener != null) {
            itemListener.onClick(this);
        }
    }

    /**
     * Showing the switch clears rightText, so no description is drawn beside it. With animate,
     * SwitchAnimation moves the knob over 150 ms; otherwise progress jumps straight to 0 or 1.
     */
    public void setSwitchChecked(boolean checked, boolean animate) {
        rightText = "";
        switchVisible = true;
        switchChecked = checked;
        if (animate) {
            SwitchAnimation anim = new SwitchAnimation();
            startAnimation(anim);
        } else {
            switchProgress = checked ? 1.0f : 0.0f;
            invalidate();
        }
    }

    public void setArrowDrawable(Drawable arrowDrawable) {
        this.arrowDrawable = arrowDrawable;
        invalidate();
    }

    public void setDescColor(@ColorInt int color) {
        this.rightTextColor = color;
        rightTextPaint.setColor(rightTextColor);
        invalidate();
    }

    public void setDescSize(int size) {
        this.rightTextSize = size;
        rightTextPaint.setTextSize(rightTextSize);
        invalidate();
    }

    public void setIconDrawable(Drawable iconDrawable) {
        this.iconDrawable = iconDrawable;
        invalidate();
    }

    public void setNewRedPointVisibility(boolean visible) {
        newRedVisible = visible;
        invalidate();
    }

    public void setOnItemListener(ItemListener l) {
        itemListener = l;
    }

    public void setRedPoint(boolean visible) {
        redPointVisible = visible;
        invalidate();
    }

    public void setRightText(String desc) {
        rightText = desc;
        invalidate();
    }

    public void setTextColor(@ColorInt int color) {
        this.titleColor = color;
        titlePaint.setColor(titleColor);
        invalidate();
    }

    public void setTextSize(int size) {
        this.titleSize = size;
        titlePaint.setTextSize(titleSize);
        invalidate();
    }

    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    /**
     * The arrow sits flush against the right padding and is centered vertically. For example, a
     * height of 48px and an arrowHeight of 20px give a top of 14 and a bottom of 34.
     */
    private void drawArrow(Canvas canvas) {
        if (arrowDrawable != null) {
            arrowDrawable.setBounds(
                    getMeasuredWidth() - getPaddingRight() - arrowWidth,
                    (getHeight() - arrowHeight) / 2,
                    getMeasuredWidth() - getPaddingRight(),
                    (getHeight() + arrowHeight) / 2);
            arrowDrawable.draw(canvas);
        }
    }

    /**
     * These helpers return 0 when their piece is absent, so the position sums in drawNewRed,
     * drawRedPoint and drawRightText shrink without extra branches.
     */
    private int getArrowMarginLeft() {
        return arrowDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
    }

    private int getArrowWidth() {
        return arrowDrawable == null ? 0 : arrowWidth;
    }

    /**
     * The content margin reuses the icon margin, so it is 10dp only when an icon is set.
     */
    private int getContentMarginRight() {
        return getIconMarginRight();
    }

    private int getIconMarginRight() {
        return iconDrawable == null ? 0 : Util.dipToPixel(getContext(), 10);
    }

    private int getIconSize() {
        return iconDrawable == null ? 0 : iconSize;
    }

    private int getNewRedMarginLeft() {
        return newRedVisible ? Util.dipToPixel(getContext(), 10) : 0;
    }

    /**
     * newRedBounds is filled by drawNewRed. Because drawNewRed runs before drawRightText in
     * onDraw, the width is current when the right text is placed.
     */
    private int getNewRedWidth() {
        return !newRedVisible ? 0 : newRedBounds.width();
    }

    /**
     * The icon is a square of side iconSize, placed after the left padding and centered
     * vertically.
     */
    private void drawIcon(Canvas canvas) {
        if (iconDrawable != null) {
            iconDrawable.setBounds(
                    getPaddingLeft(),
                    (getHeight() - iconSize) / 2,
                    getPaddingLeft() + iconSize,
                    (getHeight() + iconSize) / 2);
            iconDrawable.draw(canvas);
            titleBounds.left = getPaddingLeft() + iconSize + getIconMarginRight();
        } else {
            titleBounds.left = getPaddingLeft();
        }
    }

    /**
     * "NEW" is measured with the right-text paint, not the 6sp badge paint, so the badge width
     * follows the description text size. The badge ends to the left of the arrow and its 10dp
     * margin. For example, width 1080, right padding 30, arrow 18 and margin 30 give a right edge
     * of 1002. The text is centered on the badge midpoint.
     */
    private void drawNewRed(Canvas canvas) {
        if (newRedVisible) {
            initNewRed();
            String tag = "NEW";
            rightTextPaint.getTextBounds(tag, 0, tag.length(), newRedBounds);
            int newRedRight =
                    getMeasuredWidth() - getPaddingRight() - getArrowWidth() - getArrowMarginLeft();
            int newRedLeft = newRedRight - newRedBounds.width();
            newRedDrawable.setBounds(newRedLeft, (getHeight() - newRedHeight) / 2,
                    newRedRight, (getMeasuredHeight() + newRedHeight) / 2);
            newRedDrawable.draw(canvas);
            int baseLine = UiUtil.getVerticalBaseLineY(this, newRedPaint);
            canvas.drawText(tag, (newRedLeft + newRedRight) / 2, baseLine, newRedPaint);
        }
    }

    /**
     * The dot's center sits where the badge's right edge would be, just left of the arrow and its
     * margin, at half the measured height.
     */
    private void drawRedPoint(Canvas canvas) {
        if (redPointVisible) {
            initRedPoint();
            canvas.drawCircle(getMeasuredWidth() - getPaddingRight() - getArrowMarginLeft() - getArrowWidth(),
                    getMeasuredHeight() / 2, redPointRadius, redPointPaint);
        }
    }

    /**
     * The text ends to the left of the arrow, its margin, the badge and the badge margin. For
     * example, width 1080, padding 30, arrow 18 plus 30, and a visible badge 40 wide plus 30 give
     * an x of 1080-30-18-30-40-30 = 932.
     */
    private void drawRightText(Canvas canvas) {
        if (!TextUtils.isEmpty(rightText)) {
            rightTextPaint.getTextBounds(rightText, 0, rightText.length(), rightTextBounds);
            rightTextBounds.left += getPaddingLeft() + getIconSize()
                    + getIconMarginRight() + getContentMarginRight();
            int right = getMeasuredWidth() - getPaddingRight() - getArrowWidth() - getArrowMarginLeft()
                    - getNewRedWidth() - getNewRedMarginLeft();
            int baseLine = UiUtil.getVerticalBaseLineY(this, rightTextPaint);
            canvas.drawText(rightText, right, baseLine, rightTextPaint);
        }
    }

    /**
     * The track is a line the width of the switch, drawn at mid-height and flush with the right
     * padding, ignoring the arrow. The knob is a square of side switchHeight that slides across
     * (switchWidth - switchHeight) times the progress. For example, with 114 and 60 pixels at a
     * progress of 0.5, the knob starts 27px right of the track start. Any Throwable is logged
     * instead of breaking the draw.
     */
    private void drawSwitch(Canvas canvas) {
        if (switchVisible) {
            try {
                initSwitch();
                int switchRight = getMeasuredWidth() - getPaddingRight() - switchWidth;
                canvas.drawLine(switchRight, (getMeasuredHeight()) / 2, switchRight + switchWidth,
                        (getMeasuredHeight()) / 2, switchPaint);
                int left = (int) (switchRight + (switchWidth - switchHeight) * switchProgress);
                switchDrawable.setBounds(left, (getMeasuredHeight() - switchHeight) / 2,
                        left + switchHeight, (getMeasuredHeight() + switchHeight) / 2);
                switchDrawable.draw(canvas);
            } catch (Throwable e) {
                LOG.E("ItemLineView", "drawSwitchButton", e);
            }
        }
    }

    /**
     * getTextBounds rewrites titleBounds, and then its left is shifted by the padding, the icon
     * and its margin. The left that getTextBounds reports is a small glyph offset, so the title
     * starts just after the icon area.
     */
    private void drawTitle(Canvas canvas) {
        if (!TextUtils.isEmpty(title)) {
            titlePaint.getTextBounds(title, 0, title.length(), titleBounds);
            titleBounds.left += getPaddingLeft() + getIconSize() + getIconMarginRight();
            int baseLine = UiUtil.getVerticalBaseLineY(this, titlePaint);
            canvas.drawText(title, titleBounds.left, baseLine, titlePaint);
        }
    }

    /**
     * onClick receives this ItemLineView whenever the row is tapped.
     */
    public interface ItemListener {

        void onClick(View view);

        void onSwitchChanged(View view, boolean switchCheck);
    }

    /**
     * The animation is started on the view itself and changes nothing in the Transformation. It
     * only supplies frames: each frame writes the enclosing view's switchProgress, lets initSwitch
     * swap colors at the ends, and redraws. Fill-after keeps the final frame's effect.
     */
    public class SwitchAnimation extends Animation {

        public SwitchAnimation() {
            setDuration(150);
            setFillAfter(true);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            if (switchChecked) {
                // Checking runs the progress from 0 to 1, and unchecking runs it from 1 back to 0,
                // with the same interpolated time.
                switchProgress = interpolatedTime;
            } else {
                switchProgress = 1 - interpolatedTime;
            }
            initSwitch();
            invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }
}
