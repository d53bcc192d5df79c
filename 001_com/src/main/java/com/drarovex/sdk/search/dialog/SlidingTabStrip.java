/*
 * Shows a row of text tabs in a horizontally scrolling strip and paints an indicator under the
 * selected tab, an underline along the bottom and dividers between tabs. The constructor sets
 * defaults, converts them to pixels and then lets XML attributes override them; setTitles then
 * fills the inner LinearLayout with one TextView per title, each wired to a TabClickListener. A
 * click changes selectedPosition, which the listener writes directly, then updateTabStyles
 * recolors the tabs and requestLayout leads to a redraw. selectedPosition also survives state save
 * and restore through SavedState.
 */
package com.drarovex.sdk.search.dialog;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarovex.R;

import java.util.List;
import java.util.Locale;

public class SlidingTabStrip extends HorizontalScrollView {
    /**
     * Attribute ids read from the XML tag; only index 0 is used, read as a pixel dimension into
     * textSize.
     */
    public static final int[] TEXT_ATTRS = {16842901, 16842904};
    /**
     * Number of tab views built by the last setTitles; onDraw and updateTabStyles loop up to it.
     */
    public int tabCount;
    public List<String> tabTitles;
    /**
     * Layout params picked for each new tab in setTitles according to shouldExpand.
     */
    public LinearLayout.LayoutParams wrapTabParams;
    public LinearLayout.LayoutParams expandTabParams;
    public int dividerColor;
    public int indicatorColor;
    public int scrollOffset;
    public int indicatorHeight;
    /**
     * Index of the highlighted tab; written by TabClickListener, resetSelection and state restore,
     * and not checked against tabCount.
     */
    public int selectedPosition;
    public int tabPaddingLeft;
    public int tabPaddingRight;
    public int underlineColor;
    public int underlineHeight;
    public int selectedTextColor;
    public int dividerPadding;
    public int unselectedTextColor;
    public boolean shouldExpand;
    public Paint rectPaint;
    public Paint dividerPaint;
    public Locale locale;
    /**
     * Tab text size in pixels, applied with COMPLEX_UNIT_PX.
     */
    public int textSize;
    public int dividerWidth;
    public LinearLayout tabsContainer;
    public OnTabSelectedListener tabSelectedListener;

