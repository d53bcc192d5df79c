/*
 * Lays out a vertical strip of adapter-supplied images. Each image is sized to the view width
 * times a shared zoom factor, with its height taken from its layout params' aspect ratio. Drag,
 * fling, mouse wheel, pinch and double tap move or zoom the strip. Movement goes through
 * scrollContent, which offsets the children, recycles views that left the screen into a pool and
 * fetches new ones from the adapter. The inner FlingScroller holds the fling velocity, the timed
 * scroll and zoom animations, and the vertical bounds; dispatchDraw advances it each frame, and
 * each step calls invalidate, so drawing drives the motion. Layout keeps the first child's top
 * equal to listTop plus scrollOffset, and many methods read listTop back as that top minus
 * scrollOffset.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Adapter;
import android.widget.AdapterView;

import androidx.core.view.ViewConfigurationCompat;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;

import java.util.ArrayList;

import app.core.DoubleClickDetector;
import app.core.LifecycleCallback;
import app.core.OnPositionChangedListener;

/**
 * 漫画阅读主视图，继承AdapterView，用于展示可滚动的图片列表。
 * 支持双指缩放、双击缩放、滑动切换（手动上下拖拽或快速滑动）、惯性滚动等功能。
 * 内部通过Adapter获取每个条目View，采用回收机制复用View以减少内存开销。
 */
public class CartoonListView extends AdapterView<Adapter> implements OnPositionChangedListener {

    // ========== 常量 ==========

    /** 最大缩放倍数 */
    private static final float MAX_SCALE = 3.f;

    /** 未缩放时的默认比例 */
    private static final float NORMAL_SCALE = 1.f;

    /** 双指缩放时的最小比例（防止无限缩小） */
    private static final float MIN_PINCH_SCALE = .8f;

    private static final float ZOOM_STEP = 1.5f;

    /** 速度单位：每秒像素数 */
    private static final int VELOCITY_UNITS = 1000;

    /** 无效位置标记 */
    private static final int NO_POSITION = -1;

    // ========== 触摸模式 ==========
    /** 无触摸 */
    private static final int TOUCH_NONE = 0;
    /** 触摸已按下，等待移动 */
    private static final int TOUCH_PENDING = 1;
    /** 正在拖拽滚动 */
    private static final int TOUCH_DRAG = 2;
    /** 正在双指缩放 */
    private static final int TOUCH_ZOOM = 3;

    // ========== 滚动状态 ==========
    /** 空闲状态 */
    private static final int SCROLL_STATE_IDLE = 0;
    /** 触摸滚动中 */
    private static final int SCROLL_STATE_TOUCH_SCROLL = 1;

    // ========== 数据 ==========
    private int itemCount;                  // 列表中子条目总数
    /**
     * Split in half as top and bottom padding on every child as it is added, so two neighbours
     * show the full height between their contents.
     */
    private int dividerHeight;              // 条目间分割线高度
    private Adapter adapter;                // 数据适配器
    /**
     * FIFO pool: removed children are appended and getCachedView takes from the front; a pooled
     * view is passed to adapter.getView as the convert view.
     */
    private final ArrayList<View> recycledViews = new ArrayList<>();  // 视图回收池
    private FlingScroller scroller;         // 惯性滚动及缩放控制器
    /**
     * Extra depth kept filled below the view: fillBottom loads children until one display height
     * past the bottom edge, and recycleOffscreenViews only drops bottom children beyond that line.
     */
    private int displayHeight;              // 屏幕高度（用于回收边界判断）

    // ========== 内容列表位置/缩放 ==========
    private float listScale;                // 当前缩放比例
    /**
     * Virtual vertical position of the strip; the vertical bounds and fling positions in
     * FlingScroller use this same coordinate.
     */
    private int listTop;                    // 列表Y方向偏移
    /**
     * Horizontal offset shared by every child; example: at width 1000 and scale 2, scrollContent
     * and stepFling keep it within -1000..0.
     */
    private int listLeft;                   // 列表X方向偏移
    /**
     * Distance from listTop to the first child's top: fillTop subtracts each height added above,
     * and recycling adds back each height removed from the top.
     */
    private int scrollOffset;               // 滚动偏移量

    // ========== 触摸状态 ==========
    private int touchMode = TOUCH_NONE;
    /**
     * Anchors for scrollContent: its deltas are added to these rather than to the current
     * position, so callers pass total displacement since the anchor was set.
     */
    private int touchStartLeft;             // 触摸按下时的listLeft
    private int touchStartTop;              // 触摸按下时的listTop
    /**
     * Pointer position that drag distances are measured from; startDragIfMoved moves it to where
     * the slop was left, so the slop distance never moves the content.
     */
    private int lastTouchY;
    private int lastTouchX;
    /**
     * Zoom centre in view coordinates: the midpoint of two fingers for a pinch, or the tap point
     * for a double tap.
     */
    private int focusY;
    private int focusX;
    private int firstVisiblePosition;       // 当前屏幕第一个可见条目索引
    /**
     * Adapter index of the last child; set to first - 1 before a rebuild so that the first
     * increment in fillBottom lands on the first index.
     */
    private int lastVisiblePosition;
    private int touchSlop;                  // 最小滑动距离阈值

    // ========== 双指缩放 ==========
    private float initialScale;
    /**
     * Finger distance at the second finger's down; with initialScale it sets the pinch target,
     * e.g. initialScale 1, initialSpan 200 and a current span of 300 give scale 1.5.
     */
    private float initialSpan;

    // ========== 鼠标滚轮 ==========
    private float wheelScale;

    // ========== 数据变化标志 ==========
    private boolean needsRelayout;

    /**
     * Starts at -1 so the first dispatched state always differs from it; it only changes while a
     * scroll listener is set.
     */
    private int lastScrollState = NO_POSITION;

    /**
     * Receives onOverScrollTop or onOverScrollBottom when a drag release or an edge scroll pushes
     * past an end of the list.
     */
    private LifecycleCallback overScrollListener;

    /**
     * Registered with the current adapter by setAdapter and unregistered when another adapter
     * replaces it.
     */
    private DataObserver dataObserver;
    /**
     * Obtained at each down and recycled in startFling; after the down, only moves in drag mode
     * and the release after a drag add samples.
     */
    private VelocityTracker velocityTracker;
    private OnScrollListener scrollListener;
    /**
     * Reused for every child hit test; created on first use.
     */
    private Rect hitRect;
    /**
     * Sees each touch event that onTouchEvent handles before the mode switch, and has this view
     * set as its double-click listener in initialize.
     */
    private DoubleClickDetector doubleTapDetector;

    /** 是否需要应用顶部padding（处理含刘海屏等挖孔屏时使用） */
    private boolean pendingTopPadding = true;

    /**
     * Both constructors finish through initialize, which creates the scroller and the detector
     * that touch handling and layout rely on.
     */
    public CartoonListView(Context context) {
        super(context);
        initialize(context);
    }

