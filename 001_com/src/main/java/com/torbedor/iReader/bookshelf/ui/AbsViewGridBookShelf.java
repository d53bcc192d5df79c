/*
 * Base grid for bookshelf drag and drop: it turns touch coordinates into adapter positions and
 * animates the books that slide aside when a dragged book moves. Subclasses supply the counted
 * item total and the image padding. Position lookups first test the first child of each visible
 * row for the vertical band, then test that row's children for the column, and finally add
 * getFirstVisiblePosition to the child index. The shift, collapse and reverse animations derive
 * per-cell offsets from child sizes and getNumColumns, caching the column count in columnCount,
 * and each sets animationIdle back to true when it ends. Drag-state fields are public so
 * subclasses and the fragment can share them.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.LinkedList;

import app.core.AnimUtil;
import app.core.ShelfBookHolder;
import app.core.BookCoverListener;
import app.core.OnViewActionListener;
import app.core.VisibilityControl;

public abstract class AbsViewGridBookShelf extends GridView {

    private static final int ANIM_DURATION_MEDIUM = 250;
    public static final int ANIM_DURATION_SHORT = 200;
    public static final int ANIM_DURATION_LONG = 300;

    public static final int HORIZONTAL_GAP;// px
    static {
        // Computed once, when the class loads, from the application context.
        HORIZONTAL_GAP = Util.dipToPixel(IreaderApplication.getInstance(), 25);// 25
    }
    public static final int DRAG_PADDING;

    static {
        DRAG_PADDING = Util.dipToPixel2(APP.getAppContext(), 15);
    }

    public AbsViewGridBookShelf(Context context) {
        super(context);

        initDragLayout(context);
    }

    /**
     * This is the number of items that getPositionAt and both drop-position methods treat as laid
     * out; they use it in place of getChildCount.
     */
    public abstract int getFingureCount();

    /**
     * This padding is added to BookImageView.TOP_PADDING to find where a row's hit area starts.
     */
    public abstract int getImagePaddingTop();

    public static final int ANIM_DURATION_DEFAULT = 300; // 动画默认时长
    public static final int INVALID_INDEX = -1; // 无效的index
    public static final int INVALID_ID = -1; // 无效的id

    public static final float SCALE_ENLARGE = 1.1F;
    public static final float SCALE_SHRINK = 0.95F;
    public static final float SCALE_NORMAL = 1.0F;

    /**
     * These are static, so every grid instance shares them.
     */
    public static int itemWidth = 150;
    public static int itemHeight = 150;

    /**
     * This class never writes isDragging, the drag* fields or the down and move coordinates; they
     * are left for subclasses.
     */
    public boolean isDragging;
    public boolean animationIdle = true; // 是否为可接收事件的状态
    public boolean dragEnabled = true;

    public BookShelfFragment shelfFragment;
    public PopupWindow popupWindow;

    public BookDragView dragView;
    public ShelfBookHolder dragBook;
    public int dragFromPosition;
    public int dragToPosition;
    public int dropPosition;
    public int lastPosition;

    public int dragPosition = INVALID_INDEX;

    public int touchSlop;

    public BookCoverListener dragHost;
    public VisibilityControl dragController;
    public OnViewActionListener dragAnimator;

    public float downX;
    public float downY;
    // Grid top in window coordinates below the status bar; -1 until measured.
    public int mOffsetTop = -1;
    public float moveX;
    public float moveY;
    public float moveRawX;
    public float moveRawY;

    /**
     * 拖动 时 覆层
     */
    public FrameLayout dragLayout;

    public AbsViewGridBookShelf(Context context, AttributeSet attrs) {
        super(context, attrs);

        initDragLayout(context);
    }

    public AbsViewGridBookShelf(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initDragLayout(context);
    }

    /**
     * Set from getNumColumns at the start of each animation, and -1 until the first one runs.
     */
    private int columnCount = -1;
    public long downTime = 0;

    public int hoverPosition = -1;
    public float dragOffset = 0;
    public long lastAnimTime = 0;
    private View firstChildView;
    private Rect childRect = new Rect();

    /**
     * Caches the first child and the offset from a last-column cell to the next row's first cell
     * (x -width*(columns-1), y height). animateShiftItemsSet uses both for positions that have no
     * visible view. It reads columnCount, so an animation must already have set it.
     */
    private void initDragBounds() {
        View view = getChildAt(0);
        childRect = new Rect(-view.getWidth() * (columnCount - 1), view.getHeight(),
                0, 0);
        firstChildView = view;
    }

    /**
     * Animator version of animateShiftItems. Moving right, items fromPosition to toPosition-1 each
     * get the offset of the next cell; moving left, items fromPosition down to toPosition+1 get
     * the offset of the previous cell. All of them play together in one AnimatorSet, whose end
     * listener restores animationIdle.
     */
    @TargetApi(11)
    public void animateShiftItemsSet(int fromPosition, int toPosition) {
        this.columnCount = getNumColumns();
        boolean isMovingRight = toPosition > fromPosition;

        Rect bounds = new Rect();
        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                animationIdle = true;
                super.onAnimationEnd(animation);
            }
        };
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(listenerAdapter);

        LinkedList<Animator> animatorList = new LinkedList<Animator>();

        // 从前向后拖
        if (isMovingRight) {
            for (int i = fromPosition; i < toPosition; i++) {
                View view = getChildAt(i - getFirstVisiblePosition());

                if (view == null) {
                    // An off-screen position still adds an animator, using childRect and
                    // firstChildView from initDragBounds.
                    bounds.set(childRect);
                } else {
                    // Example with 4 columns, width 100 and height 150: position 7 ends its row
                    // because (7+1)%4==0, so its offset is x -300, y 150, the first cell of the
                    // next row. Position 5 just gets x 100.
                    if ((i + 1) % columnCount == 0) {
                        bounds.set(-view.getWidth() * (columnCount - 1),
                                view.getHeight(), 0, 0);
                    } else {
                        bounds.set(view.getWidth(), 0, 0, 0);
                    }
                }
                if (view == null) {
                    view = firstChildView;
                }
                animatorList.add(AnimUtil.createTranslateAnimator(view, bounds.left, bounds.right, bounds.top, bounds.bottom, Boolean.FALSE));
            }
        } else {
            // 从后向前拖
            for (int i = fromPosition; i > toPosition; i--) {
                View view = getChildAt(i - getFirstVisiblePosition());
                // Unlike the rightward case, positions without a visible view are skipped here.
                if (view != null) {
                    // For non-negative i, this is i % columnCount, so it picks the first column.
                    // That cell's previous cell is the last one of the row above, at x
                    // width*(columns-1), y -height.
                    if ((i + columnCount) % columnCount == 0) {
                        bounds.set(view.getWidth() * (columnCount - 1),
                                -view.getHeight(), 0, 0);
                    } else {
                        bounds.set(-view.getWidth(), 0, 0, 0);
                    }
                    animatorList.add(AnimUtil.createTranslateAnimator(view, bounds.left, bounds.right, bounds.top, bounds.bottom, Boolean.FALSE));
                }
            }
        }
        set.playTogether(animatorList);
        set.setDuration(ANIM_DURATION_DEFAULT);
        set.start();
    }

    public BookShelfFragment getBookShelfFragment() {
        return shelfFragment;
    }

    public void setBookShelfFragment(BookShelfFragment shelfFragment) {
        this.shelfFragment = shelfFragment;
    }

    /**
     * 根据坐标点获取Index
     */
    private int getPositionAt(int x, int y) {
        // Works on child indexes rather than adapter positions, so it resolves only rows that are
        // currently laid out.
        int row = -1;

        // 先判断position的行数
        int childCount = getFingureCount();
        // Steps one row at a time. A row matches when y lies between its first child's top plus
        // the image padding and that child's bottom, so touches in the top padding miss every row.
        for (int i = 0; i < childCount; i += getNumColumns()) {
            // 测试每行首个BookImageView
            View view = getChildAt(i);
            if (view != null) {
                if (y <= view.getBottom()
                        && y >= view.getTop() + getImagePaddingTop() + BookImageView.TOP_PADDING) {
                    row = i / getNumColumns();
                    break;
                }
            }
        }
        if (row == -1) {
            return INVALID_INDEX;
        }

        int col = -1;

        // 最后一行可能存在不满的情况
        int numColInRow = getNumColumns();// 拿到目前行数中每行多少个
        // Example: with 10 items in 4 columns, row 2 starts at child 8 and holds 10 % 4 = 2 items.
        // A full last row keeps the whole count, because the difference then equals the column
        // count.
        if ((childCount - getNumColumns() * row) < (getNumColumns())) {
            numColInRow = childCount % getNumColumns();
        }

        // Column boundaries sit at each item's right edge minus RIGHT_PADDING and HORIZONTAL_GAP.
        // The first column takes everything left of its boundary and the last takes everything
        // right of the previous one, so the row has no gaps. Reading child numColInRow - 2 is
        // valid because this branch has at least two columns.
        if (numColInRow != 1) {
            for (int i = 0; i < numColInRow; i++) {
                View view = getChildAt(getNumColumns() * row + i);
                if (view != null) {
                    if (i == (numColInRow - 1)) {
                        if (x >= getChildAt(getNumColumns() * row + numColInRow
                                - 2).getRight()
                                - BookImageView.RIGHT_PADDING - HORIZONTAL_GAP) {
                            col = i;
                            break;
                        }
                    } else if (i == 0) {
                        if (x <= view.getRight() - BookImageView.RIGHT_PADDING - HORIZONTAL_GAP) {
                            col = i;
                            break;
                        }
                    } else {
                        if (x <= view.getRight() - BookImageView.RIGHT_PADDING - HORIZONTAL_GAP
                                && x > getChildAt(getNumColumns() * row + i - 1).getRight()
                                - BookImageView.RIGHT_PADDING - HORIZONTAL_GAP) {
                            col = i;
                            break;
                        }
                    }
                }
            }
        } else {
            // 该行只有一个时直接取第一列
            col = 0;
        }
        if (row == -1 || col == -1) {
            return INVALID_INDEX;
        }
        return (getFirstVisiblePosition() + row * getNumColumns() + col);
    }

    @SuppressLint("InflateParams")
    private void initDragLayout(Context context) {
        // This is the platform's scaled distance a touch must move before it counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With no parent, the inflated layout root itself is returned and nothing is attached yet,
        // which is why the InflateParams lint warning is suppressed.
        dragLayout = (FrameLayout) inflater.inflate(
                R.layout.bookshelf_drag_layout, null, true);
    }

    /**
     * View-animation version of animateShiftItemsSet, using the same per-cell offsets and
     * ANIM_DURATION_LONG. Each item starts its own animation, and positions with no visible child
     * are skipped.
     */
    public void animateShiftItems(int fromPosition, int toPosition) {

        this.columnCount = getNumColumns();
        boolean isMovingRight = toPosition > fromPosition;

        Rect bounds = new Rect();
        Animation.AnimationListener listenerAdapter = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationIdle = true;
            }
        };

        // 从前向后拖
        if (isMovingRight) {
            for (int i = fromPosition; i < toPosition; i++) {
                View view = getChildAt(i - getFirstVisiblePosition());

                if (view != null) {
                    if ((i + 1) % columnCount == 0) {
                        bounds.set(-view.getWidth() * (columnCount - 1),
                                view.getHeight(), 0, 0);
                    } else {
                        bounds.set(view.getWidth(), 0, 0, 0);
                    }

                    // Only the last animated position, toPosition - 1, carries the listener that
                    // restores animationIdle.
                    if (i < toPosition - 1) {
                        AnimUtil.startTranslateAnimation(view, bounds.left, bounds.right, bounds.top, bounds.bottom, ANIM_DURATION_LONG, Boolean.FALSE, null);
                    } else {
                        AnimUtil.startTranslateAnimation(view, bounds.left, bounds.right, bounds.top, bounds.bottom, ANIM_DURATION_LONG, Boolean.FALSE, listenerAdapter);
                    }
                }
            }
        } else {
            // 从后向前拖
            for (int i = fromPosition; i > toPosition; i--) {
                View view = getChildAt(i - getFirstVisiblePosition());
                if (view != null) {
                    if ((i + columnCount) % columnCount == 0) {
                        bounds.set(view.getWidth() * (columnCount - 1),
                                -view.getHeight(), 0, 0);
                    } else {
                        bounds.set(-view.getWidth(), 0, 0, 0);
                    }
                    if (i > toPosition + 1) {
                        AnimUtil.startTranslateAnimation(view, bounds.left, bounds.right, bounds.top, bounds.bottom, ANIM_DURATION_LONG, Boolean.FALSE, null);
                    } else {
                        AnimUtil.startTranslateAnimation(view, bounds.left, bounds.right, bounds.top, bounds.bottom, ANIM_DURATION_LONG, Boolean.FALSE, listenerAdapter);
                    }
                }
            }
        }
    }


    /**
     * Walks from fromPosition down to toPosition inclusive and moves each visible item forward one
     * cell. A last-column item goes to the first column of the next row; any other item moves
     * right by one width plus Util.distance.
     */
    public void animateCollapseItems(int fromPosition, int toPosition) {

        this.columnCount = getNumColumns();

        Rect bounds = new Rect();
        Animation.AnimationListener listenerAdapter = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                animationIdle = true;
            }
        };

        // This is zero in this class; a subclass override adds vertical space to the row jump.
        int offsetY = getViewGridOffsetTop();

        for (int i = fromPosition; i >= toPosition; i--) {
            View view = getChildAt(i - getFirstVisiblePosition());

            if (view != null) {
                // This is zero exactly when i is in the last column. Example with 3 columns and
                // width 100, if Util.distance were 10: x becomes -220 and y becomes the height
                // plus offsetY; otherwise x is 110.
                if ((i + 1 + columnCount) % columnCount == 0) {
                    bounds.set(0, 0,
                            ((-view.getWidth() - Util.distance) * (columnCount - 1)),
                            view.getHeight() + offsetY);
                } else {
                    bounds.set(0, 0, view.getWidth() + Util.distance, 0);
                }

                // Both toPosition + 1 and toPosition carry the listener, so animationIdle resets
                // when the first of them ends.
                if (i > toPosition + 1) {
                    AnimUtil.startTranslateAnimation(view, bounds.left, bounds.right, bounds.top, bounds.bottom, ANIM_DURATION_MEDIUM, Boolean.TRUE, null);
                } else {
                    AnimUtil.startTranslateAnimation(view, bounds.left, bounds.right, bounds.top, bounds.bottom, ANIM_DURATION_MEDIUM, Boolean.TRUE, listenerAdapter);
                }
            }
        }
    }

    /**
     * Uses the same offsets as animateCollapseItems but without the getViewGridOffsetTop term.
     * They run as one AnimatorSet at ANIM_DURATION_MEDIUM, whose end listener restores
     * animationIdle.
     */
    public void animateReverseItems(int fromPosition, int toPosition) {
        this.columnCount = getNumColumns();

        Rect bounds = new Rect();
        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animationIdle = true;

                super.onAnimationEnd(animation);
            }
        };
        AnimatorSet set = new AnimatorSet();
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(listenerAdapter);

        LinkedList<Animator> animatorList = new LinkedList<Animator>();

        for (int i = fromPosition; i >= toPosition; i--) {
            View view = getChildAt(i - getFirstVisiblePosition());

            if (view != null) {
                if ((i + 1 + columnCount) % columnCount == 0) {
                    bounds.set(0, 0,
                            ((-view.getWidth() - Util.distance) * (columnCount - 1)),
                            view.getHeight());
                } else {
                    bounds.set(0, 0, view.getWidth() + Util.distance, 0);
                }

                animatorList.add(AnimUtil.createTranslateAnimator(view, bounds.left, bounds.right, bounds.top, bounds.bottom, Boolean.TRUE));
            }
        }

        set.playTogether(animatorList);
        set.setDuration(ANIM_DURATION_MEDIUM);
        set.start();
    }

    /** 模拟抢焦点的过程 设置 */
    public boolean suppressLayout = false;

    /**
     * A layout request made while the superclass handles the focus change is held back by
     * suppressLayout. The flag is cleared again afterwards either way.
     */
    @Override
    public void onFocusChanged(boolean gainFocus, int direction,
                                  Rect previouslyFocusedRect) {
        suppressLayout = true;
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        suppressLayout = false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void requestLayout() {
        // The flag is reset after every call, so only one request is dropped per setting. A second
        // request during the same focus change goes through.
        if (!suppressLayout)
            super.requestLayout();
        suppressLayout = false;
    }

    /**
     * A stricter variant of getPositionAt. It counts real children with getChildCount, excludes
     * the bottom text area from each row's band, and requires x to fall inside an item's side
     * padding. Touches in the gaps between items therefore return INVALID_INDEX.
     */
    public int getPositionAtPoint(int x, int y) {
        int row = -1;

        // 先判断position的行数
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i += getNumColumns()) {
            // 测试每行首个BookImageView
            View view = getChildAt(i);

            // A BookImageView reports its own reserved text height, and any other view falls back
            // to the shared BOTTOM_TEXT_RESERVE.
            int opBottom = 0;
            if (view instanceof BookImageView) {
                opBottom = ((BookImageView) view).getBottomTextReserveHeightPx();
            } else {
                opBottom = BookImageView.BOTTOM_TEXT_RESERVE;
            }

            if (y <= view.getBottom() - opBottom
                    && y >= view.getTop() + getImagePaddingTop() + BookImageView.TOP_PADDING) {
                row = i / getNumColumns();
                break;
            }
        }
        if (row == -1) {
            return INVALID_INDEX;
        }

        int col = -1;

        // 最后一行可能存在不满的情况
        int numColInRow = getNumColumns();// 拿到目前行数中每行多少个
        // Uses the same partial-last-row rule as getPositionAt: 7 items in 3 columns leave 7 % 3 =
        // 1 item in row 2.
        if ((childCount - getNumColumns() * row) < (getNumColumns())) {
            numColInRow = childCount % getNumColumns();
        }

        for (int i = 0; i < numColInRow; i++) {
            View view = getChildAt(getNumColumns() * row + i);
            // The left edge excludes the LEFT_PADDING strip, and the boundary at right minus
            // RIGHT_PADDING is included.
            if (x <= view.getRight() - BookImageView.RIGHT_PADDING
                    && x > view.getLeft() + BookImageView.LEFT_PADDING) {
                col = i;
                break;
            }
        }
        if (row == -1 || col == -1) {// not found
            return INVALID_INDEX;
        }

        return (getFirstVisiblePosition() + row * getNumColumns() + col);
    }

    /***
     * 获取item最上部Y轴位置 作为动画offsetY
     */
    public int getViewGridOffsetTop() {

        // Because this returns zero, animateCollapseItems adds no extra vertical shift unless a
        // subclass overrides it.
        return 0;
    }

    /**
     * Returns -1 when y is below the bottom of the last counted child, so a drop under the grid
     * has no target. Otherwise it defers to getPositionAt.
     */
    public int getDropPositionBounded(int x, int y) {
        int childCount = getFingureCount();
        View lastChildView = null;

        if (childCount > 0) {
            lastChildView = getChildAt(childCount - 1);
            if (y > lastChildView.getBottom()) {
                return -1;
            }
        }
        int nReturn = getPositionAt(x, y);

        return nReturn;
    }

    /**
     * 获取移动的位置
     */
    public int getDropPosition(int x, int y) {
        // Unlike getDropPositionBounded, a point below the last child clamps to that child's
        // adapter position. With first visible position 8 and 12 counted items, it returns 19.
        int childCount = getFingureCount();
        View lastChildView = null;
        int nReturn;
        if (childCount > 0) {
            lastChildView = getChildAt(childCount - 1);
            if (y > lastChildView.getBottom()) {
                return getFirstVisiblePosition() + childCount - 1;
            }
        }

        nReturn = getPositionAt(x, y);

        return nReturn;
    }

    public float getDownX() {
        return downX;
    }

    public float getDownY() {
        return downY;
    }

    @Override
    public int getNumColumns() {
        return super.getNumColumns();
    }

    /**
     * Returns the raw move y minus the value IMenu.getDetaStatusBar returns.
     */
    public float getMoveRawY() {
        float fDetaY = IMenu.getDetaStatusBar();

        return (moveRawY - fDetaY);
    }
}
