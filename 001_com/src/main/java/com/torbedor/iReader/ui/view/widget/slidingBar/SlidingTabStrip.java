/*
 * Shows a horizontally scrolling row of tab titles above a ViewPager and draws a rounded indicator
 * bar that slides under the selected title as pages move. setViewPager builds one RelativeLayout
 * per adapter page inside a horizontal LinearLayout, then installs PageChangeHandler as the
 * pager's listener. Pager scroll events update currentPosition and indicatorOffset, scroll the
 * strip and trigger onDraw, which reads both fields to place the indicator. Tab clicks go back to
 * the pager through TabClickHandler. Badge and point settings (showPoints, pointTabs) must be in
 * place before setViewPager, because they are read only while the tabs are built.
 */
package com.torbedor.iReader.ui.view.widget.slidingBar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.Interpolators;

/**
 * 左右滑动带指示的导航控件
 */
public class SlidingTabStrip extends HorizontalScrollView implements OnThemeChangedListener {

    private static final int DEFAULT_SCROLL_OFFSET = 24;
    private static final int DEFAULT_TAB_PADDING = 15;
    private static final int DEFAULT_BOTTOM_PADDING_DP = 9;
    private static final byte DIVIDER_ALPHA = 38;
    private static final int DEFAULT_BORDER_HEIGHT_DP = 2;
    private static final int DEFAULT_INDICATOR_HEIGHT_DP = 8;
    private static final int DEFAULT_TAB_TEXT_SIZE = 14;

    private static final int DEFAULT_LINE_WIDTH_DP = 1;
    private static final float DEFAULT_DIVIDER_FACTOR = 0.5f;

    private static final String TAG = SlidingTabStrip.class.getSimpleName();

    /**
     * 判断是否使用平均宽度  设置后将对参数中设置的固定宽度无效，默认关闭
     */
    private boolean equalWidth;

    /**
     * 是否显示小红点提示
     */
    private boolean showPoints;

    /**
     * Pages whose tab gets a numeric badge view instead of a plain dot; read by populateTabs and
     * updatePoint with the page index autoboxed.
     */
    private List<Integer> pointTabs = new ArrayList<Integer>();

    /**
     * tab默认背景框样式
     */
    private int tabBackground;

    /**
     * HorizontalScrollView 最左边一个View要移动的offset大小，白边
     */
    private int scrollOffset;

    /**
     * 当前tab的左右padding属性值
     */
    private int tabPaddingLeftRight;
    /**
     * Kept only for its getter and setter; nothing in this class draws with it.
     */
    private float dividerFactor;

    private int bottomPadding;
    private Interpolators tabIndicationInterpolator;
    private float indicatorRadius;

    /**
     * 底部边线的高度
     */
    private int bottomBorderHeight;
    /**
     * 指示线的高度
     */
    private int indicatorHeight;

    /**
     * tab的文字大小
     */
    private int tabTextSize;
    private int dividerColor;
    private int bottomBorderColor;
    /**
     * 指示线的颜色
     */
    private int indicatorColor;
    private int selectedColor;
    private int unselectedColor;
    private int fallbackTextColor;
    private int interpolatorType;

    /**
     * One LayoutParams instance is shared by every tab: wrap-content width normally, or zero width
     * with weight 1 when equalWidth splits the row evenly.
     */
    private LinearLayout.LayoutParams tabParams;
    private LinearLayout.LayoutParams weightTabParams;
    private final Paint bottomBorderPaint;
    private final Paint dividerPaint;
    private final Paint indicatorPaint;
    /**
     * Reused on every onDraw call so drawing does not allocate a rectangle per frame.
     */
    private RectF indicatorRect = new RectF();

    /**
     * Page the indicator starts from; set by onPageScrolled and onAttachedToWindow, not by
     * onPageSelected.
     */
    private int currentPosition;
    /**
     * Fraction from 0 to 1 of the way from currentPosition toward the next tab, as reported by the
     * pager.
     */
    private float indicatorOffset;
    private int tabCount;
    private LinearLayout tabContainer;
    private ViewPager viewPager;
    private OnTabClickListener delegateTabClickListener;
    public ViewPager.OnPageChangeListener delegatePageListener;
    private PaintFlagsDrawFilter drawFilter;
    private int indicatorWidth;