    public CartoonListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * 缩放视图：将所有子View按比例缩放并重新布局。
     *
     * @param fromScale 缩放起始比例
     * @param toScale   缩放目标比例
     */
    private void applyScale(float fromScale, float toScale) {
        // Rescales in place: positions are multiplied around (focusX, focusY), then every child is
        // re-measured at the new width and restacked.
        int childIndex;
        int newWidth;
        int newTop;
        int newBottom;
        int i;
        int j;
        View child;
        int childNewHeight;
        int childNewWidth;
        int left;
        int top;

        // Bounds computed at the old scale no longer apply; they stay open until
        // updateScrollBounds recomputes them on the next scrollContent.
        scroller.setMaxPosition(Float.MAX_VALUE);
        scroller.setMinPosition(-Float.MAX_VALUE);

        int childCount = getChildCount();
        // Returns while a fling is still fast, so zoom frames do nothing until the fling settles.
        if (childCount < 1 || !scroller.isVelocityLow()) {
            return;
        }
        // Ratio for this call only; animated zooms pass consecutive frame scales, so the ratios
        // multiply up to the total. Example: focusY 500, listTop 100 and factor 2 give listTop
        // -300, keeping the content under the focus in place.
        float factor = toScale / fromScale;

        // 缩放后按缩放因子变换列表位置（以焦点为缩放中心）
        listTop = (int) (focusY + ((float) (listTop - focusY)) * factor);
        listLeft = (int) (focusX + ((float) (listLeft - focusX)) * factor);
        // scrollOffset is scaled as well, so the restacked first child still starts at listTop +
        // scrollOffset.
        scrollOffset = (int) (((float) scrollOffset) * factor);
        listScale = toScale;
        // Below scale 1 the strip is centred, e.g. width 1000 at 0.8 gives listLeft 100; at 1 or
        // more it is clamped between getWidth()*(1-listScale) and 0.
        if (listScale < 1) {
            listLeft = (int) (getWidth() * (1 - listScale) / 2);
        } else {
            // 放大时不应超出左右边界
            listLeft = (int) Math.min(0.f, Math.max(listLeft, getWidth() * (1 - listScale)));
        }
        // If item 0 is shown and its top sits below the view top, listTop is pulled up by that
        // amount; if the last item's bottom is above the view bottom, listTop is pushed down. Both
        // checks read the children's positions from before this rescale.
        if (firstVisiblePosition == 0) {
            View first = getChildAt(0);
            newTop = first.getTop();
            if (newTop > 0) {
                listTop = listTop - newTop;
            }
        } else if (lastVisiblePosition == adapter.getCount() - 1) {
            View last = getChildAt(childCount - 1);
            newBottom = last.getBottom();
            if (newBottom < getHeight()) {
                listTop = listTop + (getHeight() - newBottom);
            }
        }
        // Each child keeps its params aspect ratio, e.g. params 800x1200 at view width 1080 and
        // scale 1.5 give width 1620 and height 2430, stacked edge to edge.
        top = listTop + scrollOffset;
        newWidth = (int) (getWidth() * listScale);
        for (i = 0, j = getChildCount(); i < j; i++, top += childNewHeight) {
            child = getChildAt(i);
            childNewHeight = (newWidth * child.getLayoutParams().height) / child.getLayoutParams().width;
            childNewWidth = (int) (getWidth() * listScale);
            child.measure(MeasureSpec.makeMeasureSpec(childNewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(childNewHeight, MeasureSpec.EXACTLY));
            left = listLeft;
            child.layout(left, top, left + childNewWidth, top + childNewHeight);
        }
        childIndex = 0;
        // Difference between listTop and the position the first child implies; right after
        // restacking it is 0, and it shifts the edge tests of recycle and fill.
        newTop = getChildAt(childIndex).getTop() - scrollOffset;
        int offset = listTop - newTop;
        // Recycling runs before filling so the fill loops start from the children that remain.
        recycleOffscreenViews(offset);
        fillViews(offset);
        invalidate();
    }

    /**
     * 处理双指移动事件，计算缩放因子并触发缩放。
     *
     * @param ev 触摸事件
     */
    private void handlePinchMove(MotionEvent ev) {
        // Only pointers 0 and 1 are used; the span is their straight-line distance.
        int x0 = (int) ev.getX();
        int y0 = (int) ev.getY();
        int x1 = (int) ev.getX(1);
        int y1 = (int) ev.getY(1);
        int dx = x1 - x0;
        int dy = y1 - y0;
        float span = (float) Math.sqrt(dx * dx + dy * dy);
        float previousScale = listScale;
        // Scale follows the ratio of spans, floored at 0.8 but not capped here; snapScaleToRange
        // brings values outside 1..3 back after the fingers lift.
        float targetScale = initialScale * (span / initialSpan);
        if (targetScale < MIN_PINCH_SCALE) {
            targetScale = MIN_PINCH_SCALE;
        }
        applyScale(previousScale, targetScale);
    }

    /**
     * 滚动内容：推动子View并触发填充与回收逻辑。
     *
     * @param deltaX 水平偏移量
     * @param deltaY 垂直偏移量
     */
    private void scrollContent(int deltaX, int deltaY) {
        // Bounds are refreshed before clamping, so they reflect whether the first or last adapter
        // item is currently a child.
        updateScrollBounds();
        // No movement during a pinch or a zoom animation, while applyScale sets the positions.
        if (touchMode == TOUCH_ZOOM || !scroller.isZoomFinished()) {
            return;
        }
        // deltaX and deltaY are total displacement from touchStartLeft and touchStartTop, not
        // per-event steps.
        int newLeft = touchStartLeft + deltaX;
        float scaledWidth = getWidth() * listScale;
        // 不允许滚动超过左右边界
        newLeft = (int) Math.max(newLeft, getWidth() - scaledWidth);
        // Example: width 1000 at scale 2 keeps newLeft within -1000..0.
        newLeft = Math.min(newLeft, 0);
        // The scroller's vertical bounds stay at ±Float.MAX_VALUE until updateScrollBounds finds
        // an end of the list among the children.
        int newTop = touchStartTop + deltaY;
        // 不允许滚动超过上下边界
        newTop = (int) Math.min(scroller.maxPosition,
                Math.max(newTop, scroller.minPosition));
        // Children move by the change from the previous position, so their relative layout is kept
        // and no re-measure is needed.
        int topDelta = newTop - listTop;
        int leftDelta = newLeft - listLeft;
        listTop = newTop;
        listLeft = newLeft;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (leftDelta != 0) {
                child.offsetLeftAndRight(leftDelta);
            }
            if (topDelta != 0) {
                child.offsetTopAndBottom(topDelta);
            }
            child.getHeight();
        }
        // With no children, fillBottom starts at listTop.
        int usedHeight = listTop;
        //填充头部与底部，不够的话进行填充
        if (getChildCount() == 0) {
            fillBottom(usedHeight, 0);
        } else {
            // 回收不可见的子View
            int childTop = getChildAt(0).getTop() - scrollOffset;
            // With the first child's top at listTop + scrollOffset, this offset is 0.
            int recycleOffset = listTop - childTop;
            recycleOffscreenViews(recycleOffset);
            fillViews(recycleOffset);
        }
        // Listeners get positions on every step, then a state: fling when no finger is down, touch
        // scroll otherwise; dispatchScrollState drops repeats.
        notifyScrollChanged();
        if (touchMode == TOUCH_NONE) {
            dispatchScrollState(OnScrollListener.SCROLL_STATE_FLING);// 惯性滑动
        } else if (touchMode == TOUCH_PENDING
                || touchMode == TOUCH_DRAG
                || touchMode == TOUCH_ZOOM) {
            dispatchScrollState(SCROLL_STATE_TOUCH_SCROLL);// 手指滑动触屏
        }
        // invalidate() leads to dispatchDraw, which runs the next fling or timed-scroll frame, so
        // ongoing motion continues through this call.
        invalidate();
    }