    /**
     * Restyles the first tabCount children: all get textSize in pixels and a normal typeface, and
     * only the child at selectedPosition gets selectedTextColor, the rest unselectedTextColor.
     * Children that are not TextViews are skipped.
     */
    public final void updateTabStyles() {
        for (int idx = 0; idx < tabCount; ++idx) {
            View v = tabsContainer.getChildAt(idx);
            if (v instanceof TextView) {
                TextView tab = (TextView) v;
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                tab.setTypeface(null, Typeface.NORMAL);
                tab.setTextColor(selectedPosition == idx ? selectedTextColor : unselectedTextColor);
            }
        }
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    public void setDividerColorResource(int resId) {
        // getColor(int) throws if the resource id is not found; the same holds for the other
        // Resource setters.
        dividerColor = getResources().getColor(resId);
        invalidate();
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public void setDividerPadding(int paddingPx) {
        dividerPadding = paddingPx;
        invalidate();
    }

    public int getDividerPadding() {
        return dividerPadding;
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setIndicatorColorResource(int resId) {
        indicatorColor = getResources().getColor(resId);
        invalidate();
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public void setIndicatorHeight(int indicatorLineHeightPx) {
        indicatorHeight = indicatorLineHeightPx;
        invalidate();
    }

    public int getIndicatorHeight() {
        return indicatorHeight;
    }

    public void setScrollOffset(int scrollOffsetPx) {
        scrollOffset = scrollOffsetPx;
        invalidate();
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
        requestLayout();
    }

    public boolean getShouldExpand() {
        return shouldExpand;
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * Takes pixels and restyles the existing tabs right away, unlike the color setters, which only
     * invalidate.
     */
    public void setTextSize(int textSizePx) {
        textSize = textSizePx;
        updateTabStyles();
    }

    public void setUnderlineColor(int color) {
        underlineColor = color;
        invalidate();
    }

    public void setUnderlineColorResource(int resId) {
        underlineColor = getResources().getColor(resId);
        invalidate();
    }

    public int getUnderlineColor() {
        return underlineColor;
    }

    public void setUnderlineHeight(int paddingPx) {
        underlineHeight = paddingPx;
        invalidate();
    }

    public int getUnderlineHeight() {
        return underlineHeight;
    }

    public int getTabPaddingLeft() {
        return tabPaddingLeft;
    }

    public void setTabPaddingLeft(int padding) {
        this.tabPaddingLeft = padding;
        updateTabStyles();
    }

    public int getTabPaddingRight() {
        return tabPaddingRight;
    }

    public void setTabPaddingRight(int padding) {
        this.tabPaddingRight = padding;
        updateTabStyles();
    }

    /**
     * Rebuilds the tabs from scratch: old views and their click listeners are removed, then one
     * TextView per title is added in order. A null list throws at size(); an empty one leaves
     * tabCount at 0, so onDraw paints nothing. selectedPosition is kept, so after a shorter list
     * it may point past the last tab, and then no indicator is drawn.
     */
    public void setTitles(List<String> titles) {
        this.tabTitles = titles;
        tabsContainer.removeAllViews();
        tabCount = tabTitles.size();

        for (int idx = 0; idx < tabCount; ++idx) {
            String title = tabTitles.get(idx);
            TextView tab = new TextView(getContext());
            tab.setText(title);
            tab.setGravity(Gravity.START);
            tab.setSingleLine();
            tab.setFocusable(true);
            // Each listener captures its own idx, which becomes the selected position on click.
            tab.setOnClickListener(new TabClickListener(this, idx));
            // Horizontal padding is set here, when the tab is created.
            tab.setPadding(tabPaddingLeft, 0, tabPaddingRight, 0);
            tabsContainer.addView(tab, idx, shouldExpand ? expandTabParams : wrapTabParams);
        }

        updateTabStyles();
    }

    public void setOnTabSelectedIndexListener(OnTabSelectedListener listener) {
        this.tabSelectedListener = listener;
    }

    /**
     * Selects the first tab and restyles; no listener is notified.
     */
    public final void resetSelection() {
        selectedPosition = 0;
        requestLayout();
        updateTabStyles();
    }

    /**
     * Expects the SavedState produced by onSaveInstanceState; any other Parcelable fails the cast.
     */
    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        selectedPosition = savedState.selectedPosition;
        requestLayout();
    }

    @Override
    public final Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);
        savedState.selectedPosition = selectedPosition;
        return savedState;
    }

    /**
     * Sizes below start in dp (textSize in sp) and are converted to pixels before the XML
     * attributes are read.
     */
    public SlidingTabStrip(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        selectedPosition = 0;
        indicatorColor = 0;
        underlineColor = -1;
        dividerColor = 0;
        selectedTextColor = -1;
        unselectedTextColor = -1426063361;
        shouldExpand = false;
        scrollOffset = 52;
        indicatorHeight = 2;
        underlineHeight = 1;
        dividerPadding = 0;
        tabPaddingLeft = 0;
        tabPaddingRight = 32;
        dividerWidth = 1;
        textSize = 14;
        // Stretches the tab container to at least the viewport width, so expanded tabs can share
        // the full width.
        setFillViewport(true);
        // Makes sure onDraw runs for this container, so the indicator, underline and dividers are
        // painted.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabsContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.addView(tabsContainer);
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        // Conversion must come before the attributes are read: getDimensionPixelSize already
        // returns pixels, so XML values replace the converted defaults instead of being scaled
        // twice. At density 2.0, scrollOffset 52 dp becomes 104 px and indicatorHeight 2 becomes
        // 4.
        scrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) scrollOffset, dm);
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) indicatorHeight, dm);
        underlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) underlineHeight, dm);
        dividerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dividerPadding, dm);
        tabPaddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) tabPaddingLeft, dm);
        tabPaddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) tabPaddingRight, dm);
        dividerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dividerWidth, dm);
        // sp scales with the user's font scale as well as density, so 14 sp at a scaledDensity of
        // 3.0 gives 42 px.
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, (float) textSize, dm);
        TypedArray textAttrs = context.obtainStyledAttributes(attributeSet, TEXT_ATTRS);
        textSize = textAttrs.getDimensionPixelSize(0, textSize);
        // Each TypedArray is recycled once read and must not be used afterwards.
        textAttrs.recycle();
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingTabStrip);
        indicatorColor = a.getColor(R.styleable.SlidingTabStrip_pstsIndicatorColor, indicatorColor);
        underlineColor = a.getColor(R.styleable.SlidingTabStrip_pstsUnderlineColor, underlineColor);
        dividerColor = a.getColor(R.styleable.SlidingTabStrip_pstsDividerColor, dividerColor);
        indicatorHeight = a.getDimensionPixelSize(R.styleable.SlidingTabStrip_pstsIndicatorHeight, indicatorHeight);
        underlineHeight = a.getDimensionPixelSize(R.styleable.SlidingTabStrip_pstsUnderlineHeight, underlineHeight);
        dividerPadding = a.getDimensionPixelSize(R.styleable.SlidingTabStrip_pstsDividerPadding, dividerPadding);
        tabPaddingLeft = a.getDimensionPixelSize(R.styleable.SlidingTabStrip_pstsTabPaddingLeft, tabPaddingLeft);
        tabPaddingRight = a.getDimensionPixelSize(R.styleable.SlidingTabStrip_pstsTabPaddingRight, tabPaddingRight);
        shouldExpand = a.getBoolean(R.styleable.SlidingTabStrip_pstsShouldExpand, shouldExpand);
        scrollOffset = a.getDimensionPixelSize(R.styleable.SlidingTabStrip_pstsScrollOffset, scrollOffset);
        a.recycle();
        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.FILL);
        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        // Set after dividerWidth is in pixels, so the stroke width matches the converted value.
        dividerPaint.setStrokeWidth(dividerWidth);
        // Expanded tabs get zero width with weight 1, so they split the width equally.
        this.wrapTabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.expandTabParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
        // The field starts null, so this always takes the locale from the current configuration.
        if (locale == null) {
            locale = this.getResources().getConfiguration().locale;
        }
    }

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    public SlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Paints in order: the indicator under the selected tab, the underline across the whole
     * container, then the dividers. The underline is drawn second, so where it overlaps the
     * indicator it covers it.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skipped in the layout editor and when there are no tabs. The indicator is skipped when
        // selectedPosition indexes no child.
        if (!this.isInEditMode() && tabCount != 0) {
            int height = this.getHeight();
            this.rectPaint.setColor(indicatorColor);
            View currentTab = this.tabsContainer.getChildAt(selectedPosition);
            if (currentTab != null) {
                float lineLeft = (float) currentTab.getLeft();
                float lineRight = (float) currentTab.getRight();
                // Fills the bottom indicatorHeight pixels between the tab's edges; with height 120
                // and indicatorHeight 4, the rect spans y 116 to 120.
                canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);
            }

            this.rectPaint.setColor(underlineColor);
            canvas.drawRect(0f, height - underlineHeight, (float) this.tabsContainer.getWidth(), height, rectPaint);
            this.dividerPaint.setColor(dividerColor);

            // Stops at tabCount - 1, so no divider follows the last tab; each line sits on a tab's
            // right edge, inset by dividerPadding from top and bottom.
            for (int idx = 0; idx < tabCount - 1; ++idx) {
                View tab = this.tabsContainer.getChildAt(idx);
                canvas.drawLine((float) tab.getRight(), dividerPadding, (float) tab.getRight(), (float) (height - dividerPadding), dividerPaint);
            }

        }
    }

    /**
     * Receives the new index from TabClickListener, but only when a click picks a tab other than
     * the current one.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    /**
     * Adds selectedPosition to the superclass state; writeToParcel and the Parcel constructor must
     * keep the same field order.
     */
    public static final class SavedState extends BaseSavedState {
        public int selectedPosition;
        /**
         * Lets the framework rebuild SavedState from a Parcel through the Parcel constructor.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(selectedPosition);
        }

        public SavedState(Parcel in) {
            super(in);
            selectedPosition = in.readInt();
        }
    }
}