    /**
     * 小红点的尺寸、边距及资源
     */
    private int pointSize;
    private int pointLeftMargin;
    private int pointTopMargin;
    private int redPointLeftMargin;
    private int redPointTopMargin;
    private Drawable pointDrawable;

    public SlidingTabStrip(Context context) {
        this(context, null);
    }

    /**
     * 设置是否平均分配宽度
     */
    public void setEqualWidth(boolean equalWidth) {
        this.equalWidth = equalWidth;
    }

    public int getBottomBorderColor() {
        return bottomBorderColor;
    }

    public int getBottomBorderHeight() {
        return bottomBorderHeight;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public float getDividerFactor() {
        return dividerFactor;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public int getIndicatorHeight() {
        return indicatorHeight;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public int getTabBackground() {
        return tabBackground;
    }

    public Interpolators getTabIndicationInterpolator() {
        return tabIndicationInterpolator;
    }

    public int getTabPaddingLeftRight() {
        return tabPaddingLeftRight;
    }

    public int getTabTextSize() {
        return tabTextSize;
    }

    public void setPointTabs(Integer... tabs) {
        pointTabs = Arrays.asList(tabs);
    }

    public void setTabPoint(int tabPosition, int num) {
        updatePoint(true, tabPosition, num);
    }

    public void setTabPointVisible(int tabPosition, boolean visible) {
        updatePoint(false, tabPosition, visible ? 1 : 0);
    }

    /**
     * Resyncs to the pager's current page when the strip is attached, so a pager that moved while
     * the strip was detached is shown correctly.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            currentPosition = viewPager.getCurrentItem();
            scrollToTab(currentPosition, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Anti-aliases and filters everything drawn on this canvas, which smooths the rounded
        // indicator.
        canvas.setDrawFilter(drawFilter);
        canvas.setDrawFilter(drawFilter);
        // Before setViewPager has built tabs the container has no children, so getChildAt would
        // return null below.
        if (isInEditMode() || tabCount == 0) {
            return;
        }
        final int height = getMeasuredHeight();

        // draw indicator line
        View currentTab = tabContainer.getChildAt(currentPosition);
        int indicatorLeft = currentTab.getLeft();
        // Centres the fixed-width indicator under the tab, e.g. a tab at left 0 with width 100 and
        // indicatorWidth 20 gives indicatorLeft 40.
        indicatorLeft += (currentTab.getWidth() - indicatorWidth)/2;
        // 滑动过程中在当前tab与下一个tab之间插值
        if (currentPosition < tabCount - 1) {
            View nextTab = tabContainer.getChildAt(currentPosition + 1);
            int nextTabLeft = nextTab.getLeft();
            nextTabLeft += (nextTab.getWidth() - indicatorWidth)/2;
            // Linear interpolation between the two centred positions: with the next tab at left
            // 100 and width 120 its target is 150, so offset 0.5 gives 40 + 0.5 * 110 = 95.
            indicatorLeft = (int) (indicatorLeft + indicatorOffset * (nextTabLeft - indicatorLeft));
        }
        // 画矩形
        indicatorRect.set(indicatorLeft, height - indicatorHeight, indicatorLeft + indicatorWidth, height);
        canvas.drawRoundRect(indicatorRect, indicatorRadius, indicatorRadius, indicatorPaint);
    }

    @Override
    public void onThemeChanged(boolean isOpenNight) {
        selectedColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color);
        indicatorPaint.setColor(ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color));
        bottomBorderPaint.setColor(ThemeManager.getInstance().getColor(R.color.sliding_tab_bar_bottomborder));
        unselectedColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_title_text_color);
        if (viewPager != null) {
            updateTextColors(viewPager.getCurrentItem());
        }
        invalidate();
    }

    public void setBottomBorderColor(int bottomBorderColor) {
        this.bottomBorderColor = bottomBorderColor;
    }

    public void setBottomBorderHeight(int bottomBorderHeight) {
        this.bottomBorderHeight = bottomBorderHeight;
    }

    public void setDelegatePageListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setDelegateTabClickListener(OnTabClickListener listener) {
        delegateTabClickListener = listener;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public void setDividerFactor(float factor) {
        this.dividerFactor = factor;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    public void setIndicatorHeight(int indicatorHeight) {
        this.indicatorHeight = indicatorHeight;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setTabBackground(int tabBackgroundResId) {
        this.tabBackground = tabBackgroundResId;
    }

    public void setTabIndicationInterpolator(Interpolators interpolator) {
        tabIndicationInterpolator = interpolator;
    }

    public void setTabPaddingLeftRight(int tabPadding) {
        this.tabPaddingLeftRight = tabPadding;
    }

    public void setTabTextSize(int size) {
        this.tabTextSize = size;
    }

    /**
     * A null pager is ignored. Otherwise any old tabs are removed before new ones are built, so
     * calling this again rebuilds the strip instead of adding duplicates. setOnPageChangeListener
     * replaces the pager's single listener, so other code should register through
     * setDelegatePageListener to keep receiving page events.
     */
    public void setViewPager(ViewPager viewPager) {
        if (viewPager != null) {
            this.viewPager = viewPager;
            tabContainer.removeAllViews();
            viewPager.setOnPageChangeListener(new PageChangeHandler());
            populateTabs();
            updateTextColors(this.viewPager.getCurrentItem());
        }
    }

    /**
     * Reads the layout attributes by raw index, falling back to dp defaults scaled by screen
     * density, then creates the paints and the single horizontal container that holds all tabs.
     */
    public SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // Lets the tab container stretch to the full width when the tabs are narrower than the
        // view, which the weighted equal-width layout needs.
        setFillViewport(true);
        // HorizontalScrollView is a ViewGroup and skips onDraw by default, so without this line
        // the indicator would never be drawn.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;
        indicatorWidth = APP.getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_line_width);
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.I1);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        equalWidth = styledAttributes.getBoolean(21, false);
        showPoints = styledAttributes.getBoolean(29, false);
        tabBackground = styledAttributes.getResourceId(22, R.drawable.background_tab);
        scrollOffset = styledAttributes.getDimensionPixelOffset(19, (int) (DEFAULT_SCROLL_OFFSET * density));
        tabPaddingLeftRight = styledAttributes.getDimensionPixelOffset(23, (int) (DEFAULT_TAB_PADDING * density));
        dividerFactor = styledAttributes.getFloat(4, DEFAULT_DIVIDER_FACTOR);
        bottomBorderHeight = styledAttributes.getDimensionPixelOffset(1, (int) (DEFAULT_BORDER_HEIGHT_DP * density));
        indicatorHeight = styledAttributes.getDimensionPixelOffset(6, (int) (DEFAULT_INDICATOR_HEIGHT_DP * density));
        // The attribute arrives in pixels, but createTabView applies the size in sp, so it is
        // divided by scaledDensity, e.g. 42 px at scaled density 3 gives 14.
        tabTextSize = styledAttributes.hasValue(28)
                ? Math.round(styledAttributes.getDimension(28, 0) / getResources().getDisplayMetrics().scaledDensity)
                : DEFAULT_TAB_TEXT_SIZE;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        // The divider and border colours default to the theme's foreground colour with its alpha
        // replaced by DIVIDER_ALPHA.
        final int themeForegroundColor = SlidingTabStrip.withAlpha(outValue.data, DIVIDER_ALPHA);
        dividerColor = styledAttributes.getColor(3, themeForegroundColor);
        bottomBorderColor = styledAttributes.getColor(0, themeForegroundColor);
        indicatorColor = styledAttributes.getColor(5,
                getResources().getColor(R.color.color_common_text_accent));
        selectedColor = styledAttributes.getColor(20, indicatorColor);
        unselectedColor = styledAttributes.getColor(2,
                getResources().getColor(android.R.color.black));
        fallbackTextColor = unselectedColor;
        interpolatorType = styledAttributes.getInt(7, interpolatorType);
        styledAttributes.recycle();

        tabParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        weightTabParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        tabIndicationInterpolator = Interpolators.forId(interpolatorType);
        bottomPadding = Util.dipToPixel(getContext(), DEFAULT_BOTTOM_PADDING_DP);

        // 设定圆角矩形的圆角半径
        indicatorRadius = getResources().getDimension(DeviceInfor.DisplayWidth() > 480 ? R.dimen.sliding_tab_strip_rect_radius : R.dimen.px_1);

        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStrokeWidth((DEFAULT_LINE_WIDTH_DP * density));

        indicatorPaint = new Paint();
        indicatorPaint.setColor(indicatorColor);

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(tabContainer);

        pointTopMargin = APP.getResources().getDimensionPixelSize(R.dimen.dp_negative_10);
        pointLeftMargin = APP.getResources().getDimensionPixelSize(R.dimen.dp_negative_4);
        pointSize = APP.getResources().getDimensionPixelSize(R.dimen.dp_8);
        redPointLeftMargin = APP.getResources().getDimensionPixelSize(R.dimen.dp_3);
        redPointTopMargin = APP.getResources().getDimensionPixelSize(R.dimen.dp_2);
        pointDrawable = APP.getResources().getDrawable(R.drawable.slidingtab_shape_red_point);

        // Starts with no badge pages; setPointTabs has to be called before setViewPager for any
        // tab to get a numeric badge.
        pointTabs.clear();
    }