    /**
     * 根据当前可见状态更新滚动边界（maxPosition/minPosition）。
     * 用于控制列表上下滑动的边界。
     */
    private void updateScrollBounds() {
        // maxPosition is the listTop at which item 0's top meets the view top: topEdge equals
        // listTop, so the result is -scrollOffset, e.g. two 1200 px items filled above give
        // scrollOffset -2400 and a bound of 2400. On cutout screens the top padding is added so
        // item 0 can rest below the cutout.
        if (adapter != null) {
            if (firstVisiblePosition == 0 && getChildCount() > 0) {
                int topEdge = getChildAt(0).getTop() - scrollOffset;
                int maxPosition = topEdge - getChildAt(0).getTop();
                if (DiffShapeScreenUtil.mIsDiffScreen) {
                    maxPosition += DiffShapeScreenUtil.getTopPadding();
                }
                scroller.setMaxPosition(maxPosition);
            }
            // minPosition applies once the last adapter item is a child: listTop plus the space
            // left below the last child, e.g. listTop -500, last bottom 900 and height 1000 give
            // -400.
            int totalItems = firstVisiblePosition + getChildCount();
            if (totalItems == adapter.getCount()) {
                int childCount = getChildCount();
                if (childCount > 0) {
                    int bottom = getChildAt(childCount - 1).getBottom();
                    int targetPosition = getChildAt(0).getTop() - scrollOffset;
                    targetPosition += getHeight() - bottom;
                    scroller.setMinPosition(targetPosition);
                }
            }
            return;
        }
        // Without an adapter both bounds stay open.
        scroller.setMaxPosition(Float.MAX_VALUE);
        scroller.setMinPosition(-Float.MAX_VALUE);
    }

    /**
     * 按指定距离平滑滚动列表；已处于列表顶部/底部时通知越界监听。
     *
     * @param distance       滚动距离
     * @param scrollDuration 滚动时长
     */
    private void startEdgeScroll(int distance, int scrollDuration) {
        // Starts a timed scroll unless distance is 0, the list is empty, or the move pushes past
        // an end that is already flush: item 0's top at 0 with distance > 0, or the last bottom at
        // the view bottom with distance < 0. Those two flush cases report overscroll instead.
        int itemCount = this.itemCount;
        int childCount = getChildCount();
        int morePosition = firstVisiblePosition + childCount;
        int viewHeight = getHeight();
        if (distance != 0 && itemCount != 0 && childCount != 0
                && (firstVisiblePosition != 0 || getChildAt(0).getTop() != 0 || distance <= 0)
                && (morePosition != itemCount || getChildAt(childCount - 1).getBottom() != viewHeight || distance >= 0)) {
            // 修正scroller当前位置为实际像素位置（减去累积偏移）
            scroller.currentPos = getChildAt(0).getTop() - scrollOffset;
            // Distance is trimmed to reach the end exactly: a top of -30 with distance 100 becomes
            // 30; a last bottom of 1100 at height 1000 with distance -300 becomes -100.
            if (firstVisiblePosition == 0 && distance > 0 && getChildAt(0).getTop() + distance > 0) {
                // 防止向下滚动超出列表顶部
                distance = -getChildAt(0).getTop();
            } else if (morePosition == itemCount && distance < 0) {
                // 防止向上滚动超出列表底部
                int bottomOfLast = getChildAt(childCount - 1).getBottom();
                int target = bottomOfLast + distance;
                if (target < getHeight()) {
                    distance = getHeight() - getChildAt(childCount - 1).getBottom();
                }
            }
            // lastDelta then carries the total displacement from currentPos, which dispatchDraw
            // passes to scrollContent against touchStartTop.
            scroller.startScroll(distance, scrollDuration);
            invalidate();
        } else if (firstVisiblePosition == 0 && getChildAt(0).getTop() == 0 && distance > 0) {
            if (overScrollListener != null) {
                overScrollListener.onOverScrollTop();
            }
        } else if (morePosition == itemCount) {
            if (getChildAt(childCount - 1).getBottom() == viewHeight && distance < 0) {
                if (overScrollListener != null) {
                    overScrollListener.onOverScrollBottom();
                }
            }
        }
    }

    /**
     * 设置当前位置索引为指定itemCount（设置选中条目）
     *
     * @param itemCount 目标条目索引
     */
    @Override
    public void setSelection(int itemCount) {
        // Out-of-range indexes are ignored. The target becomes the first child at listTop 0, and
        // lastVisiblePosition = index - 1 makes fillBottom in onLayout begin with it. Current
        // children are removed without entering the pool.
        int count = adapter == null ? 0 : adapter.getCount();
        if (itemCount >= 0 && itemCount < count) {
            listTop = 0;
            scrollOffset = 0;
            firstVisiblePosition = itemCount;
            lastVisiblePosition = itemCount - 1;
            touchStartTop = 0;
            scroller.setMaxPosition(Float.MAX_VALUE);
            scroller.setMinPosition(-Float.MAX_VALUE);
            removeAllViewsInLayout();
            requestLayout();
            notifyScrollChanged();
        }
    }

    /**
     * 滚动变化通知回调触发（传递给OnScrollListener）
     */
    public void notifyScrollChanged() {
        // The visible count is the number of attached children, which includes the area filled
        // below the view.
        if (scrollListener != null) {
            scrollListener.onScroll(this, firstVisiblePosition, getChildCount(), itemCount);
        }
    }

