/*
 * Lays out a title bar as a custom ViewGroup with a navigation view at the start, a title at the
 * start or in the center, menu views packed from the end, and any other children placed by
 * horizontal gravity in the space left between them. onMeasure adds up the children's widths and
 * takes the largest height, and every child's height is capped at maxButtonHeight. onLayout then
 * fills positions in the same order: start slots first, then end slots, then the middle. When
 * immersive, statusBarHeight is added to the measured height and pushes every child down, and
 * dispatchDraw can paint a cover over that band. Theme changes recolor the background, navigation,
 * title and menus.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import app.core.StatusBarHelper;

public class TitleBar extends ViewGroup implements OnThemeChangedListener {
    /**
     * Defaults in dp for the content insets, the button height cap and the navigation padding;
     * initTitleBar converts them to pixels once.
     */
    public static final int DEFAULT_CONTENTINSET = 13;
    public static final int DEFAULT_MAX_BUTTON_HEIGHT = 80;
    public static final int DEFAULT_NAV_PADDING_LEFT = 16;
    public static final int DEFAULT_NAV_PADDING_RIGHT = 21;
    /**
     * Title text size in sp, applied when the title view is first created.
     */
    public static final int DEFAULT_TEXT_SIZE = 17;
    public static final int DEFAULT_TITLE_COLOR = -14540254;
    /**
     * Menu views in the order they were added; onLayout places them from the right edge in this
     * order, so the first added menu ends up rightmost.
     */
    private final ArrayList<View> menuViews = new ArrayList<>();
    /**
     * Scratch list reused by onLayout for each gravity pass and cleared at its end, so no child
     * references are kept between layouts.
     */
    private final ArrayList<View> gravityViews = new ArrayList<>();
    /**
     * Remembered so that a title view created later by setTitleInternal starts with this color.
     */
    public ColorStateList mTitleTextColor;
    /**
     * Horizontal padding for the title, used only when the title view is created.
     */
    private int titlePadding;
    /**
     * Navigation button on the left side, an image view or a text view.
     */
    private View navigationView;
    private Drawable navigationIconDrawable;
    private TextView titleView;
    private CharSequence titleText;
    /**
     * Pixel cap passed to measureChildWithMaxWidth for every child's height.
     */
    private int maxButtonHeight;
    private int contentInsetLeft;
    private int contentInsetRight;
    /**
     * Fallback used by resolveVerticalGravity when a child's gravity has no vertical part; it
     * resolves to CENTER_VERTICAL.
     */
    private int defaultGravity = Gravity.START | Gravity.CENTER_VERTICAL;
    /**
     * Navigation padding, applied only when a navigation view is created, so setters must run
     * before setNavigationIcon or setNavigationText to take effect.
     */
    private int navPaddingBottom;
    private int navPaddingTop;
    private int navPaddingLeft;
    private int navPaddingRight;
    private Paint statusBarPaint;
    /**
     * Starts as true; the cover is still drawn only when immersive is set and StatusBarHelper
     * allows it.
     */
    private boolean drawStatusCover = true;
    /**
     * When true and no visible child has a non-zero measured size, onMeasure gives the bar a
     * height of 0.
     */
    private boolean collapsible;
    /**
     * Set only when the title view is first created as centered; onLayout then skips placing the
     * title at the start, and the title is placed by the center gravity pass instead.
     */
    private boolean titleCentered;
    private boolean immersive;
    /**
     * Zero unless setImmersive(true); every child top is offset by this amount and the measured
     * height grows by it.
     */
    private int statusBarHeight;

    public TitleBar(Context context) {
        super(context);
        initTitleBar(context, null);
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTitleBar(context, attrs);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTitleBar(context, attrs);
    }

    /**
     * Adds a menu's view as an AREA_START child, so the gravity passes in onLayout skip it, and
     * records it in menuViews. It reuses the view's params if they are already
     * TitleBar.LayoutParams and converts them otherwise. Margins from the Menu override the params
     * only when they are non-zero. A null view, or one already attached here, is ignored, which
     * prevents duplicate entries.
     */
    private void addMenuView(Menu menu, int area) {
        View menuView = menu.getMenuView();
        if (menuView != null && !isAttachedToThis(menuView)) {
            LayoutParams lp;
            final ViewGroup.LayoutParams vlp = menuView.getLayoutParams();
            if (vlp == null) {
                lp = generateDefaultLayoutParams();
            } else if (!checkLayoutParams(vlp)) {
                lp = generateLayoutParams(vlp);
            } else {
                lp = (LayoutParams) vlp;
            }
            lp.area = area;

            if (menu.getLeftMargin() != 0) {
                lp.leftMargin = menu.getLeftMargin();
            }

            if (menu.getRightMargin() != 0) {
                lp.rightMargin = menu.getRightMargin();
            }

            if (menu.getTopMargin() != 0) {
                lp.topMargin = menu.getTopMargin();
            }

            if (menu.getBottomMargin() != 0) {
                lp.bottomMargin = menu.getBottomMargin();
            }

            addView(menuView, lp);
            menuViews.add(menuView);
        }
    }

    private boolean isAttachedToThis(View view) {
        return view != null
                && view.getParent() == this;
    }

    private void addLeadingView(View view) {
        addViewWithGravity(view, LayoutParams.AREA_START);
    }

    /**
     * Unlike addMenuView, this does not record the view in menuViews, so onLayout handles it only
     * through its dedicated field (navigationView or titleView).
     */
    private void addViewWithGravity(View view, int area) {
        final ViewGroup.LayoutParams vlp = view.getLayoutParams();
        LayoutParams lp;
        if (vlp == null) {
            lp = generateDefaultLayoutParams();
        } else if (!checkLayoutParams(vlp)) {
            lp = generateLayoutParams(vlp);
        } else {
            lp = (LayoutParams) vlp;
        }
        lp.area = area;
        addView(view, lp);
    }

    /**
     * Passes this view's context to the menu before its view is requested and attached; a null
     * menu is ignored.
     */
    public void addMenu(Menu menu) {
        if (menu != null) {
            menu.setContextRef(this.getContext());
            addTitleMenu(menu);
        }
    }

    private void addTitleMenu(Menu menu) {
        addMenuView(menu, LayoutParams.AREA_START);
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Accepts only this class's LayoutParams, so area and gravity are always present;
        // ViewGroup.addView converts any other params through generateLayoutParams.
        return super.checkLayoutParams(p) && p instanceof LayoutParams;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (drawStatusCover && immersive && StatusBarHelper.shouldDrawStatusCover()) {
            canvas.drawRect(0, 0, getRight(), statusBarHeight, statusBarPaint);
        }
    }

    /**
     * Invalidates the view so the change shows on the next draw without a new layout.
     */
    public void enableDrawStatusCover(boolean enable) {
        drawStatusCover = enable;
        invalidate();
    }

    /**
     * Returns the internal list itself, so any change a caller makes to it affects measuring and
     * layout.
     */
    public ArrayList<View> getMenu() {
        return menuViews;
    }

    public View getNavigation() {
        return navigationView;
    }

    /**
     * Returns null when there is no navigation view or when it is a text view made by
     * setNavigationText.
     */
    public Drawable getNavigationIcon() {
        return navigationView != null
                && navigationView instanceof ImageView ? ((ImageView) navigationView).getDrawable()
                : null;
    }

    public View getNavigationView() {
        return navigationView;
    }

    public CharSequence getTitle() {
        return titleText;
    }

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * isVisibleChild already excludes GONE; the extra check also excludes INVISIBLE, so only menus
     * that are actually drawn count.
     */
    public boolean isHasShownMenus() {
        for (View menuView : menuViews) {
            if (isVisibleChild(menuView) && menuView.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Casts without a check; this relies on checkLayoutParams having forced every child to margin
     * params.
     */
    private int getHorizontalMargins(View v) {
        final ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams)
                        v.getLayoutParams();
        return mlp.leftMargin + mlp.rightMargin;
    }

    private int getVerticalMargins(View v) {
        final ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams)
                        v.getLayoutParams();
        return mlp.topMargin + mlp.bottomMargin;
    }

    /**
     * Returns a child's top offset inside the area below the status bar; callers add
     * statusBarHeight themselves. The TOP case ignores topMargin. In the center case, with height
     * 56, no padding, child height 24 and zero margins, centeredChildTop and childBottom are both
     * 16, so the offset is 16. If bottomMargin were 20, childBottom 16 falls 4 short, so the
     * offset becomes max(0, 16 - 4) = 12.
     */
    private int computeVerticalOffset(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();

        final int childHeight = child.getMeasuredHeight();
        int offset = 0;
        final int vgrav = resolveVerticalGravity(lp.gravity);
        switch (vgrav) {
            case Gravity.TOP:
                offset = getPaddingTop();
                break;

            case Gravity.BOTTOM:
                offset = getHeight() - getPaddingBottom() - childHeight - lp.bottomMargin - statusBarHeight;
                break;

            case Gravity.CENTER_VERTICAL:
            default:
                final int paddedTop = getPaddingTop();
                final int paddedBottom = getPaddingBottom();
                final int height = getHeight() - statusBarHeight;
                final int centeredChildTop =
                        (height - paddedTop - paddedBottom - childHeight) / 2;
                // The centered top would intrude into the top margin, so the child sits right at
                // its margin.
                if (centeredChildTop < lp.topMargin) {
                    offset += lp.topMargin;
                } else {
                    final int childBottom =
                            height
                                    - paddedBottom
                                    - childHeight
                                    - centeredChildTop
                                    - paddedTop;
                    // Too little room under the child for its bottom margin, so it moves up by the
                    // shortfall but never above the padded top.
                    if (childBottom < lp.bottomMargin) {
                        offset += Math.max(0, centeredChildTop - (lp.bottomMargin - childBottom));
                    } else {
                        offset += centeredChildTop;
                    }
                }
                offset += paddedTop;
                break;
        }
        return offset;
    }

    /**
     * FILL, NO_GRAVITY and any other vertical value fall back to the vertical part of
     * defaultGravity.
     */
    private int resolveVerticalGravity(int gravity) {
        final int vGrav = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        switch (vGrav) {
            case Gravity.TOP:
            case Gravity.BOTTOM:
            case Gravity.CENTER_VERTICAL:
                return vGrav;
            default:
                return defaultGravity & Gravity.VERTICAL_GRAVITY_MASK;
        }
    }

    /**
     * Places a view to the right of left and returns the next free left edge, which is l plus
     * width plus rightMargin even if the view was clipped. When skipLeftMargin is true, the larger
     * of contentInsetLeft and the margin is used; for example, a title with no navigation and an
     * inset of 39 px starts at left + 39. If the view would reach right, its right edge is clipped
     * to right - rightMargin.
     */
    private int layoutViewFromStart(View view, int left, int right, boolean skipLeftMargin) {
        final LayoutParams lp = (LayoutParams) view.getLayoutParams();
        int l = left + (skipLeftMargin ? Math.max(contentInsetLeft, lp.leftMargin) : lp.leftMargin);
        final int offset = computeVerticalOffset(view);

        final int width = view.getMeasuredWidth();
        int realRight = l + width;
        if (realRight >= right) {
            realRight = right - lp.rightMargin;
        }
        view.layout(l, offset + statusBarHeight, realRight, offset + view.getMeasuredHeight() + statusBarHeight);

        return l + (width + lp.rightMargin);
    }

    /**
     * Mirror of layoutViewFromStart. It places a view ending at r, and if it would cross left, its
     * left edge is moved to left + leftMargin so the view shrinks rather than overlaps. It returns
     * the next free right edge, r - width - leftMargin.
     */
    private int layoutViewFromEnd(View view, int left, int right, boolean skipRightMargin) {
        final LayoutParams lp = (LayoutParams) view.getLayoutParams();
        int r = right - (skipRightMargin ? Math.max(contentInsetRight, lp.rightMargin) : lp.rightMargin);
        final int offset = computeVerticalOffset(view);

        final int width = view.getMeasuredWidth();
        int realLeft = r - width;
        if (realLeft < left) {
            realLeft = left + lp.leftMargin;
        }
        view.layout(realLeft, offset + statusBarHeight, r, offset + view.getMeasuredHeight() + statusBarHeight);

        return (r - (width + lp.leftMargin));
    }

    @SuppressLint("RtlHardcoded")
    private int normalizeHorizontalGravity(int gravity) {
        final int layoutLeftGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (layoutLeftGravity) {
            case Gravity.LEFT:
            case Gravity.RIGHT:
            case Gravity.CENTER_HORIZONTAL:
                break;

            default:
                return Gravity.LEFT;
        }
        return layoutLeftGravity;
    }

    /**
     * Sums widths plus margins for the center group; negative margins are counted as 0, so the
     * centered block is never computed narrower than its views.
     */
    private int measureViewsWidth(List<View> views) {
        final int count = views.size();
        int totalWidth = 0;
        for (int i = 0; i < count; i++) {
            final View v = views.get(i);
            final LayoutParams lp = (LayoutParams) v.getLayoutParams();
            final int leftMargin = lp.leftMargin;
            final int rightMargin = lp.rightMargin;
            final int l = Math.max(0, leftMargin);
            final int r = Math.max(0, rightMargin);
            totalWidth += l + v.getMeasuredWidth() + r;
        }
        return totalWidth;
    }

    /**
     * Collects a set of currently visible views that match the given gravity value.
     *
     * @param views     List to add matching views to
     * @param gravity   Horizontal gravity to match against
     */
    private void collectViewsByGravity(List<View> views, int gravity) {
        // Only AREA_DEFAULT children qualify, so the navigation view, a start-aligned title and
        // the menus never enter the gravity passes. The list is cleared first, so the caller's
        // earlier contents are dropped.
        final int childCount = getChildCount();

        views.clear();

        for (int i = 0; i < childCount; i++) {
            final View v = getChildAt(i);
            final LayoutParams lp = (LayoutParams) v.getLayoutParams();
            if (lp.area == LayoutParams.AREA_DEFAULT
                    && isVisibleChild(v)
                    && normalizeHorizontalGravity(lp.gravity) == gravity) {
                views.add(v);
            }
        }
    }

    private void initTitleBar(Context context, AttributeSet attrs) {
        // Pixel values are computed here once, so changes in screen density after construction are
        // not picked up; the setters take pixel values directly.
        mTitleTextColor = getResources().getColorStateList(R.color.color_common_text_primary);
        maxButtonHeight = Util.dipToPixel(context, DEFAULT_MAX_BUTTON_HEIGHT);
        contentInsetLeft = Util.dipToPixel(context, DEFAULT_CONTENTINSET);
        navPaddingLeft = Util.dipToPixel(context, DEFAULT_NAV_PADDING_LEFT);
        navPaddingRight = Util.dipToPixel(context, DEFAULT_NAV_PADDING_RIGHT);
        navPaddingTop = 0;
        navPaddingBottom = 0;
        titlePadding = 0;
        contentInsetRight = Util.dipToPixel(context, DEFAULT_CONTENTINSET);
        statusBarPaint = new Paint();
        // Cover color is read once here and again in onThemeChanged; setStatusBarColor overrides
        // it until the next theme change.
        statusBarPaint.setColor(StatusBarHelper.getStatusBarCoverColor());
    }

    /**
     * Uses measured sizes, so it is only meaningful after the children have been measured, which
     * is why onMeasure calls it last.
     */
    private boolean isCollapsedEmpty() {
        if (!collapsible)
            return false;
        int cCount = getChildCount();
        for (int i = 0; i < cCount; i++) {
            View v = getChildAt(i);
            if (isVisibleChild(v) && v.getMeasuredWidth() > 0 && v.getMeasuredHeight() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * INVISIBLE children still count as visible here, so they keep their space in measuring and
     * layout.
     */
    private boolean isVisibleChild(View view) {
        return view != null
                && view.getParent() == this
                && view.getVisibility() != View.GONE;
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) p);
        } else if (p instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams) p);
        } else {
            return new LayoutParams(p);
        }
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        final int width = getWidth();
        final int paddingL = getPaddingLeft();
        final int paddingR = getPaddingRight();
        int left = paddingL;
        int right = width - paddingR;

        if (isVisibleChild(navigationView)) {
            left = layoutViewFromStart(navigationView, left, right, false);
        }
        if (isVisibleChild(titleView) && !titleCentered) {
            // The content inset replaces the title's left margin only when there is no visible
            // navigation view; after a navigation view the plain margin is used.
            left = layoutViewFromStart(titleView, left, right, !isVisibleChild(navigationView));
        }
        if (!menuViews.isEmpty()) {
            boolean isfirst = true;
            for (int i = 0; i < menuViews.size(); i++) {
                if (isVisibleChild(menuViews.get(i))) {
                    if (isfirst) {
                        isfirst = false;
                        // Before the first visible menu is placed at the right edge, its right
                        // margin is reset through Menu.resetMenuRightMargin.
                        Menu.resetMenuRightMargin(menuViews.get(i));
                    }
                    right = layoutViewFromEnd(menuViews.get(i), left, right, false);
                }
            }
        }

        // Middle layout
        final int leftContentInset = Math.max(left, contentInsetLeft);
        // The strip is narrowed to the content insets even when the start or end views used less
        // room, so gravity children never touch the padded edges.
        final int rightContentInset = Math.min(right, (width - paddingR) - contentInsetRight);

        // Layout left-gravity view(s)
        left = leftContentInset;
        collectViewsByGravity(gravityViews, Gravity.LEFT);
        final int leftCount = gravityViews.size();
        for (int i = 0; i < leftCount; i++) {
            left = layoutViewFromStart(gravityViews.get(i), left, rightContentInset, false);
        }

        // Layout right-gravity view(s) to the end
        right = rightContentInset;
        collectViewsByGravity(gravityViews, Gravity.RIGHT);
        final int rightCount = gravityViews.size();
        for (int i = 0; i < rightCount; i++) {
            right = layoutViewFromEnd(gravityViews.get(i), left, right, false);
        }

        // Center align
        collectViewsByGravity(gravityViews, Gravity.CENTER_HORIZONTAL);

        final int centerViewsWidth = measureViewsWidth(gravityViews);
        // The center group is centered on the whole padded width, not on the leftover strip, and
        // then pushed inside it. With width 360, no padding and a group 100 wide, it starts at 130
        // and ends at 230. If left is 150, it starts at 150. If right is 200 instead, it shifts by
        // 30 to start at 100. The left check comes first, so when both ends overflow, the left
        // edge wins.
        final int parentCenter = paddingL + (width - paddingL - paddingR) / 2;
        final int halfCenterViewsWidth = centerViewsWidth / 2;
        int startLeft = parentCenter - halfCenterViewsWidth;
        final int startRight = startLeft + centerViewsWidth;
        if (startLeft < left) {
            startLeft = left;
        } else if (startRight > right) {
            startLeft -= startRight - right;
        }

        final int count = gravityViews.size();
        for (int i = 0; i < count; i++) {
            startLeft = layoutViewFromStart(gravityViews.get(i), startLeft, right, false);
        }
        // Drops the collected children so the scratch list holds nothing between layout passes.
        gravityViews.clear();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = 0;
        // The content height starts from the status bar height
        int heightSize = statusBarHeight;
        int pl = 0;
        int pr = 0;
        pl = getPaddingLeft();
        pr = getPaddingRight();

        if (isVisibleChild(navigationView)) {
            // Measure navigation first
            measureChildWithMaxWidth(navigationView, widthMeasureSpec, 0, heightMeasureSpec, 0, maxButtonHeight);
            widthSize += navigationView.getMeasuredWidth() +
                    getHorizontalMargins(navigationView);
            heightSize = Math.max(heightSize, navigationView.getMeasuredHeight() +
                    getVerticalMargins(navigationView));
        }

        // Measure contentInset
        widthSize = Math.max(contentInsetLeft, widthSize);

        int menuWidth = 0;
        if (!menuViews.isEmpty()) {
            for (View v : menuViews) {
                if (isVisibleChild(v)) {
                    // Measure menu views next
                    measureChildWithMaxWidth(v, widthMeasureSpec, widthSize, heightMeasureSpec, 0, maxButtonHeight);
                    menuWidth = menuWidth + v.getMeasuredWidth() + getHorizontalMargins(v);
                    heightSize = Math.max(heightSize, v.getMeasuredHeight() +
                            getVerticalMargins(v));
                }
            }
        }

        // Measure contentInset
        widthSize += Math.max(contentInsetRight, menuWidth);

        if (isVisibleChild(titleView)) {
            // Measure title view
            measureChildWithMaxWidth(titleView, widthMeasureSpec, widthSize, heightMeasureSpec, 0, maxButtonHeight);
            widthSize += titleView.getMeasuredWidth() + getHorizontalMargins(titleView);
            heightSize = Math.max(heightSize, titleView.getMeasuredHeight() +
                    getVerticalMargins(titleView));
        }

        // Measure right-gravity and left-gravity and center-gravity child views.
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final LayoutParams lp = (LayoutParams) child.getLayoutParams();
            // Only AREA_DEFAULT children are counted here; the start views and menus were already
            // measured above.
            if (lp.area == LayoutParams.AREA_DEFAULT && isVisibleChild(child)) {
                measureChildWithMaxWidth(child, widthMeasureSpec, widthSize, heightMeasureSpec, 0, maxButtonHeight);
                widthSize += child.getMeasuredWidth() + getHorizontalMargins(child);
                heightSize = Math.max(heightSize, child.getMeasuredHeight() +
                        getVerticalMargins(child));
            }
        }
        // Measure TitleBar
        widthSize += pl + pr;
        heightSize += getPaddingTop() + getPaddingBottom();
        widthSize = Math.max(widthSize, getSuggestedMinimumWidth());

        int width = resolveSize(widthSize, widthMeasureSpec);
        int height = resolveSize(Math.max(heightSize, getSuggestedMinimumHeight()), heightMeasureSpec);
        // statusBarHeight is added again on top of the resolved height, and a collapsible bar with
        // no sized visible child reports a height of 0 regardless of the spec.
        setMeasuredDimension(width, isCollapsedEmpty() ? 0 : height + statusBarHeight);
    }

    @Override
    public void onThemeChanged(boolean ischanged) {
        statusBarPaint.setColor(StatusBarHelper.getStatusBarCoverColor());
        setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_title_color));
        setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        invalidate();
    }

    /**
     * Removes the view only if it was added through addMenu; requestLayout runs in every case,
     * including a null menu.
     */
    public void removeMenu(Menu menu) {
        if (menu != null && menuViews.contains(menu.getMenuView())) {

            removeView(menu.getMenuView());
            menuViews.remove(menu.getMenuView());
        }
        requestLayout();
    }

    /**
     * Requests layout because the collapsed-empty check only runs in onMeasure.
     */
    public void setCollapsible(boolean isCollapsible) {
        collapsible = isCollapsible;
        requestLayout();
    }

    /**
     * Colors the stored icon drawable, the navigation image or text, the title (also saved for a
     * title created later), and each menu view by its type. Text views get a text color, image
     * views a color filter, and ITitlebarMenu views their own filter. Menu views of other types
     * are left unchanged.
     */
    public void setColorFilter(@ColorInt int color) {
        if (navigationIconDrawable != null)
            navigationIconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        if (navigationView instanceof ImageView) {
            ((ImageView) navigationView).setColorFilter(color);
        }
        setTitleColor(color);

        if (navigationView instanceof ImageView) {
            ((ImageView) navigationView).setColorFilter(color);
        } else if (navigationView instanceof TextView) {
            ((TextView) navigationView).setTextColor(color);
        }
        setTitleColor(color);

        if (getMenu() != null && getMenu().size() > 0) {
            for (int i = 0; i < getMenu().size(); i++) {
                View menuView = getMenu().get(i);
                if (menuView instanceof TextView) {
                    ((TextView) menuView).setTextColor(color);
                } else if (menuView instanceof ImageView) {
                    ((ImageView) menuView).setColorFilter(color);
                } else if (menuView instanceof ITitlebarMenu) {// titlebar special widget menu
                    ((ITitlebarMenu) menuView).setColorFilter(color);
                }
            }
        }
    }

    /**
     * No layout is requested here, so the new inset takes effect on the next measure and layout
     * pass.
     */
    public void setContentInsetLeft(int inset) {
        contentInsetLeft = inset;
    }
    public void setContentInsetRight(int inset) {
        contentInsetRight = inset;
    }

    /**
     * No effect if setTitle has not yet created the title view.
     */
    public void setFakeBoldText(boolean flag) {
        if (titleView != null)
            titleView.getPaint().setFakeBoldText(flag);
    }

    /**
     * No layout is requested, so callers need one for the new height and child offsets to apply;
     * the height is read from Util at the time of the call.
     */
    public void setImmersive(boolean flag) {
        immersive = flag;
        if (flag)
            statusBarHeight = Util.getStatusBarHeight();
        else
            statusBarHeight = 0;
    }

    public void setNavHorizontalPadding(int l, int r) {
        navPaddingLeft = l;
        navPaddingRight = r;
    }

    public void setNavVerticalPadding(int t, int b) {
        navPaddingTop = t;
        navPaddingBottom = b;
    }

    /**
     * Keeps the loaded drawable so setColorFilter can tint it directly as well as through the
     * image view.
     */
    public void setNavigationIcon(int resId) {
        navigationIconDrawable = getContext().getResources().getDrawable(resId);
        setNavigationIcon(navigationIconDrawable);
    }

    /**
     * Creates the ImageView only on the first non-null drawable, with START gravity, navigation
     * padding and AREA_START. A null drawable detaches the view but keeps the field, and the image
     * is then cleared with setImageDrawable(null).
     */
    private void setNavigationIcon(Drawable d) {
        if (d != null) {
            if (navigationView == null) {
                navigationView = new ImageView(getContext());
                final LayoutParams lp = generateDefaultLayoutParams();
                lp.gravity = Gravity.START;
                navigationView.setLayoutParams(lp);
                navigationView.setPadding(navPaddingLeft, navPaddingTop, navPaddingRight, navPaddingBottom);
                if (!isAttachedToThis(navigationView)) {
                    addLeadingView(navigationView);
                }
            }
        } else if (navigationView != null && isAttachedToThis(navigationView)) {
            removeView(navigationView);
        }

        if (navigationView != null) {
            ((ImageView) navigationView).setImageDrawable(d);
        }
    }

    /**
     * Goes through the private overload, so navigationIconDrawable is not updated with this
     * drawable.
     */
    public void setNavigationIconDefault() {
        setNavigationIcon(getContext().getResources().getDrawable(
                R.drawable.titlebar_navi_back_icon));
    }

    /**
     * Does nothing before a navigation view exists. A null listener also clears the background
     * resource, removing any pressed-state background.
     */
    public void setNavigationOnClickListener(OnClickListener listener) {
        if (navigationView != null) {
            navigationView.setOnClickListener(listener);

            if (listener == null) {
                navigationView.setBackgroundResource(0);
            }
        }
    }

    /**
     * Replaces an image navigation view with a new centered TextView added as a start view, or
     * re-attaches an existing TextView that was detached. The int size goes to
     * TextView.setTextSize(float), which uses sp.
     */
    public void setNavigationText(Typeface tf, String text, int size, int color) {
        if (!(navigationView instanceof TextView)) {
            if (navigationView != null) {
                removeView(navigationView);
            }
            navigationView = new TextView(getContext());
            final LayoutParams lp = generateDefaultLayoutParams();
            navigationView.setLayoutParams(lp);
            ((TextView) navigationView).setGravity(Gravity.CENTER);
            navigationView.setPadding(navPaddingLeft, navPaddingTop, navPaddingRight, navPaddingBottom);

            if (!isAttachedToThis(navigationView)) {
                addLeadingView(navigationView);
            }
        } else if (!isAttachedToThis(navigationView)) {
            addLeadingView(navigationView);
        }

        if (navigationView != null) {
            ((TextView) navigationView).setTypeface(tf);
            ((TextView) navigationView).setText(text);
            ((TextView) navigationView).setTextColor(color);
            ((TextView) navigationView).setTextSize(size);
        }
    }

    /**
     * Changes only the paint, without invalidating, and onThemeChanged overwrites it with the
     * theme cover color.
     */
    public void setStatusBarColor(int color) {
        statusBarPaint.setColor(color);
    }

    public void setTitle(int resId) {
        setTitle(getContext().getText(resId));
    }

    /**
     * Whether the title is centered is fixed when the title view is first created; later calls to
     * either setTitle or setTitleCenter keep the original placement.
     */
    public void setTitle(CharSequence title) {
        setTitleInternal(title, false);
    }

    public void setTitleCenter(int resId) {
        setTitleCenter(getContext().getText(resId));
    }

    public void setTitleCenter(CharSequence title) {
        setTitleInternal(title, true);
    }

    /**
     * Stored as a ColorStateList so a title view created later also gets this color.
     */
    public void setTitleColor(@ColorInt int color) {
        mTitleTextColor = ColorStateList.valueOf(color);
        if (titleView != null)
            titleView.setTextColor(color);
    }

    public void setTitleColor(ColorStateList color) {
        mTitleTextColor = color;
        if (titleView != null)
            titleView.setTextColor(color);
    }

    /**
     * A null listener also clears the title background, as for the navigation view.
     */
    public void setTitleOnClickListener(OnClickListener listener) {
        if (titleView != null) {
            titleView.setOnClickListener(listener);

            if (listener == null) {
                titleView.setBackgroundResource(0);
            }
        }
    }
    // 去掉默认的水波纹
    public void setTitleOnClickListenerWithoutWaterWave(OnClickListener listener) {
        // Leaves the background untouched even when the listener is null.
        if (titleView != null) {
            titleView.setOnClickListener(listener);
        }
    }

    /**
     * Only takes effect if called before the first non-empty title is set.
     */
    public void setTitlePadding(int padding) {
        titlePadding = padding;
    }

    public void setTitleSize(float textSize) {
        if (titleView != null) {
            // Uses dp here, while the initial size in setTitleInternal uses sp, so with a
            // non-default font scale the same number gives a different size.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        }
    }

    /**
     * Measures the child, limiting its height to the given maximum.
     */
    private void measureChildWithMaxWidth(View child, int parentWidthMeasureSpec,
                                          int widthUsed, int parentHeightMeasureSpec, int heightUsed, int maxHeight) {
        final MarginLayoutParams lp =
                (MarginLayoutParams) child.getLayoutParams();

        // Width follows the standard child spec after padding, margins and widthUsed. Height is
        // passed through unchanged only when the child spec is EXACTLY. Otherwise the child is
        // forced to an exact height of maxHeight (UNSPECIFIED) or of the smaller of the available
        // size and maxHeight (AT_MOST). For example, with an AT_MOST 200 px parent and a cap of
        // 160 px, a wrap_content child is measured exactly 160 px high.
        final int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin
                        + widthUsed, lp.width);
        final int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin
                        + heightUsed, lp.height);
        final int mode = MeasureSpec.getMode(childHeightMeasureSpec);
        if (mode != MeasureSpec.EXACTLY) {
            final int childHeightSize;
            if (mode == MeasureSpec.UNSPECIFIED) {
                childHeightSize = maxHeight;
            } else {
                childHeightSize = Math.min(MeasureSpec.getSize(childHeightMeasureSpec), maxHeight);
            }
            child.measure(childWidthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY));
        } else {
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
    }

    /**
     * An empty or null title detaches the view but keeps the object, so a later non-empty title
     * re-adds it with addView and its existing params. The text and titleText are updated in every
     * case, even when the title is empty.
     */
    private void setTitleInternal(CharSequence title, boolean center) {
        if (!TextUtils.isEmpty(title)) {
            if (titleView == null) {
                final Context context = getContext();
                titleView = new TextView(context);
                titleView.setSingleLine();
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                titleView.setPadding(titlePadding, 0, titlePadding, 0);
                if (mTitleTextColor != null) {
                    titleView.setTextColor(mTitleTextColor);
                }
                // 添加TitleView
                if (!isAttachedToThis(titleView)) {
                    if (center) {
                        // A centered title fills the height, carries CENTER gravity and stays
                        // AREA_DEFAULT, so onLayout places it in the center gravity pass instead
                        // of after the navigation view.
                        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
                        lp.area = LayoutParams.AREA_DEFAULT;
                        addView(titleView, lp);
                    } else
                        addLeadingView(titleView);
                }
                if (center)
                    titleCentered = true;
            } else if (!isAttachedToThis(titleView)) {
                addView(titleView);
            }
        } else if (titleView != null && isAttachedToThis(titleView)) {
            removeView(titleView);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
        titleText = title;
    }

    /**
     * area separates views in fixed slots (AREA_START: navigation, start-aligned title and menus)
     * from AREA_DEFAULT children, which are placed by their horizontal gravity.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        /**
         * Area of the navigation, the title and the menu views.
         */
        public static final int AREA_START = 1;
        public static final int AREA_DEFAULT = 0;

        /**
         * Defaults to AREA_DEFAULT, so a child added without going through this class's add
         * methods joins the gravity passes.
         */
        public int area = AREA_DEFAULT;

        /**
         * Only the horizontal part picks the layout group and only the vertical part picks the
         * offset; each part is normalized separately.
         */
        public int gravity = Gravity.NO_GRAVITY;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);

            // Reads the first attribute of the TitleBar_Layout styleable as an int gravity; the
            // typed array is recycled right after.
            final TypedArray a = context.obtainStyledAttributes(attrs,
                    com.vellelor.iReaderFree.R.styleable.TitleBar_Layout);
            gravity = a.getInt(0, Gravity.NO_GRAVITY);
            a.recycle();
        }

        public LayoutParams(int width, int height) {
            super(width, height);

            // Unlike the XML and copy constructors, this one starts with START | CENTER_VERTICAL
            // instead of NO_GRAVITY.
            this.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        }

        public LayoutParams(int gravity) {
            // Wraps the width and matches the parent height with the given gravity, the same shape
            // the centered title uses.
            this(WRAP_CONTENT, MATCH_PARENT, gravity);
        }

        public LayoutParams(int width, int height, int gravity) {
            super(width, height);
            this.gravity = gravity;
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
            copyMargins(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public void copyMargins(MarginLayoutParams source) {
            leftMargin = source.leftMargin;
            topMargin = source.topMargin;
            rightMargin = source.rightMargin;
            bottomMargin = source.bottomMargin;
        }
    }
}