    /**
     * Requires the pager to have an adapter. Each page's title goes into child 0 of its tab, and
     * every tab gets its own click handler, which finds the tab's index by identity.
     */
    private void populateTabs() {
        final PagerAdapter adapter = viewPager.getAdapter();
        tabCount = adapter.getCount();
        for (int i = 0; i < tabCount; i++) {
            ViewGroup tabContainer = createTabView(getContext(), pointTabs.contains(i));
            if (tabContainer != null && TextView.class.isInstance(tabContainer.getChildAt(0))) {
                ((TextView) tabContainer.getChildAt(0)).setText(adapter.getPageTitle(i));
            }

            tabContainer.setOnClickListener(new TabClickHandler());
            this.tabContainer.addView(tabContainer);
        }
    }

    /**
     * 对指定的tab的选择正在显示的状态滑动到对应的位置
     * @param position 目标tab的位置
     * @param offset 目标tab位置偏移量
     */
    private void scrollToTab(final int position, final int offset) {
        if (tabCount != 0) {
            if (position < 0 || position >= tabCount) {
                return;
            }

            final View tabView = tabContainer.getChildAt(position);
            if (tabView != null) {
                // Puts the tab's left edge at the strip's left, pushed in by the offset, minus
                // scrollOffset as a margin; e.g. a tab at 300 with offset 0 and scrollOffset 72
                // scrolls to 228.
                int newScrollX = tabView.getLeft() + offset;
                // Only the first tab at rest skips the margin, so it stays flush at scroll
                // position 0; HorizontalScrollView clamps any position that goes past either end.
                if (position > 0 || offset > 0) {
                    newScrollX -= scrollOffset;
                }
                scrollTo(newScrollX, 0);
            }
        }
    }