    /**
     * 设置滚动状态变化分发（去重，仅状态变化时触发）
     *
     * @param scrollState 新的滚动状态
     */
    public void dispatchScrollState(int scrollState) {
        // The stored state only changes while a listener exists, so a listener set later still
        // gets the next state.
        if (scrollState != lastScrollState) {
            if (scrollListener != null) {
                lastScrollState = scrollState;
                scrollListener.onScrollStateChanged(this, scrollState);
            }
        }
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Unhooks the observer from the old adapter before switching, then resets position, scale
        // and pool; a fresh FlingScroller also drops any running animation and bounds.
        if (this.adapter != null && dataObserver != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        recycledViews.clear();
        if (this.adapter != null) {
            dataObserver = new DataObserver();
            this.adapter.registerDataSetObserver(dataObserver);
            itemCount = this.adapter.getCount();
        }
        listLeft = 0;
        listTop = 0;
        scrollOffset = 0;
        firstVisiblePosition = 0;
        lastVisiblePosition = -1;
        listScale = 1.f;
        touchStartTop = 0;
        scroller = new FlingScroller();
        removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * No selection is tracked, so there is no selected view.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Takes the oldest pooled view, or null when the pool is empty, so getView gets no convert
     * view.
     */
    private View getCachedView() {
        if (recycledViews.size() != 0) {
            return recycledViews.remove(0);
        }
        return null;
    }

    /**
     * 填充视图入口：分别填充底部和顶部方向的View。
     */
    private void fillViews(int gap) { // 填充视图入口，分别填充底部和顶部
        // Needs at least one child; both directions use the same gap shift.
        fillBottom(getChildAt(getChildCount() - 1).getBottom(), gap);
        fillTop(getChildAt(0).getTop(), gap);
    }

    /**
     * 填充底部视图：从当前最后一个可见View向下补充新View，直到屏幕填满。
     *
     * @param bottom 当前列表底部边缘坐标
     * @param gap    滚动产生的空隙（正值表示有空隙需要填充）
     */
    private void fillBottom(int bottom, int gap) { // 填充底部不可见view
        while (true) {
            // Stops once the shifted bottom reaches one display height past the view bottom or the
            // last adapter item is placed, e.g. height 1000 and displayHeight 2000 keep loading
            // until bottom + gap reaches 3000.
            if (bottom + gap >= getHeight() + displayHeight || lastVisiblePosition >= adapter.getCount() - 1) {
                break;
            }
            lastVisiblePosition++;
            if (lastVisiblePosition >= 0) {
                View child = getCachedView();
                boolean needsLayout;
                // A pooled view whose width already equals the scaled width keeps its measurement
                // and is only moved; otherwise, or if getView requested layout, it is measured and
                // laid out.
                if (child != null && child.getWidth() == (int) (getWidth() * listScale)) {
                    needsLayout = false;
                } else {
                    needsLayout = true;
                }
                child = adapter.getView(lastVisiblePosition, child, this);
                if (needsLayout || child.isLayoutRequested()) {
                    needsLayout = true;
                }
                // Flag 0 appends the child after the current last one.
                addChildMeasured(child, 0, needsLayout);
                if (needsLayout) {
                    int left = listLeft;
                    int top = bottom + gap;
                    child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
                } else {
                    // The offsets move the reused child from its old place to listLeft and bottom
                    // + gap without re-measuring.
                    int left = listLeft - child.getLeft();
                    int top = bottom + gap - child.getTop();
                    child.offsetLeftAndRight(left);
                    child.offsetTopAndBottom(top);
                }
                // The divider padding sits inside this measured height, not added to it.
                bottom += child.getMeasuredHeight();
            }
        }
    }

    /**
     * 填充顶部视图：从当前第一个可见View向上补充新View，直到屏幕填满。
     *
     * @param top list顶部边缘坐标
     * @param gap 滚动产生的空隙
     */
    private void fillTop(int top, int gap) { // 填充顶部不可见view
        while (true) {
            // Fills upward only until the shifted top reaches the view top or item 0 is placed, so
            // no extra area is preloaded above, unlike fillBottom.
            if (top + gap <= 0 || firstVisiblePosition <= 0) {
                return;
            }
            firstVisiblePosition--;
            View child = getCachedView();
            boolean needsLayout;
            boolean widthChanged;
            if (child != null && child.getWidth() == (int) (getWidth() * listScale)) {
                widthChanged = false;
            } else {
                widthChanged = true;
            }
            child = adapter.getView(firstVisiblePosition, child, this);
            if (widthChanged || child.isLayoutRequested()) {
                needsLayout = true;
            } else {
                needsLayout = false;
            }
            // Flag 1 inserts at index 0, keeping children in adapter order.
            addChildMeasured(child, 1, needsLayout);
            if (needsLayout) {
                int left = listLeft;
                int bottom = top + gap;
                child.layout(left, bottom - child.getMeasuredHeight(), left + child.getMeasuredWidth(), bottom);
            } else {
                int left = listLeft - child.getLeft();
                int bottom = top + gap - child.getBottom();
                child.offsetLeftAndRight(left);
                child.offsetTopAndBottom(bottom);
            }
            top -= child.getMeasuredHeight();
            // scrollOffset shrinks by the new child's height, so the new first child's top stays
            // at listTop + scrollOffset.
            scrollOffset -= child.getMeasuredHeight();
        }
    }

    /**
     * 添加子View到容器并进行测量。
     *
     * @param child 要添加的子View
     * @param flag  添加到底部(0)或顶部(1)
     * @param force 是否强制重新测量
     */
    private void addChildMeasured(View child, int flag, boolean force) { // 填充顶部或底部
        // Layout params are required because their width and height give the child's aspect ratio.
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            throw new RuntimeException("child view mast have LayoutParams!!!");
        }
        int index = -1;
        if (flag == 1) {
            index = 0;
        }
        // Half the divider goes above and half below, e.g. 10 gives 5 and 5; an odd value loses
        // one pixel, 7 giving 3 and 3.
        child.setPadding(0, dividerHeight >> 1, 0, dividerHeight >> 1);
        // The final true suppresses the requestLayout that adding a view would otherwise trigger,
        // since this runs during layout or scrolling.
        addViewInLayout(child, index, lp, true);
        if (force) {
            // Exact specs at the scaled width and at the height from the params ratio, computed in
            // float and then truncated.
            child.measure(MeasureSpec.makeMeasureSpec((int) (getWidth() * listScale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (getWidth() * listScale * lp.height / lp.width), MeasureSpec.EXACTLY));
        }
    }


    public void setOverScrollListener(LifecycleCallback overScrollListener) {
        this.overScrollListener = overScrollListener;
    }

    /**
     * 将添加的子View加入到容器（addView）
     *
     * @param child   要添加的子View
     * @param flag    添加到底部(0)或顶部(1)
     */
    private void addChild(View child, int flag) {
        addChildMeasured(child, flag, true);
    }

    /**
     * 检查缩放是否需要回弹到合理范围（超出1f~MAX_SCALE后启动动画恢复）。
     */
    private void snapScaleToRange() {
        // Animates back into range over 400 ms, e.g. 0.9 starts a +0.1 zoom and 3.4 a -0.4 zoom;
        // scales within 1..3 are left alone.
        if (listScale < NORMAL_SCALE) {
            // The scroller's scale is synced to the live scale before startZoom reads it as the
            // start value.
            scroller.currentScale = listScale;
            scroller.startZoom(NORMAL_SCALE - listScale, 400);
            invalidate();
        } else if (listScale > MAX_SCALE) {
            scroller.currentScale = listScale;
            scroller.startZoom(MAX_SCALE - listScale, 400);
            invalidate();
        }
    }

    /**
     * 检测滑动是否超出阈值，决定是否转为拖拽模式。
     *
     * @param ev 当前触摸事件
     * @return true表示已触发拖拽模式
     */
    private boolean startDragIfMoved(MotionEvent ev) {
        // Inside the square of ±touchSlop around the anchor nothing changes; leaving it switches
        // to drag and moves the anchor to the current point.
        int dx = (int) ev.getX();
        int dy = (int) ev.getY();
        if (dx >= lastTouchX - touchSlop && dx <= lastTouchX + touchSlop
                && dy >= lastTouchY - touchSlop && dy <= lastTouchY + touchSlop) {
        } else {
            lastTouchX = (int) ev.getX();
            lastTouchY = (int) ev.getY();
            touchMode = TOUCH_DRAG;
            return true;
        }
        return false;
    }

    /**
     * 手指抬起后结束拖拽：吸附缩放范围，有速度时开始惯性滚动。
     */
    private void startFling(float vx, float vy) {
        // The tracker is released here whatever the velocity, since every down obtains a new one.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        touchMode = TOUCH_NONE;
        // Scale snapping comes first; if it starts a zoom, isZoomFinished is false and no fling
        // begins.
        snapScaleToRange();

        if (scroller.isZoomFinished() && (vx != 0 || vy != 0)) {
            // The fling starts at the current listLeft and listTop, and touchStartTop is reset to
            // listTop. Because scrollContent gets positionX - touchStartLeft and positionY -
            // touchStartTop, the content lands at the scroller's absolute positions. One step runs
            // now and dispatchDraw runs the rest.
            scroller.setFlingState(listLeft, vx, listTop, vy, SystemClock.uptimeMillis());
            touchStartTop = getChildAt(0).getTop() - scrollOffset;
            scroller.stepToTime(SystemClock.uptimeMillis());
            scrollContent((int) (scroller.getPositionX() - touchStartLeft),
                    (int) scroller.getPositionY() - touchStartTop);
        }
    }

    /**
     * 按下触摸事件处理：记录初始坐标和触摸状态。
     *
     * @param ev 触摸事件
     * @param handledByDetector 点击追踪检测器是否已处理
     */
    private void handleTouchDown(MotionEvent ev, boolean handledByDetector) {
        // Pending until movement leaves the slop, so a tap does not scroll.
        touchMode = TOUCH_PENDING;
        // While any zoom, timed scroll or fling is still in progress, the double-tap detector is
        // reset.
        if (!scroller.isSettled()) {
            doubleTapDetector.reset();
        }
        // A down the detector reports as handled leaves running animations going; any other down
        // stops zoom, timed scroll and fling.
        if (!handledByDetector) {
            scroller.stopAnimation();
        }
        lastTouchX = (int) ev.getX();
        lastTouchY = (int) ev.getY();
        // getChildAt(0) exists because onTouchEvent returns early with no children; the value
        // equals listTop.
        touchStartTop = getChildAt(0).getTop() - scrollOffset;
        touchStartLeft = listLeft;
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    /**
     * 缩放模式切换入口：双指缩放模式初始化。
     *
     * @param ev 第二指按下事件
     */
    private void beginPinch(MotionEvent ev) {
        // All motion stops, so the pinch starts from a still layout.
        scroller.stopAnimation();
        int x0 = (int) ev.getX();
        int y0 = (int) ev.getY();
        int x1 = (int) ev.getX(1);
        int y1 = (int) ev.getY(1);
        // The focus is the midpoint of the two pointers and stays fixed for the whole pinch.
        focusX = (x0 + x1) / 2;
        focusY = (y0 + y1) / 2;
        int dx = x1 - x0;
        int dy = y1 - y0;
        initialSpan = (float) Math.sqrt(dx * dx + dy * dy);
        initialScale = listScale;
        touchMode = TOUCH_ZOOM;
    }

    /**
     * 双指抬起（多指松开），结束双指缩放并吸附缩放范围。
     *
     * @param ev 抬起事件
     */
    private void onPointerUp(MotionEvent ev) { // 双指抬起
        // Lifting any finger ends the pinch; a remaining finger does not drag until a new down,
        // since moves in TOUCH_NONE are ignored.
        touchMode = TOUCH_NONE;
        snapScaleToRange();
    }

    /**
     * 回收屏幕外的子View（top出屏幕顶部/bottom出屏幕底部的View加入回收池）。
     *
     * @param gap 当前偏移量
     */
    private void recycleOffscreenViews(int gap) { // 回收视图（当前位置），gap为不可见区域高度
        // At least one child is always kept, so fillViews can still read the first and last child
        // afterwards.
        int childCount = getChildCount();
        View child;
        if (childCount > 1) {
            child = getChildAt(0);
            // Top children whose shifted bottom is above 0 go to the pool, and scrollOffset grows
            // by each height to keep the first child's top at listTop + scrollOffset.
            while (child != null && child.getBottom() + gap < 0) {
                removeViewInLayout(child);
                childCount--;
                recycledViews.add(child);
                firstVisiblePosition++;
                scrollOffset += child.getMeasuredHeight();
                if (childCount > 1) {
                    child = getChildAt(0);
                } else {
                    child = null;
                }
            }
        }
        if (childCount > 1) {
            child = getChildAt(childCount - 1);
            // Bottom children are dropped only when their shifted top lies more than one display
            // height below the view, matching the preload depth of fillBottom.
            while (child != null && child.getTop() + gap > getHeight() + displayHeight) {
                removeViewInLayout(child);
                childCount--;
                recycledViews.add(child);
                lastVisiblePosition--;
                if (childCount > 1) {
                    child = getChildAt(childCount - 1);
                } else {
                    child = null;
                }
            }
        }
    }

    /**
     * 配置变化（如屏幕旋转）时重置布局状态，清除所有子View并重新请求布局。
     *
     * @param newConfig 新的系统配置
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Keeps the first visible index, clamped into range, and the scale, but resets the
        // vertical position so that item starts at the view top; all children go to the pool and
        // the next layout rebuilds.
        listTop = 0;
        scrollOffset = 0;
        if (itemCount <= 0) {
            firstVisiblePosition = 0;
            lastVisiblePosition = -1;
        } else {
            firstVisiblePosition = Math.min(itemCount - 1, Math.max(firstVisiblePosition, 0));
            lastVisiblePosition = firstVisiblePosition - 1;
        }
        scroller.setMaxPosition(Float.MAX_VALUE);
        scroller.setMinPosition(-Float.MAX_VALUE);
        int j = getChildCount();
        if (j > 0) {
            for (int i = 0; i < j; i++) {
                View child = getChildAt(i);
                recycledViews.add(child);
            }
        }
        removeAllViewsInLayout();
        requestLayout();
        notifyScrollChanged();
    }

    /**
     * 绘制分发：处理惯性滚动、缩放动画帧更新。
     *
     * @param canvas 画布
     */
    @Override
    public void dispatchDraw(Canvas canvas) {//处理惯性滑动
        // One animation step per frame in a fixed order: zoom, then timed scroll, then fling.
        // Scroll and fling only advance once any zoom has ended, and fling only after a timed
        // scroll has ended.
        if (getChildCount() > 0) {
            if (scroller.advanceZoom()) {
                // previousScale and currentScale are consecutive frame values, so applyScale
                // rescales by their ratio.
                applyScale(scroller.previousScale, scroller.currentScale);
            }
            // 平滑滚动
            if (scroller.isZoomFinished() && scroller.advanceScroll()) {
                // lastDelta is the total displacement since the scroll began, matching
                // scrollContent's use of touchStartTop as anchor.
                scrollContent(0, scroller.lastDelta);
            }
            if (scroller.isZoomFinished()
                    && scroller.isScrollFinished()
                    && !scroller.isVelocityLow()) {
                // Re-anchoring at listTop makes positionY - touchStartTop move the content to
                // positionY.
                touchStartTop = getChildAt(0).getTop() - scrollOffset;
                scroller.stepToTime(SystemClock.uptimeMillis());
                scrollContent((int) (scroller.getPositionX() - touchStartLeft),
                        (int) scroller.getPositionY() - touchStartTop);
            }
            if ((touchMode == TOUCH_NONE || touchMode == TOUCH_PENDING)
                    && scroller.isZoomFinished()
                    && scroller.isVelocityLow()
                    && scroller.isScrollFinished()) {
                // Idle is reported once nothing moves and no drag or pinch is active; repeats are
                // filtered in dispatchScrollState.
                dispatchScrollState(SCROLL_STATE_IDLE);
            }
        }
        // Children are drawn after this frame's positions are applied.
        super.dispatchDraw(canvas);
    }

    /**
     * 查找包含指定坐标的子View索引，找不到返回NO_POSITION。
     */
    private int findChildIndexAt(int x, int y) {
        // Hit rects are in this view's coordinates, so x and y must be too; the first matching
        // child in index order wins.
        if (hitRect == null) {
            hitRect = new Rect();
        }
        int j = getChildCount();
        for (int i = 0; i < j; i++) {
            getChildAt(i).getHitRect(hitRect);
            if (hitRect.contains(x, y)) {
                return i;
            }
        }
        return NO_POSITION;
    }

    /**
     * Maps a child index to an adapter position by adding firstVisiblePosition, then reports an
     * item click with the adapter's id.
     */
    private void clickItemAt(int x, int y) {
        int index = findChildIndexAt(x, y);
        if (index != NO_POSITION) {
            View child = getChildAt(index);
            int position = firstVisiblePosition + index;
            long id = adapter.getItemId(position);
            performItemClick(child, position, id);
        }
    }

    /**
     * 双击缩放：非100%时平滑恢复到100%，否则平滑放大0.5倍。
     */
    private void resetScale() {
        // A double tap toggles the zoom: any scale other than 1 animates back to 1, and scale 1
        // animates by +0.5 to 1.5, both over 400 ms around the focus set by onDoubleClick.
        if (listScale != 1.f) {
            scroller.currentScale = listScale;
            scroller.startZoom(1.f - listScale, 400);
            invalidate();
        } else if (listScale == 1.f) {
            scroller.currentScale = listScale;
            scroller.startZoom(0.5f, 400);
            invalidate();
        }
    }

    /**
     * 处理主滑动事件分发（onTouchEvent）：分发按下/移动/抬起/双指缩放等事件。
     *
     * @param ev 触摸事件
     * @return true表示事件已被消费
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) { // 滑动事件分发
        // With no children no touch is handled, which also keeps getChildAt(0) non-null in the
        // helpers below.
        if (getChildCount() == 0) {
            return false;
        }
        // The detector sees the event first; for a down its result decides whether animations are
        // stopped.
        boolean handledByDetector = doubleTapDetector.onTouchEvent(ev);
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                handleTouchDown(ev, handledByDetector);
                break;
            case MotionEvent.ACTION_MOVE:
                // Move handling depends on the mode: pending waits for the slop, drag scrolls by
                // distance from the anchor, zoom updates the pinch scale.
                if (touchMode == TOUCH_PENDING) {
                    startDragIfMoved(ev);
                } else if (touchMode == TOUCH_DRAG) {
                    velocityTracker.addMovement(ev);
                    // Distances are measured from the anchor, not from the previous event;
                    // scrollContent adds them to touchStartLeft and touchStartTop.
                    int moveX = (int) ev.getX() - lastTouchX;
                    int moveY = (int) ev.getY() - lastTouchY;
                    scrollContent(moveX, moveY);
                } else if (touchMode == TOUCH_ZOOM) {
                    handlePinchMove(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
                float xVelocity = 0;// 松开手指，x和y方向的速度
                float yVelocity = 0;
                // Velocity is only measured after a real drag; a tap or pinch ends with zero
                // velocity and so no fling.
                if (touchMode != TOUCH_PENDING && touchMode == TOUCH_DRAG) {
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(VELOCITY_UNITS);
                    xVelocity = velocityTracker.getXVelocity();
                    yVelocity = velocityTracker.getYVelocity();
                }

                // Overscroll on release: if the finger moved more than 50 px vertically from the
                // anchor, touchStartTop plus that distance is compared with the bounds. Example:
                // maxPosition 0, touchStartTop -20 and a 120 px pull down give 100, which reports
                // top overscroll.
                int rawY = (int) ev.getY() - lastTouchY;
                if (Math.abs(rawY) > 50) {
                    int postion = (int) (touchStartTop + (int) ev.getY() - lastTouchY);
                    if (postion >= scroller.maxPosition) {
                        if (overScrollListener != null) {
                            overScrollListener.onOverScrollTop();
                        }
                    } else if (postion <= scroller.minPosition) {
                        if (overScrollListener != null) {
                            overScrollListener.onOverScrollBottom();
                        }
                    }
                }

                // startFling also ends the touch mode and snaps an out-of-range scale.
                startFling(xVelocity, yVelocity);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // An extra finger starts a pinch from pointers 0 and 1, whatever the current mode.
                beginPinch(ev);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(ev);
                break;
            default:
                // Any other action, such as cancel, ends the gesture with no velocity.
                startFling(0, 0);
                break;
        }
        // Every event is consumed while children exist.
        return true;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) { // 滚轮事件
        // Only scroll actions are handled here; others go to the superclass.
        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
            float axisDelta;
            // From API 18 the axis depends on the source: the vertical wheel for pointer devices,
            // AXIS_SCROLL for rotary encoders, 0 otherwise; earlier versions use a fixed -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (event.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
                    axisDelta = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                } else if (event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER)) {
                    axisDelta = event.getAxisValue(MotionEvent.AXIS_SCROLL);
                } else {
                    axisDelta = 0;
                }
            } else {
                axisDelta = -1;
            }

            // Pixels per unit are wheelScale, at least 64, so an axis value of 1 gives 64 px when
            // the system factor is smaller; a positive delta moves content down toward earlier
            // items.
            int wheelDelta = Math.round(axisDelta * wheelScale);
            if (wheelDelta != 0) {
                // The resulting move finishes after 16 ms.
                scrollByDelta(wheelDelta, 16);
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * 通过滚轮事件或外部手段滚动画面
     *
     * @param delta    滚动偏移量
     * @param duration 滚动动画时长
     */
    public void scrollByDelta(int delta, int duration) {
        // Any fling is cancelled first. A new delta is dropped while an earlier timed scroll is
        // still running; otherwise the anchors are set to the current position and startEdgeScroll
        // trims the distance at the list ends.
        int childCount = getChildCount();
        if (childCount < 1) {
            return;
        }
        scroller.resetVelocity();
        if (scroller.isScrollFinished()) {
            touchStartTop = getChildAt(0).getTop() - scrollOffset;
            touchStartLeft = listLeft;
            startEdgeScroll(delta, duration);
        }
    }

    /**
     * View布局回调（onLayout）：填充子View、处理needsRelayout标志和回收逻辑。
     *
     * @param changed 布局参数是否发生变化
     * @param l       左
     * @param t       上
     * @param r       右
     * @param b       下
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Without an adapter nothing is laid out.
        if (adapter == null) {
            return;
        }
        // 数据变化时从原第一个子View的位置开始重新填充
        int usedHeight = listTop;
        // After a data change the whole child set is rebuilt, starting at the old first child's
        // top.
        if (needsRelayout) {
            if (getChildCount() > 0) {
                usedHeight = getChildAt(0).getTop();
            }
            removeAllViewsInLayout();
        }
        // Otherwise existing children are kept and only the edges are recycled and filled.
        if (getChildCount() == 0) {
            fillBottom(usedHeight, 0);
        } else {
            // 回收不可见子view
            int childTop = getChildAt(0).getTop() - scrollOffset;
            int recycleOffset = listTop - childTop;
            recycleOffscreenViews(recycleOffset);
            fillViews(recycleOffset);
        }
        // layoutChildren then re-measures every child at the current scale and restacks them from
        // listTop + scrollOffset.
        layoutChildren();
        invalidate();
        // Cleared last, so the flag covers the whole pass.
        needsRelayout = false;
    }

    /**
     * 布局子View：设置每个子View的位置和大小，并处理顶部padding和缩放偏移。
     */
    private void layoutChildren() {
        int childCount = getChildCount();
        if (childCount < 1) {
            return;
        }
        // Children are stacked edge to edge in index order; each height comes from the params
        // aspect ratio at the scaled width, using integer division.
        int top = listTop + scrollOffset;
        int i = 0;
        int j = getChildCount();
        while (i < j) {
            View child = getChildAt(i);
            int newWidth = (int) (getWidth() * listScale);
            int newHeight = (newWidth * child.getLayoutParams().height) / child.getLayoutParams().width;
            int left = listLeft;
            child.measure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
            int bottom = top + newHeight;
            child.layout(left, top, left + newWidth, bottom);
            top = bottom;
            i++;
        }
        //上下翻页 顶部需要留出挖孔高度
        if (DiffShapeScreenUtil.mIsDiffScreen && pendingTopPadding) {
            //第一个格子优先处理顶部距离 保证能滑到顶部
            if (getFirstVisiblePosition() == 0 && DiffShapeScreenUtil.getTopPadding() != 0) {
                // On a cutout screen, at the first layout with children, item 0 is pushed down by
                // the cutout's top padding through the normal scroll path; every branch clears the
                // flag, so this runs at most once per view.
                scrollContent(0, DiffShapeScreenUtil.getTopPadding());
                pendingTopPadding = false;
            } else {
                pendingTopPadding = false;
            }
        } else {
            pendingTopPadding = false;
        }
        // Skipped during a pinch. If the stacked children end above the view bottom, a scroll by
        // the gap is posted 100 ms later; it goes through scrollContent's clamping and fill,
        // relative to touchStartTop.
        if (touchMode != TOUCH_ZOOM) {
            if (top < getHeight()) {// 没有铺满，再填充一次
                final int gap = getHeight() - top;
                // The gap is captured now, while the layout may change before the runnable runs.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollContent(0, gap);
                    }
                }, 100);
            }
        }
    }

