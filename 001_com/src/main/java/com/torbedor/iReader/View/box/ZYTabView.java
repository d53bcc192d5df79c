/*
 * Row of equal-width text tabs with a sliding underline indicator. buildTab creates one TextView
 * per label and styles the selected one, and onLayout splits the width evenly among them.
 * dispatchDraw paints an optional bottom divider and an indicator whose position is interpolated
 * between two tabs from the index and offset given to updateSelectDive. Selection styling through
 * setIndexSelected and indicator movement are separate calls, and click listeners can only be
 * attached after the tabs exist.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.core.Interpolators;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * 拖动条的Tab
 */
public class ZYTabView extends FrameLayout {
    /**
     * 当前显示的Tab，默认显示第一个 0
     */
    private int selectIndex = 0;
    /**
     * Tab显示的个数 0
     */
    private int tabCount = 0;
    /**
     * 文字大小
     */
    private float tabTextSize = 15;
    /**
     * Text size of the selected tab, in scaled pixels as TextView.setTextSize(float) takes it; it
     * equals the unselected size unless changed.
     */
    private float selectTextSize = 15;
    /**
     * 未获得焦点的文字颜色
     */
    private int unSelectTextColor = APP.getResources().getColor(R.color.color_common_text_primary);
    /**
     * 获得焦点的文字颜色
     */
    private int selectTextColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));
    /**
     * Created by buildTab in label order and null until then; setIndexSelected needs it built.
     */
    private TextView[] tabTextViews;
    private Paint divPaint;
    /**
     * Zero means no bottom divider is drawn; divLength is that divider's height in pixels.
     */
    private int divColor = 0;
    private int divLength = 1;
    private Paint selectPaint;
    /**
     * Indicator height, 2dp converted to pixels in setupPaint; the width comes from a dimension
     * resource and is centred under each tab.
     */
    private int selectDivHeight;
    private int selectDivWidth = APP.getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_line_width);
    /**
     * 传递的偏移量
     */
    private float slideOffset = 0f;
    private Interpolators interpolator = new Interpolators.AccelerateDecelerate();
    /**
     * 下标
     */
    private int slideIndex = 0;
    private RectF indicatorRect = new RectF();
    /**
     * Single click callback shared by all tabs; it is read at click time.
     */
    private OnHeadTabClickedListener tabClickListener;

    public ZYTabView(Context context) {
        super(context);
        setupPaint(context);
    }

    public ZYTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPaint(context);
    }

    public ZYTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupPaint(context);
    }

    /**
     * The indicator takes the selected text color as it was at construction. Later
     * setSelectedTabColor calls do not change it; setSelectPaintColor does.
     */
    private void setupPaint(Context context) {
        selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setColor(selectTextColor);
        selectDivHeight = Util.dipToPixel(APP.getAppContext(), 2);
    }

    /**
     * Labels are string resource ids. A null or empty array does nothing. Tabs are added to the
     * existing children without removing any.
     */
    public void buildTab(int[] texts) {
        if (texts == null || texts.length == 0) {
            return;
        }
        tabCount = texts.length;
        tabTextViews = new TextView[tabCount];
        Context context = getContext();
        for (int i = 0; i < tabCount; i++) {
            tabTextViews[i] = new TextView(context);
            tabTextViews[i].setText(texts[i]);
            tabTextViews[i].setTextSize(tabTextSize);
            // The initial highlight follows selectIndex, 0 by default.
            if (selectIndex == i) {
                tabTextViews[i].setTextColor(selectTextColor);
                tabTextViews[i].setTextSize(selectTextSize);
            } else {
                tabTextViews[i].setTextColor(unSelectTextColor);
                tabTextViews[i].setTextSize(tabTextSize);
            }
            tabTextViews[i].setMaxEms(6);// 最多显示6个字
            tabTextViews[i].setSingleLine();
            tabTextViews[i].setEllipsize(TextUtils.TruncateAt.MIDDLE);
            tabTextViews[i].setGravity(Gravity.CENTER);
            tabTextViews[i].setBackgroundResource(R.drawable.bg_water_wave_rectangle);
            // This width is only a measuring hint; onLayout overrides the horizontal bounds with
            // an equal share of the row.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(tabTextViews[i], params);
        }
    }

    /**
     * Same as the resource-id version, but takes literal label strings.
     */
    public void buildTab(String[] texts) {
        if (texts == null || texts.length == 0) {
            return;
        }
        tabCount = texts.length;
        tabTextViews = new TextView[tabCount];
        Context context = getContext();
        for (int i = 0; i < tabCount; i++) {
            tabTextViews[i] = new TextView(context);
            tabTextViews[i].setText(texts[i]);
            tabTextViews[i].setTextSize(tabTextSize);
            if (selectIndex == i) {
                tabTextViews[i].setTextColor(selectTextColor);
                tabTextViews[i].setTextSize(selectTextSize);
            } else {
                tabTextViews[i].setTextColor(unSelectTextColor);
                tabTextViews[i].setTextSize(tabTextSize);
            }
            tabTextViews[i].setMaxEms(6);// 最多显示6个字
            tabTextViews[i].setSingleLine();
            tabTextViews[i].setEllipsize(TextUtils.TruncateAt.MIDDLE);
            tabTextViews[i].setGravity(Gravity.CENTER);
            tabTextViews[i].setBackgroundResource(R.drawable.bg_water_wave_rectangle);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addView(tabTextViews[i], params);
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Nothing to draw until tabs have been added.
        final int childCount = getChildCount();
        if (childCount == 0) {
            return;
        }
        // divPaint is normally created in setDivColor; this lazy creation covers a nonzero color
        // that has no paint yet.
        if (divColor != 0) {
            if (divPaint == null) {
                divPaint = new Paint();
                divPaint.setColor(divColor);
            }
            // The divider runs the full width along the bottom edge and is divLength pixels high.
            canvas.drawRect(0, getMeasuredHeight() - divLength, getWidth(), getMeasuredHeight(), divPaint);
        }
        // The left edge centres a selectDivWidth-wide bar under the tab: a tab at left 100 with
        // width 80 and a 40-pixel bar gives 100 - (40 - 80) / 2 = 120. slideIndex must be a valid
        // child index.
        int selectLeft = getChildAt(slideIndex).getLeft() - (selectDivWidth - getChildAt(slideIndex).getWidth()) / 2;
        // Between tabs, the edge moves linearly toward the next tab's centred position. With the
        // next tab at left 180 and width 80, that position is 200, and an offset of 0.5 puts the
        // bar at 160. The last tab has no neighbour, so its offset is ignored.
        if (slideIndex < getChildCount() - 1) {
            int nextLeft = getChildAt(slideIndex + 1).getLeft() - (selectDivWidth - getChildAt(slideIndex + 1).getWidth()) / 2;
            selectLeft = (int) (selectLeft + slideOffset * (nextLeft - selectLeft));
        }

        // The bar sits flush with the bottom, selectDivHeight pixels tall, and is drawn with
        // 3-pixel corner radii.
        indicatorRect.set(selectLeft, getMeasuredHeight() - selectDivHeight, selectLeft + selectDivWidth, getMeasuredHeight());

        canvas.drawRoundRect(indicatorRect, 3, 3, selectPaint);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        final int height = getMeasuredHeight();
        // Uses tabCount rather than the child count, so only built tabs are positioned.
        final int childCount = tabCount;
        if (childCount == 0) {
            return;
        }
        final int width = getMeasuredWidth();
        // Integer division: 320 pixels across 3 tabs gives 106 each and leaves the last 2 pixels
        // unused.
        final int tabWidth = width / childCount;
        int startL = 0;
        for (int i = 0; i < childCount; i++) {
            TextView childView = tabTextViews[i];
            // Each tab starts lower by half the spare height but always reaches the bottom edge.
            int tempT = (height - tabTextViews[i].getMeasuredHeight()) / 2;
            childView.layout(startL, tempT, startL + tabWidth, height);
            startL += tabWidth;
        }
    }

    /**
     * @param divColor 0表示不绘制
     */
    public void setDivColor(int divColor) {
        // Each nonzero color creates a new Paint. Passing 0 keeps the previous paint but stops the
        // divider from being drawn.
        this.divColor = divColor;
        if (divColor != 0) {
            divPaint = new Paint();
            divPaint.setColor(divColor);
        }
    }

    public void setDivLenght(int divLenght) {
        this.divLength = divLenght;
    }

    /**
     * In pixels; read on the next draw.
     */
    public void setSelectDivWith(int selectDivWith) {
        this.selectDivWidth = selectDivWith;
    }

    public void setSelectPaintColor(int color) {
        selectPaint.setColor(color);
    }

    /**
     * Used only when tabs are next restyled, in buildTab or setIndexSelected; tabs already drawn
     * keep their color until then.
     */
    public void setSelectedTabColor(int selectedTabColor) {
        this.selectTextColor = selectedTabColor;
    }

    /**
     * Like the other style setters, this affects only tabs built or restyled afterwards.
     */
    public void setTabTextSize(int tabTextSize) {
        this.tabTextSize = tabTextSize;
    }

    /**
     * Returns the unselected size truncated to an int.
     */
    public int getUnSelectTextSize() {
        return (int) tabTextSize;
    }

    @VersionCode(13030053)
    public void setSelectTextSize(int selectTextSize) {
        this.selectTextSize = selectTextSize;
    }

    public void setUnSelectedTabColor(int unSelectedTabColor) {
        this.unSelectTextColor = unSelectedTabColor;
    }

    public TextView[] getTabTextViews() {
        return tabTextViews;
    }

    public float getSelectTextSize() {
        return selectTextSize;
    }

    public int getSelectTextColor() {
        return selectTextColor;
    }

    public int getUnSelectTextColor() {
        return unSelectTextColor;
    }

    @VersionCode(13030053)
    public int getSelectTabIndex() {
        return selectIndex;
    }

    /**
     * 设置当前选中项
     */
    public void setIndexSelected(int index) {
        // The same index returns early. The index is not range-checked, and the tabs must already
        // be built.
        if (selectIndex == index) {
            return;
        }
        // The old tab returns to the unselected style before the new one takes the selected style;
        // updateSelectDive moves the indicator separately.
        tabTextViews[selectIndex].setTextColor(unSelectTextColor);
        tabTextViews[selectIndex].setTextSize(tabTextSize);
        selectIndex = index;
        tabTextViews[selectIndex].setTextColor(selectTextColor);
        tabTextViews[selectIndex].setTextSize(selectTextSize);
    }

    /**
     * Wires only tabs that already exist, so call this after buildTab. Called before it, the
     * listener is stored but no tab reports clicks to it.
     */
    public void setOnTabClickedListener(OnHeadTabClickedListener listener) {
        tabClickListener = listener;
        if (tabTextViews != null) {
            for (int i = 0; i < tabCount; i++) {
                // The tab index is kept as a view tag so the shared click code can report which
                // tab was clicked.
                tabTextViews[i].setTag(R.id.tag_key, i);
                tabTextViews[i].setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (Integer) v.getTag(R.id.tag_key);
                        if (tabClickListener != null) {
                            tabClickListener.onTabClicked(index, v);
                        }
                    }
                });
            }
        }
    }

    /**
     * index is the tab the indicator starts from, and offset is its fraction of the way to the
     * next tab, normally 0 to 1. The redraw is scheduled for the next animation frame.
     */
    public void updateSelectDive(int index, float offset) {
        slideIndex = index;
        slideOffset = offset;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Receives the clicked tab's index and its TextView.
     */
    public interface OnHeadTabClickedListener {
        void onTabClicked(int index, View v);
    }

}