    /**
     * Keeps the colour's RGB channels and replaces only its alpha.
     */
    private static int withAlpha(final int color, final byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Builds one tab whose child 0 is always the centred title. When showPoints is on, child 1 is
     * a badge view for pages in pointTabs and a hidden dot for the others, and updatePoint relies
     * on that order. Horizontal and bottom padding is applied only when points are on and the tab
     * has no badge.
     */
    public ViewGroup createTabView(Context context, boolean isPointTab) {
        RelativeLayout viewGroup = new RelativeLayout(context);

        if (showPoints && !isPointTab) {
            viewGroup.setPadding(tabPaddingLeftRight, 0, tabPaddingLeftRight, bottomPadding);
        }
        viewGroup.setBackgroundResource(tabBackground);
        viewGroup.setLayoutParams(equalWidth ? weightTabParams : tabParams);
        TextView textView = new TextView(context);
        // The fixed id lets the point views be placed with RIGHT_OF and ALIGN_TOP rules; it is
        // unique only within each tab's own RelativeLayout.
        textView.setId(R.id.sliding_tab_strip_textview);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, tabTextSize);
        textView.setSingleLine();
        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        viewGroup.addView(textView, textLayoutParams);

        if (showPoints) {
            if (isPointTab) {
                UIPointFrameLayout pointText = new UIPointFrameLayout(context);
                RelativeLayout.LayoutParams pointParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                pointParams.addRule(RelativeLayout.RIGHT_OF, textView.getId());
                pointParams.addRule(RelativeLayout.ALIGN_TOP, textView.getId());
                pointParams.topMargin = pointTopMargin;
                pointParams.leftMargin = pointLeftMargin;
                pointText.setPoint(0);
                viewGroup.addView(pointText, pointParams);
            } else {
                View redPoint = new View(context);
                redPoint.setBackgroundDrawable(pointDrawable);
                RelativeLayout.LayoutParams redPointParams = new RelativeLayout.LayoutParams(pointSize, pointSize);
                redPointParams.addRule(RelativeLayout.RIGHT_OF, textView.getId());
                redPointParams.addRule(RelativeLayout.ALIGN_TOP, textView.getId());
                redPointParams.leftMargin = redPointLeftMargin;
                redPointParams.topMargin = redPointTopMargin;
                // INVISIBLE rather than GONE keeps the dot's space reserved, so showing it later
                // does not move the title.
                redPoint.setVisibility(View.INVISIBLE);
                viewGroup.addView(redPoint, redPointParams);
            }
        }

        return viewGroup;
    }