    /**
     * 测量回调：触发双击检测器的尺寸变更通知。
     *
     * @param widthMeasureSpec  宽度测量规格
     * @param heightMeasureSpec 高度测量规格
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The detector is given the measured size after each measure pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        doubleTapDetector.updateBounds(
                getMeasuredWidth(), getMeasuredHeight());
    }

    /**
     * 数据集变化监听回调：数据刷新/失效时修正可见位置并重新布局。
     */
    public class DataObserver extends DataSetObserver {
        /**
         * Bounds are reopened because the list ends may have moved. A full rebuild is only
         * requested when the data became empty, item 0 is the first child, or the old last item
         * was among the children; otherwise the next layout keeps the current children and fills
         * around them.
         */
        @Override
        public void onChanged() {
            scroller.setMaxPosition(Float.MAX_VALUE);
            scroller.setMinPosition(-Float.MAX_VALUE);
            int oldItemCount = itemCount;
            itemCount = adapter.getCount();
            if (itemCount == 0) {
                firstVisiblePosition = 0;
                lastVisiblePosition = -1;
                needsRelayout = true;
            } else if (firstVisiblePosition == 0 || lastVisiblePosition == oldItemCount - 1) {
                // The first index is clamped into the new range and the last set one below it, so
                // fillBottom restarts at the first index.
                firstVisiblePosition = Math.min(itemCount - 1, Math.max(firstVisiblePosition, 0));
                lastVisiblePosition = firstVisiblePosition - 1;
                needsRelayout = true;
            }
            requestLayout();
        }

