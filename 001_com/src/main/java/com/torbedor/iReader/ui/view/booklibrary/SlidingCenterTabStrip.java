/*
 * Draws a horizontally scrollable row of ViewPager page titles, with a rounded indicator under the
 * selected title that slides toward the next title as the pager scrolls. setViewPager installs a
 * DelegatingPageListener, reads the current item and builds TabItems whose lefts are laid end to
 * end from the adapter titles. Pager callbacks then update the selection and scroll position
 * before forwarding to an optional delegate. Every tab keeps a view-relative left that is shifted
 * in place by the shared tabScrollDelta, which touch drags and OverScroller flings also feed.
 * refreshLayout applies the delta, recomputes the indicator and redraws.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.Interpolators;

/**
 * Tabs are drawn directly on this single view rather than as child views, so all hit-testing,
 * scrolling and measuring work on TabItem coordinates.
 */
public class SlidingCenterTabStrip extends View
        implements OnThemeChangedListener {
    private static final int DEFAULT_SCROLL_OFFSET_DP = 24;
    private static final int DEFAULT_TAB_PADDING_DP = 16;
    private static final int DEFAULT_DIVIDER_PADDING_DP = 12;
    /**
     * Alpha out of 255, applied to the theme foreground colour to form the default divider and
     * bottom border colour.
     */
    private static final byte DIVIDER_ALPHA = 38;
    private static final int DEFAULT_BOTTOM_BORDER_HEIGHT_DP = 2;
    private static final int DEFAULT_INDICATOR_HEIGHT_DP = 8;
    private static final int DEFAULT_TEXT_SIZE_SP = 14;
    private static final int DEFAULT_STROKE_WIDTH_DP = 1;
    private static final float DEFAULT_DIVIDER_FACTOR = 0.5f;
    private static final String TAG = SlidingCenterTabStrip.class.getSimpleName();

    /**
     * Called with the index of a tapped tab, but only for a tap that did not become a drag and
     * that lands on a tab other than the selected one.
     */
    public interface OnTabClickListener {
        void onTabClick(int currentItem);
    }

    private boolean centerTabs;
    private int tabBackground;
    private int scrollOffset;
    private int tabPaddingLeftRight;
    private float dividerFactor;
    private int bottomBorderHeight;
    private int indicatorHeight;
    /**
     * Held in sp, not pixels: the constructor converts the attribute back from pixels, and sp2px
     * turns it into a paint size again.
     */
    private int tabTextSize;
    private int dividerColor;
    private int bottomBorderColor;
    private int indicatorColor;
    private int selectedColor;
    private int tabTextColor;
    private int interpolatorType;

    /**
     * Corner radius for the indicator's rounded rectangle, chosen in the constructor from the
     * display width.
     */
    private float indicatorRadius;

    private final Paint bottomBorderPaint;
    private final Paint dividerPaint;
    private final Paint indicatorPaint;
    private final Paint textPaint;
    private Paint.FontMetricsInt fontMetrics;
    /**
     * Shared y baseline for every title, recomputed in onLayout from the view height and the
     * current font metrics.
     */
    private int textBaseline;
    /**
     * Cached on the outer class so all tabs share it; zero means it has not been measured yet, and
     * TabItem.getHeight fills it on first use.
     */
    private int textHeight = 0;


    private final Paint dotPaint;
    /**
     * Used as the radius of the notification dot and to place it; computed once at class load from
     * the application context.
     */
    private static final int DOT_SIZE = Util.dipToPixel(APP.getAppContext(), 3);

    private ViewPager viewPager;
    /**
     * Receives every pager callback after the strip has handled it.
     */
    public ViewPager.OnPageChangeListener delegatePageListener;
    private OnTabClickListener tabClickListener;

    /**
     * Follows the pager: it is set from the current item in setViewPager, then from each
     * onPageScrolled position and each onPageSelected.
     */
    private int selectedIndex = 0;
    private TabItem selectedTab;
    /**
     * Every tab, with lefts in this view's coordinates; scrolling rewrites these lefts rather than
     * using the view's own scroll offset.
     */
    private ArrayList<TabItem> tabs;
    /**
     * The tabs that overlap [0, measured width], rebuilt on each layout pass; onDraw iterates only
     * this list.
     */
    private ArrayList<TabItem> visibleTabs;
    private int tabCount;

    private RectF indicatorRect = new RectF();

    private Point touchDownPoint = new Point();
    private int lastTouchX;
    private int lastTouchY;
    /**
     * Pixels to shift every tab on the next layout. Positive moves tabs right and negative moves
     * them left; it is clamped before use.
     */
    private int tabScrollDelta;
    /**
     * Scroller x from the previous frame, so computeScroll can turn the scroller's absolute
     * position into a per-frame step.
     */
    private int lastScrollX;
    /**
     * The scroller always runs toward positive x, so this flag records which sign its per-frame
     * steps get when applied to the tabs.
     */
    private boolean isFlingForward;
    private boolean isDragging;
    private boolean isDirectionDetermined;
    private boolean isHorizontalDrag;

    private OverScroller scroller;
    private VelocityTracker velocityTracker;

    private int touchSlop;
    private int maxFlingVelocity;
    private int minFlingVelocity;

    private Interpolators tabIndicationInterpolator;
    /**
     * Fraction from 0 to 1 between the selected page and the next one, as reported by
     * onPageScrolled; it drives the indicator interpolation.
     */
    private float pageOffset;

    public SlidingCenterTabStrip(Context context) {
        this(context, null);
    }

    public SlidingCenterTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        final float density = getResources().getDisplayMetrics().density;

        // Attributes are read by index from the styleable array, and each default below applies
        // when an attribute is absent.
        TypedArray a =
                context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.I1);
        centerTabs = a.getBoolean(21,
                false);
        tabBackground = a.getResourceId(22,
                R.drawable.background_tab);
        scrollOffset = a.getDimensionPixelOffset(
                19,
                (int) (DEFAULT_SCROLL_OFFSET_DP * density));
        tabPaddingLeftRight = a.getDimensionPixelOffset(23,
                (int) (DEFAULT_TAB_PADDING_DP * density));

        dividerFactor = a.getFloat(4,
                DEFAULT_DIVIDER_FACTOR);

        bottomBorderHeight =
                a.getDimensionPixelOffset(1,
                        (int) (DEFAULT_BOTTOM_BORDER_HEIGHT_DP * density));

        indicatorHeight = a.getDimensionPixelOffset(
                6,
                (int) (DEFAULT_INDICATOR_HEIGHT_DP * density));

        // Pixels divided by scaledDensity gives sp. For example, the 14sp default at scaledDensity
        // 3 is 42px and comes back as 14.
        tabTextSize = Math.round(a.getDimension(28,
                Util.sp2px(APP.getAppContext(), DEFAULT_TEXT_SIZE_SP))
                / getResources().getDisplayMetrics().scaledDensity);

        TypedValue typedValue = new TypedValue();
        context.getTheme()
               .resolveAttribute(android.R.attr.colorForeground, typedValue, true);
        final int themeForegroundColor = withAlpha(typedValue.data, DIVIDER_ALPHA);

        dividerColor = a.getColor(3, themeForegroundColor);

        bottomBorderColor = a.getColor(0,
                themeForegroundColor);

        // indicatorColor is read first, inside the argument, from its resource default, and
        // selectedColor then falls back to it.
        selectedColor =
                a.getColor(20, indicatorColor = a.getColor(
                        5,
                        getResources().getColor(R.color.sliding_tab_rip_indicator_color)));

        tabTextColor = a.getColor(2,
                getResources().getColor(android.R.color.black));

        // The default is the field's current value, which is still zero at this point.
        interpolatorType =
                a.getInt(7,
                        interpolatorType);
        a.recycle();
        // The interpolator is fixed here unless setTabIndicationInterpolator replaces it later.
        tabIndicationInterpolator = Interpolators.forId(interpolatorType);

        indicatorRadius = getResources().getDimension(
                (DeviceInfor.DisplayWidth() > 480) ? R.dimen
                        .sliding_tab_strip_rect_radius : R.dimen.px_1);

        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        dividerPaint = new Paint();
        dividerPaint.setAntiAlias(true);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH_DP * density);

        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setColor(indicatorColor);
        indicatorPaint.setTextAlign(Paint.Align.CENTER);

        textPaint = new TextPaint();
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(), tabTextSize));
        textPaint.setColor(tabTextColor);
        textPaint.setAntiAlias(true);
        // Captured after the size is set, because the baseline in onLayout depends on it;
        // setTabTextSize refreshes it.
        fontMetrics = textPaint.getFontMetricsInt();
        textPaint.setTextAlign(Paint.Align.CENTER);


        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(getResources().getColor(R.color.theme_red_font_color));

        // Scroller, tracker and the system slop and fling thresholds serve onTouchEvent, fling and
        // computeScroll.
        scroller = new OverScroller(context);
        velocityTracker = VelocityTracker.obtain();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        maxFlingVelocity =
                ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        minFlingVelocity =
                ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    /**
     * With no tabs, or when all tabs already fit between 0 and the measured width, it returns
     * false. Otherwise a positive delta (move right) needs the first tab to start left of 0, and a
     * negative delta needs the last tab to end past the right edge. A zero delta with overflowing
     * tabs returns true.
     */
    private boolean canScroll(float delta) {
        if (tabCount == 0) {
            return false;
        }
        if (tabs.get(0).getLeft() >= 0 && tabs.get(tabCount - 1).getRight() <= getMeasuredWidth()) {
            return false;
        }
        if (delta > 0) {
            if (tabs.get(0).getLeft() >= 0) {
                return false;
            }
        } else if (delta < 0) {
            if (tabs.get(tabCount - 1).getRight() <= getMeasuredWidth()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The scroller starts at 0 with a positive speed capped at maxFlingVelocity, and
     * isFlingForward records the direction. For example, velocityX -3000 with a cap of 8000 flings
     * at 3000 with forward false, so computeScroll produces negative steps that move the tabs
     * left. The bound is the last tab's right edge for a leftward fling, and the first tab's
     * hidden width for a rightward one.
     */
    private void fling(int velocityX) {
        tabScrollDelta = 0;
        lastScrollX = 0;
        if (velocityX < 0) {
            isFlingForward = false;
            int maxX = tabs.get(tabCount - 1).getRight() - scroller.getCurrX();
            scroller.fling(0, 0, velocityX < -maxFlingVelocity ? maxFlingVelocity : -velocityX, 0,
                    0, maxX, 0, 0);
        } else {
            isFlingForward = true;
            int maxX = tabs.get(0).getLeft();
            scroller.fling(0, 0, velocityX > maxFlingVelocity ? maxFlingVelocity : velocityX, 0, 0,
                    -maxX, 0, 0);
        }
        // The delta is zero here, so no tab moves; the invalidate starts a draw, and the draw
        // calls computeScroll to step the fling.
        refreshLayout();
    }

    /**
     * Each tab's width is its measured title plus the horizontal padding, and its left is the
     * previous tab's left plus width, so tabs touch edge to edge from x 0. Null or empty titles
     * become empty strings. selectedIndex must already be within range, because it picks
     * selectedTab. A null adapter leaves any earlier tabs untouched.
     */
    private void buildTabs() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        tabCount = adapter.getCount();
        tabs = new ArrayList<>();
        visibleTabs = new ArrayList<>();
        if (tabCount > 0) {
            for (int i = 0; i < tabCount; i++) {
                CharSequence pageTitle = adapter.getPageTitle(i);
                String title = !TextUtils.isEmpty(pageTitle) ? pageTitle.toString() : "";
                tabs.add(new TabItem(title, tabPaddingLeftRight, 0, tabPaddingLeftRight, 0));
                if (i == 0) {
                    tabs.get(i).setLeft(0);
                } else {
                    tabs.get(i)
                        .setLeft(tabs.get(i - 1).getLeft() + tabs.get(i - 1).getWidth());
                }
            }
            selectedTab = tabs.get(selectedIndex);
        } else {
            tabs.clear();
            visibleTabs.clear();
            invalidate();
        }
    }

    /**
     * The order matters: tab positions must be shifted before the indicator is computed from them,
     * and only then is a redraw requested.
     */
    private void refreshLayout() {
        layoutVisibleTabs();
        updateIndicatorRect();
        invalidate();
    }

    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Both edges are inclusive, so an x on a boundary shared by two tabs returns the lower index;
     * -1 means the x hits no tab.
     */
    private int getTabIndexAt(float x) {
        for (int i = 0; i < tabCount; i++) {
            if (x >= tabs.get(i).getLeft() && x <= tabs.get(i).getRight()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * By default the indicator spans the middle third of the selected tab: a tab at left 100 with
     * width 90 gives 130 to 160. While the pager is between pages, the left edge moves by
     * accelerate(pageOffset) and the right edge by decelerate(pageOffset) toward the next tab's
     * middle third. The two edges therefore travel at different rates and the bar stretches, then
     * shrinks.
     */
    private void updateIndicatorRect() {
        tabScrollDelta = clampScroll(tabScrollDelta);

        float height = indicatorHeight;

        // 下划线宽度
        int left = selectedTab.getLeft() + selectedTab.getWidth() / 3;
        int right = selectedTab.getRight() - selectedTab.getWidth() / 3;

        if (pageOffset > 0 && selectedIndex < tabCount - 1) {
            TabItem nextTab = tabs.get(selectedIndex + 1);
            final float leftOffset = tabIndicationInterpolator.accelerate(pageOffset);
            final float rightOffset = tabIndicationInterpolator.decelerate(pageOffset);

            left += (leftOffset * ((nextTab.getLeft() + nextTab.getWidth() / 3) - left));
            right += (rightOffset * ((nextTab.getRight() - nextTab.getWidth() / 3) - right));
        }


        // The indicator's top is aligned with the top of the bottom border and extends
        // indicatorHeight downward.
        final float top = getMeasuredHeight() - bottomBorderHeight;
        final float bottom = top + height;

        indicatorRect.set(left, top, right, bottom);
    }

    /**
     * The clamped delta is added to every tab's stored left, so the shift persists. Tabs with a
     * right edge above 0 and a left edge at or before the width are collected for drawing.
     */
    private void layoutVisibleTabs() {
        tabScrollDelta = clampScroll(tabScrollDelta);

        visibleTabs.clear();
        for (int i = 0; i < tabCount; i++) {
            TabItem tab = tabs.get(i);
            tab.setLeft(tab.getLeft() + tabScrollDelta);

            if ((tab.getRight() > 0)
                    && (tab.getLeft() <= getMeasuredWidth())) {
                visibleTabs.add(tab);
            }
        }
    }

    /**
     * Runs the same visibility pass without moving any tab, and marks only the tab at
     * selectedIndex as selected.
     */
    private void updateSelectionState() {
        tabScrollDelta = clampScroll(tabScrollDelta);

        visibleTabs.clear();
        for (int i = 0; i < tabCount; i++) {
            TabItem tab = tabs.get(i);
            tab.selected = (i == selectedIndex);
            if ((tab.getRight() > 0)
                    && (tab.getLeft() <= getMeasuredWidth())) {
                visibleTabs.add(tab);
            }
        }
    }

    /**
     * This keeps the first tab from moving right of x 0 and the last tab from moving left of the
     * right edge. For example, a first left of -50 with delta 80 gives 50, landing the tab at 0. A
     * last right of 1200 in a 1080 view with delta -200 gives min(-120, 50), which is -120. A zero
     * delta reads no tabs.
     */
    private int clampScroll(int delta) {
        if (delta > 0 && (tabs.get(0).getLeft() + delta >= 0)) {
            delta = 0 - tabs.get(0).getLeft();
        }
        if (delta < 0
                && (tabs.get(tabCount - 1).getRight() + delta <= getMeasuredWidth())) {
            delta = Math.min((getMeasuredWidth() - tabs.get(tabCount - 1).getRight()),
                    0 - tabs.get(0).getLeft());
        }
        return delta;
    }

    /**
     * Each frame turns the scroller's new x into a signed step since the last frame. Because
     * refreshLayout invalidates, drawing keeps calling this method until the scroller finishes.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int scrollX = scroller.getCurrX();
            if (isFlingForward) {
                tabScrollDelta = scrollX - lastScrollX;
            } else {
                tabScrollDelta = lastScrollX - scrollX;
            }
            lastScrollX = scrollX;
            refreshLayout();
        }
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

    public TabItem getSelectedTab() {
        return selectedTab;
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

    /**
     * Sets the center-tabs flag.
     */
    public void setCenterTabs(boolean centerTabs) {
        this.centerTabs = centerTabs;
    }

    /**
     * An empty title yields the parent's width less 9dp, or this view's width when it has no
     * parent. Otherwise every tab with that title gets its dot turned on. If such a tab starts
     * within 63dp of the right edge or beyond, the strip scrolls first. The returned x is the
     * centre of the last matching tab, read after any scroll, and 0 when none match.
     */
    public int getTitleOffset(String titleString) {
        if (TextUtils.isEmpty(titleString)) {
            if (getParent() != null) {
                return ((View) getParent()).getMeasuredWidth() - Util.dipToPixel2(getContext(), 9);
            }
            return getMeasuredWidth();
        }
        int pos = 0;
        for (int i = 0; i < tabs.size(); i++) {
            TabItem tabItem = tabs.get(i);
            if (titleString.equals(tabItem.title)) {
                if (tabItem.left > (getMeasuredWidth() - Util.dipToPixel(getContext(), 63))) {
                    scrollToTab(i, tabItem.left);
                }
                tabItem.showDot = true;
                pos = tabItem.left + tabItem.getWidth() / 2;
            }
        }
        LOG.I("Guide", " offset" + pos);
        invalidate();
        return pos;
    }

    /**
     * tabIndex is only range-checked; the target point comes from selectedIndex. A point between
     * the selected tab's centre and the next tab's centre is moved to half the display width. For
     * example, centres at 600 and 760 with widths 120 and 200 and an offset of 80 give 600 + 160 ×
     * 80 / 160 = 680. With a 1080 display that yields a delta of -140, which is clamped later.
     */
    public void scrollToTab(int tabIndex, int positionOffset) {

        if (tabCount == 0 || tabIndex < 0 || tabIndex >= tabCount || selectedIndex < 0) {
            return;
        }
        int maxScreenWidth = DeviceInfor.DisplayWidth() / 2;
        TabItem selectedTab = tabs.get(selectedIndex);
        tabScrollDelta = selectedTab.getLeft() + positionOffset;
        int selectPostion = selectedTab.getLeft() + selectedTab.getWidth() / 2;
        if (selectedIndex + 1 < tabCount) {
            TabItem rightTab = tabs.get(selectedIndex + 1);
            int rightPosition = rightTab.getLeft() + rightTab.getWidth() / 2;
            int increment = rightPosition - selectPostion;
            tabScrollDelta = -(int) (selectPostion + (increment * positionOffset * 1.0f / (
                    selectedTab.getWidth() / 2 + rightTab.getWidth() / 2)) - maxScreenWidth);
        } else if (tabCount == 1) {
            tabScrollDelta = 0;
        } else {
            tabScrollDelta = -selectedTab.getRight();
        }
        refreshLayout();
    }

    /**
     * Only the visible tabs are drawn. Each title is centred on its tab at the shared baseline,
     * then the full-width border is drawn, and the indicator is painted last so it sits on top.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tabCount == 0) {
            return;
        }
        TabItem tab;
        for (int i = 0; i < visibleTabs.size(); i++) {
            tab = visibleTabs.get(i);
            String title = tab.title;

            // Drawing the selected tab clears its dot, so a dot set by getTitleOffset disappears
            // once that tab is selected and drawn.
            if (tab.selected) {
                textPaint.setColor(indicatorColor);
                tab.showDot = false;
            } else {
                textPaint.setColor(tabTextColor);
            }

            if (tab.showDot) {
                canvas.drawCircle(tab.getRight() - tab.paddingRight + DOT_SIZE / 2,
                        tab.getTop() + DOT_SIZE * 3, DOT_SIZE,
                        dotPaint);
            }

            canvas.drawText(title, tab.getLeft() + tab.getWidth() / 2, textBaseline, textPaint);
        }
        // draw full-width border beneath tabs
        canvas.drawRect(0, getMeasuredHeight() - bottomBorderHeight, canvas.getWidth(),
                getMeasuredHeight(), bottomBorderPaint);

        canvas.drawRoundRect(indicatorRect, indicatorRadius, indicatorRadius, indicatorPaint);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (selectedTab != null) {
            // Standard vertical centring: because fontMetrics.top is negative, subtracting top +
            // bottom centres the glyph box. For example, a height of 120 with zero paddings and
            // metrics of -40 and 10 gives (120 + 30) / 2 = 75.
            textBaseline = (getHeight() - selectedTab.paddingBottom + selectedTab.paddingTop
                    - (fontMetrics.bottom + fontMetrics.top))
                    / 2;
        } else {
            // The two padding terms cancel out, leaving plain centring within the view height.
            textBaseline = (getHeight() - tabPaddingLeftRight + tabPaddingLeftRight
                    - (fontMetrics.bottom + fontMetrics.top))
                    / 2;
        }
    }

    /**
     * The indicator, selected colour, border and text colours are reloaded from ThemeManager, and
     * the border becomes transparent. Selection flags are then refreshed and the view is redrawn.
     */
    @Override
    public void onThemeChanged(boolean isNightMode) {
        selectedColor = indicatorColor =
                ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color);
        indicatorPaint.setColor(
                ThemeManager.getInstance().getColor(R.color.sliding_tab_rip_indicator_color));
        bottomBorderPaint.setColor(ThemeManager.getInstance().getColor(R.color.transparent));

        tabTextColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_title_text_color);

        updateSelectionState();
        indicatorPaint.setColor(indicatorColor);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is fed to the tracker so that ACTION_UP can read a release velocity.
        velocityTracker.addMovement(event);
        int touchX = (int) event.getX();
        int touchY = (int) event.getY();

        switch (event.getAction()) {
            // Both APP scroll flags are cleared for the gesture, and any running fling stops under
            // the finger.
            case MotionEvent.ACTION_DOWN:
                APP.setEnableScrollToLeft(false);
                APP.setEnableScrollToRight(false);

                touchDownPoint.set(touchX, touchY);
                isDragging = false;
                lastTouchX = touchX;
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // lastTouchX only advances once dragging starts, so before the slop is crossed
                // xdiff keeps growing from the down point.
                int xdiff = touchX - lastTouchX;
                int distance =
                        Util.calculateA2B(touchDownPoint, new Point(touchX, touchY));

                APP.setEnableScrollToLeft(false);
                // let the parent take a rightward swipe only when the tabs cannot scroll that way
                APP.setEnableScrollToRight(!canScroll(1) && xdiff > 0);

                if (distance >= touchSlop) {
                    isDragging = true;
                }
                if (isDragging) {
                    // The drag direction is decided once per gesture and reset on up or cancel.
                    if (!isDirectionDetermined) {
                        isHorizontalDrag = Math.abs(touchX - lastTouchX) > Math.abs(touchY -
                                lastTouchY);
                        isDirectionDetermined = true;
                    }

                    // Once dragging, the parent is kept from stealing the gesture. The tabs move
                    // only if they can go in xdiff's direction, which avoids needless layout
                    // passes at the ends.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    tabScrollDelta = xdiff;
                    lastTouchX = touchX;
                    lastTouchY = touchY;
                    if (canScroll(xdiff)) {
                        refreshLayout();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second. A fast drag flings if the tabs can still move
                // in the last step's direction. A tap that never became a drag reports the tapped
                // tab, using lastTouchX, which still holds the down x.
                velocityTracker.computeCurrentVelocity(1000);
                int xVelocity = (int) velocityTracker.getXVelocity();
                if (isDragging && (Math.abs(xVelocity) > minFlingVelocity)
                        && canScroll(tabScrollDelta)) {
                    fling(xVelocity);
                } else if (!isDragging
                        && (tabClickListener != null && selectedIndex != getTabIndexAt(lastTouchX)
                        && getTabIndexAt(lastTouchX) != -1)) {
                    tabClickListener.onTabClick(getTabIndexAt(lastTouchX));
                }
            // ACTION_UP falls through to here, so the tracker and drag flags are reset after every
            // gesture end.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                velocityTracker.clear();
                isDragging = false;
                isDirectionDetermined = false;
                break;
            default:
                break;
        }
        // Always consuming the event keeps the whole gesture coming to this view.
        return true;
    }

    public void setBottomBorderColor(int bottomBorderColor) {
        this.bottomBorderColor = bottomBorderColor;
        bottomBorderPaint.setColor(bottomBorderColor);
        invalidate();
    }

    public void setBottomBorderHeight(int bottomBorderHeight) {
        this.bottomBorderHeight = bottomBorderHeight;
    }

    public void setDelegatePageListener(ViewPager.OnPageChangeListener delegatePageListener) {
        this.delegatePageListener = delegatePageListener;
    }

    public void setDelegateTabClickListener(OnTabClickListener tabClickListener) {
        this.tabClickListener = tabClickListener;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
    }

    public void setDividerFactor(float factor) {
        this.dividerFactor = factor;
    }

    /**
     * Only the selected title's text picks this up at the next draw; indicatorPaint keeps its
     * colour until onThemeChanged sets it.
     */
    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
    }

    public void setIndicatorHeight(int indicatorHeight) {
        this.indicatorHeight = indicatorHeight;
    }

    public void setScrollOffset(int scrollOffsetPixels) {
        this.scrollOffset = scrollOffsetPixels;
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    public void setTabBackground(int tabBackground) {
        this.tabBackground = tabBackground;
    }

    public void setTabIndicationInterpolator(Interpolators tabIndicationInterpolator) {
        this.tabIndicationInterpolator = tabIndicationInterpolator;
    }

    public void setTabPaddingLeftRight(int paddingPixels) {
        this.tabPaddingLeftRight = paddingPixels;
    }

    /**
     * The argument is in sp. Widths change with the text size, so lefts are rebuilt from tab 0,
     * whose current scrolled left is kept. Tabs must already exist when tabCount is above zero,
     * and requestLayout recomputes the baseline.
     */
    public void setTabTextSize(int tabTextSize) {
        this.tabTextSize = tabTextSize;
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(), this.tabTextSize));
        fontMetrics = textPaint.getFontMetricsInt();
        for (int i = 1; i < tabCount; i++) {
            tabs.get(i).setLeft(tabs.get(i - 1).getLeft() + tabs.get(i - 1).getWidth());
        }
        requestLayout();
    }

    /**
     * A null pager is ignored. selectedIndex must be read before buildTabs, which uses it to pick
     * selectedTab; updateSelectionState then marks the flags and fills the visible list. The
     * pager's single page-change listener is replaced by the delegating one.
     */
    public void setViewPager(ViewPager pager) {
        if (pager == null) {
            return;
        }
        viewPager = pager;
        viewPager.setOnPageChangeListener(new DelegatingPageListener());
        selectedIndex = viewPager.getCurrentItem();
        buildTabs();
        updateSelectionState();
    }

    /**
     * A title box in this view's coordinates. Only left and the paddings are stored, while width,
     * right and height are measured on demand from the strip's shared text paint.
     */
    public class TabItem {
        public String title;
        public String tag;
        public int left;
        public int paddingLeft;
        public int paddingRight;
        public int paddingTop;
        public int paddingBottom;
        public int minWidth;
        public int top;
        public int bottom;


        public boolean selected;
        public boolean showDot = false;

        public TabItem() {
        }

        public int getBottom() {
            return bottom;
        }

        public int getHeight() {
            // The width of one CJK glyph is used as the text height for every tab.
            if (textHeight == 0) {
                textHeight = (int) textPaint.measureText("汉");
            }
            return paddingTop + textHeight + paddingBottom;
        }

        public int getLeft() {
            return left;
        }

        public int getRight() {
            return left + getWidth();
        }

        public int getTop() {
            return top;
        }

        /**
         * The width is re-measured on every call with the current text paint. Changing the text
         * size changes widths, and setTabTextSize rebuilds the stored lefts.
         */
        public int getWidth() {
            return paddingLeft + (int) textPaint.measureText(title) + paddingRight;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        /**
         * One-argument form gives zero padding; the two-argument form uses one padding on all four
         * sides.
         */
        public TabItem(String title) {
            this(title, 0);
        }

        public TabItem(String title, int padding) {
            this(title, padding, padding, padding, padding);
        }

        public TabItem(String title, int paddingLeft, int paddingTop, int paddingRight,
                       int paddingBottom) {
            this.title = title;
            this.paddingLeft = paddingLeft;
            this.paddingRight = paddingRight;
            this.paddingTop = paddingTop;
            this.paddingBottom = paddingBottom;
        }
    }

    /**
     * Keeps selection and scrolling in step with the pager, then passes each callback on to
     * delegatePageListener when one is set.
     */
    public class DelegatingPageListener implements ViewPager.OnPageChangeListener {
        private DelegatingPageListener() {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final int tabCount = tabs.size();
            if (tabCount == 0 || position < 0 || position >= tabCount) {
                return;
            }
            selectedIndex = position;
            selectedTab = tabs.get(selectedIndex);
            pageOffset = positionOffset;

            TabItem currentTab = tabs.get(position);
            TabItem nextTab = null;
            if (selectedIndex + 1 < SlidingCenterTabStrip.this.tabCount) {
                nextTab = tabs.get(selectedIndex + 1);
            }
            int positionOffsetIndex = 0;
            if (currentTab != null && nextTab != null) {
                positionOffsetIndex =
                        (int) ((currentTab.getWidth() / 2 + nextTab.getWidth() / 2)
                                * positionOffset);
            }

            scrollToTab(position, positionOffsetIndex);
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectedIndex = position;
            updateSelectionState();
            invalidate();

            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }
    }
}