    /**
     * With isPointTab true it sets a number on the badge view, but only for pages in pointTabs.
     * With false it shows the child-1 view for num above 0 and hides it otherwise, whichever kind
     * of view that child is. Calls made before the tabs exist, or for out-of-range positions, are
     * ignored.
     */
    private void updatePoint(boolean isPointTab, int tabPosition, int num) {
        if (showPoints == false) {
            return;
        }

        if (tabPosition < 0 || tabPosition >= tabCount) {
            return;
        }

        ViewGroup viewGroup = (ViewGroup) tabContainer.getChildAt(tabPosition);
        // Child 1 exists only because showPoints was already checked above and createTabView adds
        // a point view whenever it is on.
        View pointView = viewGroup.getChildAt(1);

        if (isPointTab && pointTabs.contains(tabPosition) && UIPointFrameLayout.class.isInstance(pointView)) {
            ((UIPointFrameLayout) pointView).setPoint(num);
        } else if (isPointTab == false) {
            pointView.setVisibility(num > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Colours only the title at position as selected and all other titles as unselected; tabs
     * whose first child is not a TextView are skipped.
     */
    private void updateTextColors(final int position) {
        for (int i = 0; i < tabCount; i++) {
            final View tabView = tabContainer.getChildAt(i);
            if (ViewGroup.class.isInstance(tabView) && TextView.class.isInstance(((ViewGroup) tabView).getChildAt(0))) {
                ((TextView) ((ViewGroup) tabView).getChildAt(0)).setTextColor(i == position ? selectedColor : unselectedColor);
            }
        }
    }

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    /**
     * Keeps the strip in step with the pager, then forwards each event to delegatePageListener
     * when one is set.
     */
    public class PageChangeHandler implements ViewPager.OnPageChangeListener {
        /**
         * Starts at 0, which is ViewPager.SCROLL_STATE_IDLE, so a selection before any scroll
         * counts as idle.
         */
        private int scrollState;

        @Override
        public void onPageScrollStateChanged(final int state) {
            scrollState = state;

            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
            // Events for pages without a tab, such as before population, are dropped and not
            // forwarded to the delegate.
            final int childrenNum = tabContainer.getChildCount();
            if (childrenNum != 0 && position >= 0 && position < childrenNum) {
                currentPosition = position;
                indicatorOffset = positionOffset;

                final View tabView = tabContainer.getChildAt(position);
                // Scrolls in proportion to the swipe, e.g. position 1, positionOffset 0.25 and a
                // 200-pixel tab give an extra 50 pixels.
                final int newScrollX = tabView != null ? (int) (positionOffset * tabView.getWidth()) : 0;
                scrollToTab(position, newScrollX);
                invalidate();

                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }

        @Override
        public void onPageSelected(final int position) {
            updateTextColors(position);

            // While dragging or settling, onPageScrolled already moves the strip, so the jump to
            // the tab is made only when the pager is idle.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                scrollToTab(position, 0);
                invalidate();
            }

            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

    }

    /**
     * Matches the clicked view against the container's children by reference, selects that page in
     * the pager and then notifies delegateTabClickListener with the same index.
     */
    public class TabClickHandler implements View.OnClickListener {
        @Override
        public void onClick(final View view) {

            for (int iIndex = 0; iIndex < tabContainer.getChildCount(); iIndex++) {
                if (view == tabContainer.getChildAt(iIndex)) {
                    viewPager.setCurrentItem(iIndex);

                    if (delegateTabClickListener != null) {
                        delegateTabClickListener.onTabClick(iIndex);
                    }
                    break;
                }
            }
        }
    }
}