        /**
         * Unlike onChanged, this always rebuilds, clamping the first index into the new count.
         */
        @Override
        public void onInvalidated() {
            scroller.setMaxPosition(Float.MAX_VALUE);
            scroller.setMinPosition(-Float.MAX_VALUE);
            itemCount = adapter.getCount();
            if (itemCount == 0) {
                firstVisiblePosition = 0;
                lastVisiblePosition = -1;
            } else {
                firstVisiblePosition = Math.min(itemCount - 1, Math.max(firstVisiblePosition, 0));
                lastVisiblePosition = firstVisiblePosition - 1;
            }
            needsRelayout = true;
            requestLayout();
        }

        public DataObserver() {

        }
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstVisiblePosition;
    }

    public int getListLeft() {
        return listLeft;
    }

    public int getListTop() {
        return listTop;
    }

    public float getListScale() {
        return listScale;
    }

    /**
     * Listener callback registered with the detector in initialize; zoom only runs when
     * CartoonHelper.isDoubleClickZoomable() is true, and the tap point becomes the zoom focus.
     */
    @Override
    public void onDoubleClick(int x, int y) {
        if (CartoonHelper.isDoubleClickZoomable()) { //启用缩放时才进行点击缩放操作
            this.focusX = x;
            this.focusY = y;
            resetScale();
        }
    }

    /**
     * 设置条目间分割线高度。
     *
     * @param dividerHeight 分割线高度
     */
    public void setDividerHeight(int dividerHeight) {
        // Applied to views as they are added, so already attached children keep their previous
        // padding until they are added again.
        this.dividerHeight = dividerHeight;
    }

    /**
     * A new listener immediately receives the current positions.
     */
    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        notifyScrollChanged();
    }

    /**
     * Only forwarded to the detector.
     */
    public void setReadModeByPage(boolean isPage) {
        doubleTapDetector.setReadModeByPage(isPage);
    }

    private void initialize(Context context) {
        // Preload depth used by fillBottom and recycleOffscreenViews.
        this.displayHeight = DeviceInfor.DisplayHeight();
        scroller = new FlingScroller();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The wheel scale is the platform vertical scroll factor, raised to 64 if smaller.
        wheelScale = Math.max(ViewConfigurationCompat.getScaledVerticalScrollFactor(
                ViewConfiguration.get(context), context), 64);
        // The detector uses the same slop as drag detection, plus the platform double-tap timeout
        // and slop.
        doubleTapDetector = new DoubleClickDetector(
                touchSlop,
                ViewConfiguration.getDoubleTapTimeout(),
                ViewConfiguration.get(getContext()).getScaledDoubleTapSlop()
        );
        doubleTapDetector.setDoubleClickListener(this);
    }

    public interface OnScrollListener {
        /**
         * These values match the view's private SCROLL_STATE_* constants, so either set can go to
         * dispatchScrollState.
         */
        int SCROLL_STATE_IDLE = 0;            // 滚动停止

        int SCROLL_STATE_TOUCH_SCROLL = 1;    // 手指拖动滚动

        int SCROLL_STATE_FLING = 2;           // 惯性滚动

        /**
         * 滚动回调
         *
         * @param view             View对象
         * @param firstVisibleItem 第一个可见列表项的index
         * @param visibleItemCount 屏幕可见的item数量
         * @param totalItemCount   列表项目总数 （注：不是可见的item总数）
         */
        void onScroll(AdapterView<?> view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

        /**
         * 滚动状态改变时的回调
         *
         * @param view        View对象
         * @param scrollState 当前滚动状态
         */
        void onScrollStateChanged(AdapterView<?> view, int scrollState);
    }

    /**
     * Holds three kinds of motion: a velocity fling (positionX/Y, velocityX/Y, friction), a timed
     * scroll (startPos, flingDistance, currentPos, lastDelta) and a timed zoom (startValue,
     * distance, currentScale, previousScale). The timed kinds share duration, startTime and
     * invDuration, so starting one resets the clock the other reads. It has no timer of its own;
     * dispatchDraw polls it each frame.
     */
    public class FlingScroller {
        /**
         * Vertical bounds in listTop units, open by default; updateScrollBounds narrows them and
         * several resets reopen them.
         */
        public float maxPosition = Float.MAX_VALUE;

        public float minPosition = -Float.MAX_VALUE;

        public float startValue;

        public long lastUpdateTime = 0L;

        /**
         * Must hold the view's scale before startZoom, which takes it as the start value.
         */
        public float currentScale;

        public float previousScale;

        private int duration;

        private float flingDistance;

        private long startTime;

        private int lastDelta;

        private int startPos;

        private int currentPos;

        private float invDuration;

        public float distance;

        public boolean scrollFinished = true;

        private boolean zoomFinished = true;

        public float positionX;

        public float positionY;

        /**
         * Velocity multiplier applied once per fling step, chosen from the vertical speed in
         * stepToTime.
         */
        private float friction = 0.975f;

        public double reserved = 0d;

        public float velocityX;

        public float velocityY;

        private int stepSize;//每一步大小

        private Interpolator interpolator = new DecelerateInterpolator();

        /**
         * Returns true while animating and on the final frame, so the end position is applied
         * once. Example: 100 px over 400 ms; at 200 ms DecelerateInterpolator gives 1-(1-0.5)^2 =
         * 0.75, so lastDelta is 75.
         */
        public boolean advanceScroll() {
            if (this.scrollFinished) {
                return false;
            }
            int timespan = (int) (SystemClock.uptimeMillis() - this.startTime);
            if (timespan < this.duration) {
                float percent = interpolator.getInterpolation(
                        timespan * this.invDuration);

                this.currentPos = this.startPos + Math.round(
                        percent * this.flingDistance);
                this.lastDelta = this.currentPos - this.startPos;
            } else {
                // The last frame lands on the exact distance, with no rounding drift.
                this.currentPos = (int) (this.startPos + this.flingDistance);
                this.lastDelta = this.currentPos - this.startPos;
                this.scrollFinished = true;
            }
            return true;
        }

        /**
         * Ends zoom and scroll where they are and zeroes the fling velocity; positions are kept.
         */
        public void stopAnimation() {
            finishZoom();
            finishScroll();
            resetVelocity();
        }

        public void finishZoom() {
            this.zoomFinished = true;
        }

        /**
         * Same timing as advanceScroll, e.g. 1.0 to 1.5 over 400 ms gives 1.375 at 200 ms;
         * previousScale holds the prior frame's value.
         */
        public boolean advanceZoom() {
            if (this.zoomFinished) {
                return false;
            }
            float percent;
            int timespan = (int) (SystemClock.uptimeMillis() - this.startTime);
            if (timespan < this.duration) {
                percent = interpolator.getInterpolation(
                        timespan * this.invDuration);

                previousScale = currentScale;
                currentScale = this.startValue + percent * this.distance;
            } else {
                previousScale = currentScale;
                currentScale = this.startValue + this.distance;
                this.zoomFinished = true;
            }
            return true;
        }

        public void resetVelocity() {
            velocityY = velocityX = 0;
        }

        public void finishScroll() {
            this.scrollFinished = true;
        }

        /**
         * True only when no zoom, timed scroll or fast fling is in progress.
         */
        public boolean isSettled() {
            return isZoomFinished()
                    && isVelocityLow()
                    && isScrollFinished();
        }

        public boolean isZoomFinished() {
            return zoomFinished;
        }

        public float getPositionX() {
            return positionX;
        }

        public float getPositionY() {
            return positionY;
        }

        public float getVelocityX() {
            return velocityX;
        }

        public float getVelocityY() {
            return velocityY;
        }

        /**
         * Below 50 px/s on both axes counts as stopped, and dispatchDraw stops stepping the fling.
         */
        public boolean isVelocityLow() {
            return Math.abs(velocityY) < 50.f && Math.abs(velocityX) < 50.f;
        }

        public boolean isScrollFinished() {
            return scrollFinished;
        }

        /**
         * Moves by velocity times elapsed seconds, then multiplies the velocity by friction once
         * per call whatever the elapsed time. Example: vy 5000 over 16 ms moves 80 px and leaves
         * 4875 at friction 0.975.
         */
        public void stepFling(int deltaMs) {

            positionY += velocityY * deltaMs / 1000;
            velocityY *= friction;

            float newPositionX = positionX + velocityX * deltaMs / 1000;
            positionX = newPositionX;
            velocityX *= friction;

            // Reaching a vertical bound stops vertical motion there.
            if (positionY <= minPosition) {
                positionY = minPosition;
                velocityY = 0;
            }

            if (positionY >= maxPosition) {
                positionY = maxPosition;
                velocityY = 0;
            }

            // Horizontal limits match scrollContent: 0 on one side and getWidth()*(1-listScale) on
            // the other, e.g. -1000 for width 1000 at scale 2.
            if (newPositionX >= 0) {
                positionX = 0;
                velocityX = 0;
            }

            int minPositionX = (int) (getWidth() * (1 - listScale));
            if (positionX <= minPositionX) {
                positionX = minPositionX;
                velocityX = 0;
            }
        }

        /**
         * Positions are the view's listLeft and listTop; velocities are in px/s from the
         * VelocityTracker.
         */
        public void setFlingState(float positionX, float velocityX,
                                  float positionY, float velocityY, long updateTime) {

            this.positionX = positionX;

            this.velocityX = velocityX;

            this.velocityY = velocityY;

            this.positionY = positionY;

            this.lastUpdateTime = updateTime;
        }

        public void stepToTime(long now) {
            //最大步长时间
            int deltaMs = (int) (now - lastUpdateTime);

            // Elapsed time is capped at MAX_FRAME_MS, so a late frame moves at most 20 ms worth.
            if (deltaMs > MAX_FRAME_MS) {
                deltaMs = MAX_FRAME_MS;
            }

            // Faster vertical flings decay more slowly: 30000 px/s and up uses 0.985, 15000 up to
            // 30000 uses 0.98, 4000 up to 15000 uses 0.975, and slower uses 0.94.
            int frictionSpeed = (int) Math.abs(velocityY);

            if (frictionSpeed >= 30000) {
                friction = 0.985f;
            } else if (frictionSpeed >= 15000 &&
                    frictionSpeed < 30000) {
                friction = 0.98f;
            } else if (frictionSpeed >= 4000 &&
                    frictionSpeed < 15000) {
                friction = 0.975f;
            } else {
                friction = 0.94f;
            }

            stepFling(deltaMs);

            // The timestamp advances after the step, so the next call measures from now.
            lastUpdateTime = now;
        }

        public FlingScroller() {

        }

        /**
         * Duration 0 applies the change at once and leaves zoom marked finished, so advanceZoom
         * never reports it; otherwise the animation runs from currentScale by distance.
         */
        public void startZoom(float distance, int duration) {
            if (duration == 0) {
                zoomFinished = true;
                previousScale = currentScale;
                currentScale = previousScale + distance;
            } else {
                zoomFinished = false;
                this.duration = duration;
                startTime = SystemClock.uptimeMillis();
                startValue = currentScale;
                this.distance = distance;
                invDuration = 1.0f / this.duration;
            }
        }

        private static final int MAX_FRAME_MS = 20;

        /**
         * Starts from currentPos, which startEdgeScroll sets to listTop first; lastDelta restarts
         * at 0.
         */
        public void startScroll(int fling, int duration) {
            scrollFinished = false;
            this.duration = duration;
            startTime = SystemClock.uptimeMillis();
            startPos = currentPos;
            this.flingDistance = fling;
            lastDelta = 0;

            invDuration = 1.0f / this.duration;
            stepSize = Math.round(flingDistance / (duration / 16));
        }

        public void setMaxPosition(float max) {
            maxPosition = max;
        }

        public void setMinPosition(float min) {
            minPosition = min;
        }

    }
}
