/*
 * A grid bookshelf view where the user can drag a cover to reorder the shelf, drop a book on a
 * folder, or drop a book on another book to make a new folder. A long press copies the cover into
 * a bitmap, places it on a BookDragView inside a full-screen PopupWindow, and then sends touch
 * events to that view. The drag view reports moves, releases and animation phases back through the
 * callback fields, so most of the logic here runs inside those callbacks. Each change writes shelf
 * orders and classes through DBAdapter, hides a slot through the adapter's VisibilityControl and
 * fires notifyListener so the owner reloads. On the next pre-draw it animates the items shifting.
 * A book can also be passed in through beginExternalDrag, and drawing tiles optional shelf
 * drawables behind the rows.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.ShelfBookHolder;
import app.core.BookCoverListener;
import app.core.Completion;
import app.core.DisplayStateCallback;
import app.core.DragEventCallback;
import app.core.DragMoveCallback;
import app.core.IntCallback;
import app.core.OnViewActionListener;
import app.core.ProgressStateCallback;
import app.core.BookAnimationCallback;
import app.core.BookBgAnimationListener;
import app.core.TouchCallback;
import app.core.VisibilityControl;

/**
 * Drag state shared by every handler here (dragView, dragBook, dragFromPosition, dragPosition,
 * dragToPosition, animationIdle, isDragging, downTime, popupWindow and the rest) is inherited from
 * AbsViewGridBookShelf, since this class does not declare it.
 */
public class ViewGridBookShelf extends AbsViewGridBookShelf {

    /**
     * Mode codes passed to BookDragView.setmMode. handleDragRelease sets MODE_READY on release and
     * the hide listener sets MODE_IDLE. animateDropIn also compares the source cover's start-view
     * state with MODE_READY.
     */
    private static final int MODE_ACTIVE = 1;
    private static final int MODE_IDLE = 0;
    private static final int MODE_READY = 1;

    /**
     * When set and its head reports scrolled, updateFirstPosition skips all measuring, so offsets
     * stay as they were before the head moved.
     */
    private ViewShelfHeadParent headParent;
    /**
     * Background drawables for the top area, each row and the dock strip. onDraw tiles them only
     * when all three are non-null, and updateTheme sets all three to null for a theme that is
     * neither default nor wood.
     */
    private Drawable shelfRowDrawable;
    private Drawable shelfTopDrawable;
    private Drawable shelfDockDrawable;
    /**
     * Vertical step between row tiles and dock strips. onDraw copies it from
     * BookImageView.MAX_VIEW_HEIGHT each time it draws the background.
     */
    private int shelfRowHeight = -1;
    private boolean drawShelfRows = true;
    private boolean drawShelfDock = true;
    /**
     * -1 means the finger is over no other slot. 0 means it is inside a target cover's inner rect,
     * where a release merges. 1 means it is beside a cover, where dwelling reorders.
     * handleDragRelease and handleTouchMove choose between merging and flying back by this value.
     */
    private int hoverMode = -1;
    /**
     * Position of the cover currently highlighted as a merge target, or -1. clearHoverState
     * unhighlights that cover and resets this to -1, so at most one cover is highlighted at a
     * time.
     */
    private int hoverPosition = -1;
    /**
     * Start scale for the next animateTo of the drag view. It becomes 1.1 when the pick-up (code
     * 10) and shrink (code 13) animations end, and 1.0 when the enlarge (code 14) animation ends
     * or resetState runs.
     */
    private float dragScale = 1.0f;
    /**
     * Makes dropBookOnShelf place an external book at most once. dropBookOnShelf sets it, and
     * beginExternalDrag clears it for the next book.
     */
    private boolean pendingMove = false;
    /**
     * Resource id read from styled attribute index 1 in initView. It is 0 when the view is built
     * without attributes or the attribute is absent.
     */
    private int backgroundResId;
    /**
     * Completed by notifyChanged after each database write or visibility change, so the owner can
     * reload adapter data before the next pre-draw.
     */
    private Completion notifyListener;
    /**
     * While true, updateFirstPosition and updateSecondPosition skip position capture. resetState
     * sets it back to false at each long press.
     */
    private boolean guideMode;
    private DrawCompleteListener drawCompleteListener;
    /**
     * Top padding of the grid, kept equal to the real padding by setPaddingTop.
     * updateFirstPosition adds half a cover height to it to get dropPosition, the upward
     * auto-scroll line.
     */
    private int gridOffsetTop;
    /**
     * Set by beginExternalDrag. While true, handleDragEvent returns at once and handleTouchMove
     * only stores the incoming event.
     */
    public boolean isExternalDrag;
    /**
     * True when the picked item is a folder. A folder cannot merge into another cover, so its
     * release always flies back, and hovering over a cover only resets hover state.
     */
    private boolean isFolderDrag;
    /**
     * mOffsetTop as it was at the last measure. updateFirstPosition measures again whenever
     * mOffsetTop is -1 or differs from this, so it keeps measuring until two passes give the same
     * value.
     */
    public int lastOffsetTop = -1;
    /**
     * Copy of the latest event seen during an external drag, obtained with MotionEvent.obtain. It
     * is recycled when replaced or in resetState, and folderDismissListener replays it.
     */
    private MotionEvent pendingEvent;
    // Last touch point of the current gesture; interaction is blocked while a drag animation runs.
    private float touchX;
    private float touchY;
    private boolean isInteractive = true;
    
    /**
     * Callback fired at the end of every dispatchDraw, after the children and the overscroll top
     * band have been drawn.
     */
    public interface DrawCompleteListener {
        void onDrawComplete();
    }

    /**
     * Registered on the fragment by attachFolderListener. When the fragment reports state 2 and an
     * event was stored during an external drag, that event goes through handleTouchMove again.
     */
    private DisplayStateCallback folderDismissListener = new DisplayStateCallback() {
        @Override
        public void onState(int i) {
            if (i == 2 && pendingEvent != null) {
                handleTouchMove(pendingEvent);
            }
        }
    };

    /**
     * Given to an external drag view by beginExternalDrag. While that view exists and is shown,
     * move events go to handleTouchMove and up events go to handleDragEvent with the gesture's
     * start Y and time. Other actions, or a hidden view, are ignored.
     */
    private TouchCallback gridShelfDragListener = new TouchCallback() {
        @Override
        public void onTouchAction(int i, MotionEvent motionEvent, float f, long j) {
            ImageView imageView;
            switch (i) {
                case MotionEvent.ACTION_MOVE:
                    imageView = dragView;
                    if (imageView != null && imageView.isShown()) {
                        handleTouchMove(motionEvent);
                        return;
                    }
                    return;
                case MotionEvent.ACTION_UP:
                    imageView = dragView;
                    if (imageView != null && imageView.isShown()) {
                        handleDragEvent(motionEvent, f, j);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    };

    private DragEventCallback dragAnimationListener = new DragEventCallback() {
        @Override
        public void onDragEvent(int phase, int animCode, int shelfOrder) {
            // Codes from the drag view's animations. Outer code 1 marks an animation start and
            // blocks interaction. Outer 2 (ACTION_MOVE is 2 and serves only as that number here)
            // marks its end. animCode is the code given to animateTo.
            switch (phase) {
                case 1:
                    isInteractive = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    isInteractive = true;
                    switch (animCode) {
                        // End of the pick-up animation started in startDrag. Vertical follow
                        // stops, later animations start from 1.1 scale, and the source cover loses
                        // its color filter and is reported to dragHost.
                        case 10:
                            dragView.canMoveY = false;
                            dragScale = 1.1f;
                            resetPressedBook();
                            break;
                        // End of the return to a visible source slot (animateBackToPosition).
                        // Auto-scroll stops, the adapter gets -100 in place of a hidden position,
                        // as at every drag end here, and animateDropIn reveals the source cover.
                        case 12:
                            stopAutoScroll();
                            dragView.canMoveX = false;
                            if (dragController != null) {
                                dragController.setInVisible(-100);
                            }
                            animateDropIn();
                            break;
                        // Codes 13 and 14 end the shrink and enlarge animations. dragScale records
                        // the scale the next animateTo starts from.
                        case 13:
                            dragScale = 1.1f;
                            break;
                        case 14:
                            dragScale = 1.0f;
                            break;
                        // End of the fly-off toward a source slot that is scrolled out of view. No
                        // cover needs revealing, so the popup is dismissed, posted so it runs
                        // after this animation callback returns.
                        case 15:
                            stopAutoScroll();
                            dragView.canMoveX = false;
                            if (dragController != null) {
                                dragController.setInVisible(-100);
                            }
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDragPopup();
                                }
                            });
                            break;
                        // An external book has landed on the shelf (code 31). shelfOrder is the
                        // shelf order chosen in animateDropToShelf, and it is written again here
                        // with the shelf class literal.
                        case 31:
                            dragView.canMoveX = false;
                            long bookId = dragBook.id;
                            dragBook.localUrl = "书架";
                            DBAdapter.getInstance().updateBookClass(bookId, "书架");
                            DBAdapter.getInstance().updateShelfItemAll(bookId, "书架", -1, shelfOrder, 1);
                            if (dragController != null) {
                                dragController.setInVisible(-100);
                            }
                            endDrag();
                            break;
                    }
            }
        }
    };

    /**
     * Set on the internal drag view in startDrag. Code 1 is a move, handled by handleMove, and
     * code 2 (written as ACTION_MOVE) is the release, handled by handleDragRelease.
     */
    private DragMoveCallback dragShelfListener = new DragMoveCallback() {
        @Override
        public void onDragMove(int i, MotionEvent motionEvent) {
            switch (i) {
                case 1:
                    handleMove(motionEvent);
                    return;
                case MotionEvent.ACTION_MOVE:
                    handleDragRelease();
                    return;
                default:
                    return;
            }
        }
    };

    /**
     * Scrolls the grid while a dragged cover is held near an edge, reposting itself every 10 ms.
     * It scrolls down when the finger is below the height minus half a cover plus 20 dp and more
     * content lies below. It scrolls up when the finger is above dropPosition and the first row is
     * not already resting DRAG_PADDING below the top padding. Each step shrinks the drag view and
     * clears hover. isDragging stays true while it scrolls so handleMove ignores moves, and the
     * first pass with nothing to scroll sets it false.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            ImageView imageView = dragView;
            if (imageView != null && imageView.isShown()
                    && touchY > getHeight() - BookImageView.COVER_HEIGHT / 2 + Util.dipToPixel2(getContext(), 20)
                    && (getLastVisiblePosition() != getCount() - 1
                    || getChildAt(getLastVisiblePosition() - getFirstVisiblePosition()).getTop() + BookImageView.MAX_VIEW_HEIGHT > getHeight())) {
                isDragging = true;
                smoothScrollBy(DRAG_PADDING, 10);
                postDelayed(autoScrollRunnable, 10);
                shrinkDragView();
                clearHoverState();
                return;
            }
            imageView = dragView;
            if (imageView != null && imageView.isShown() && touchY < ((float) dropPosition) && (!(getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop() + AbsViewGridBookShelf.DRAG_PADDING))) {
                boolean z;
                isDragging = true;
                int i = -AbsViewGridBookShelf.DRAG_PADDING;
                // The step is normally -DRAG_PADDING and the runnable reposts. When the first item
                // is position 0 and sits less than DRAG_PADDING above the padding, it scrolls
                // exactly that gap and does not repost, so the top ends flush. E.g., padding 0,
                // first top -10 and DRAG_PADDING 30 give one scroll of -10.
                if (getFirstVisiblePosition() != 0 || getChildAt(0).getTop() >= 0 || getChildAt(0).getTop() - getPaddingTop() <= -AbsViewGridBookShelf.DRAG_PADDING) {
                    z = true;
                } else {
                    i = getChildAt(0).getTop() - getPaddingTop();
                    z = false;
                }
                smoothScrollBy(i, 10);
                if (z) {
                    postDelayed(autoScrollRunnable, 10);
                }
                shrinkDragView();
                clearHoverState();
                return;
            }
            isDragging = false;
        }
    };

    /**
     * Runs when the pick-up animation ends. It clears the source cover's color filter and calls
     * dragHost.onCoverClick with 0. Nothing happens without a dragHost or when the source slot is
     * off screen, because getChildAt returns null for an index outside the children.
     */
    private void resetPressedBook() {
        BookImageView bookImageView = (BookImageView) getChildAt(this.dragFromPosition - getFirstVisiblePosition());
        BookCoverDrawable bookCoverDrawable;
        if (this.dragHost != null && bookImageView != null) {
            bookCoverDrawable = bookImageView.getBookCoverDrawable();
            if (bookCoverDrawable != null) {
                bookCoverDrawable.setColorFilter(null);
            }
            this.dragHost.onCoverClick(bookImageView, 0);
        }
    }

    /**
     * Places an externally dragged book on the shelf at toPosition, at most once per drag. It
     * returns false when a source position already exists or pendingMove is set. The order comes
     * from the item shown at toPosition: a folder or book gives its own order after DBAdapter
     * bumps orders from there to the last order. A type 13 item gives last order plus one, and no
     * holder gives max(0, last order + 1). E.g., target order 4 and last order 9: orders 4 to 9
     * move up and the book takes 4.
     */
    private boolean dropBookOnShelf(final int toPosition) {
        if (this.dragFromPosition != -1 || this.pendingMove) {
            return false;
        }
        BookImageView bookImageView = (BookImageView) getChildAt(toPosition - getFirstVisiblePosition());
        int queryShelfOrderByClass = -1;
        if (bookImageView != null) {
            ShelfBookHolder bookHolder = bookImageView.getBookHolder(0);
            if (bookHolder != null) {
                if (bookImageView.isFolder) {
                    queryShelfOrderByClass = DBAdapter.getInstance().queryShelfOrderByClass(bookHolder.localUrl);
                    DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(queryShelfOrderByClass, DBAdapter.getInstance().queryLastOrder());
                } else if (bookHolder.bookType == 13) {
                    queryShelfOrderByClass = DBAdapter.getInstance().queryLastOrder() + 1;
                } else {
                    queryShelfOrderByClass = DBAdapter.getInstance().queryShelfOrderById(bookHolder.id);
                    DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(queryShelfOrderByClass, DBAdapter.getInstance().queryLastOrder());
                }
            }
        }
        if (queryShelfOrderByClass == -1) {
            queryShelfOrderByClass = Math.max(0, DBAdapter.getInstance().queryLastOrder() + 1);
        }
        long j = this.dragBook.id;
        // The book is switched to shelf type 1 and given the chosen order, and its previous folder
        // is deleted if it is now empty.
        DBAdapter.getInstance().updateShelftype(j, 1);
        DBAdapter.getInstance().updateShelfOrderById(j, queryShelfOrderByClass);
        DBAdapter.getInstance().deleteFolderIfIsEmpty(this.dragBook.localUrl);
        this.dragController = (VisibilityControl) getAdapter();
        this.dragController.setInVisible(toPosition);
        notifyChanged();
        // pendingMove blocks a second placement, and the pre-draw also sets dragFromPosition, so
        // later calls return false for two reasons. The shift animation waits for the pre-draw so
        // it runs on rows laid out from the refreshed adapter, and it runs only when the
        // CloudSyncManager count is above 1.
        this.pendingMove = true;
        final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                viewTreeObserver.removeOnPreDrawListener(this);
                dragFromPosition = toPosition;
                int lastVisiblePosition = getLastVisiblePosition();
                if (CloudSyncManager.getInstance().getCount() > 1) {
                    animateShiftItemsSet(lastVisiblePosition, dragFromPosition);
                }
                return true;
            }
        });
        return true;
    }

    /**
     * Reorder step for internal drags, for a book or a whole folder. animationIdle works as a
     * lock: it is cleared here so no second reorder starts until it is set again. The dragged
     * item's current order is read by folder class or by id, and the target's order the same way.
     */
    private void reorderDraggedBook(final int toPosition) {
        if (!this.isInteractive) {
            return;
        }
        if (this.animationIdle) {
            int i;
            this.animationIdle = false;
            if (this.dragBook == null) {
                return;
            }
            if (this.isFolderDrag) {
                i = DBAdapter.getInstance().queryShelfOrderByClass(this.dragBook.localUrl);
            } else {
                i = DBAdapter.getInstance().queryShelfOrderById(this.dragBook.id);
            }
            final BookImageView bookImageView = (BookImageView) getChildAt(toPosition - getFirstVisiblePosition());
            if (bookImageView != null) {
                ShelfBookHolder bookHolder = bookImageView.getBookHolder(0);
                if (bookHolder != null) {
                    int queryShelfOrderByClass;
                    if (bookImageView.isFolder) {
                        queryShelfOrderByClass = DBAdapter.getInstance().queryShelfOrderByClass(bookHolder.localUrl);
                    } else {
                        queryShelfOrderByClass = DBAdapter.getInstance().queryShelfOrderById(bookHolder.id);
                    }
                    // Moving forward (lower order to higher) shifts the books between the two
                    // orders down by one. Moving backward shifts them up by one. Either way the
                    // gap closes, and the dragged item then takes the target's order. Equal orders
                    // mean no change. This returns before any DB write, and animationIdle is set
                    // back to true.
                    if (i < queryShelfOrderByClass) {
                        DBAdapter.getInstance().updateShelfOrderSubtract1FromTo(i, queryShelfOrderByClass);
                    } else if (i > queryShelfOrderByClass) {
                        DBAdapter.getInstance().updateShelfOrderPlus1FromTo(queryShelfOrderByClass, i);
                    } else {
                        this.animationIdle = true;
                        return;
                    }
                    if (this.isFolderDrag) {
                        DBAdapter.getInstance().updateShelfOrderByClass(this.dragBook.localUrl, queryShelfOrderByClass);
                    } else {
                        DBAdapter.getInstance().updateShelfOrderById(this.dragBook.id, queryShelfOrderByClass);
                    }
                    // The target slot is hidden because after the reload the dragged item sits
                    // there while the floating copy still represents it.
                    this.dragController = (VisibilityControl) getAdapter();
                    this.dragController.setInVisible(toPosition);
                    notifyChanged();
                    final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
                    // dragToPosition keeps the old source slot and dragFromPosition becomes the
                    // target, so the pre-draw animates items from the old slot to the new one. The
                    // old slot is first clamped into the visible range, since only laid-out
                    // children can animate. E.g., old slot 30 with last visible 23 animates from
                    // 23.
                    this.dragToPosition = this.dragFromPosition;
                    this.dragFromPosition = toPosition;
                    viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            viewTreeObserver.removeOnPreDrawListener(this);
                            if (dragToPosition > getLastVisiblePosition()) {
                                dragToPosition = getLastVisiblePosition();
                            } else if (dragToPosition < getFirstVisiblePosition()) {
                                dragToPosition = getFirstVisiblePosition();
                            }
                            animateShiftItemsSet(dragToPosition, toPosition);
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Reorder step used by handleDragEvent. Unlike reorderDraggedBook, it always looks the dragged
     * item up by id and writes its order by id, never as a folder. Equal orders unlock
     * animationIdle and change nothing.
     */
    private void shiftDraggedBook(final int toPosition) {
        if (!this.isInteractive) {
            return;
        }
        if (this.animationIdle) {
            this.animationIdle = false;
            if (this.dragBook == null) {
                return;
            }
            int queryShelfOrderById;
            int i = 0;
            final int queryShelfOrderById2 = DBAdapter.getInstance().queryShelfOrderById(this.dragBook.id);
            final BookImageView bookImageView = (BookImageView) getChildAt(toPosition - getFirstVisiblePosition());
            if (bookImageView != null) {
                ShelfBookHolder bookHolder = bookImageView.getBookHolder(0);
                if (bookHolder != null) {
                    if (bookImageView.isFolder) {
                        queryShelfOrderById = DBAdapter.getInstance().queryShelfOrderByClass(bookHolder.localUrl);
                    } else {
                        queryShelfOrderById = DBAdapter.getInstance().queryShelfOrderById(bookHolder.id);
                    }
                    if (queryShelfOrderById2 < queryShelfOrderById) {
                        DBAdapter.getInstance().updateShelfOrderSubtract1FromTo(queryShelfOrderById2, queryShelfOrderById);
                        i = queryShelfOrderById;
                    } else if (queryShelfOrderById2 > queryShelfOrderById) {
                        DBAdapter.getInstance().updateShelfOrderPlus1FromTo(queryShelfOrderById, queryShelfOrderById2);
                        i = queryShelfOrderById;
                    } else {
                        this.animationIdle = true;
                        return;
                    }
                    DBAdapter.getInstance().updateShelfOrderById(this.dragBook.id, i);
                    this.dragController = (VisibilityControl) getAdapter();
                    this.dragController.setInVisible(toPosition);
                    notifyChanged();
                    this.dragToPosition = this.dragFromPosition;
                    this.dragFromPosition = toPosition;
                    final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
                    viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            viewTreeObserver.removeOnPreDrawListener(this);
                            if (dragToPosition > getLastVisiblePosition()) {
                                dragToPosition = getLastVisiblePosition();
                            } else if (dragToPosition < getFirstVisiblePosition()) {
                                dragToPosition = getFirstVisiblePosition();
                            }
                            // When the clamped start is -1, it animates from toPosition to the
                            // item before the last visible one instead.
                            if (dragToPosition == -1) {
                                animateShiftItemsSet(toPosition, getLastVisiblePosition() - 1);
                            } else {
                                animateShiftItemsSet(dragToPosition, toPosition);
                            }
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Dismisses the popup only when it is showing, and always clears the reference in finally. A
     * failing dismiss is logged, repeated calls are harmless, and the next drag builds a new
     * window.
     */
    private void dismissDragPopup() {
        try {
            if (this.popupWindow != null && this.popupWindow.isShowing()) {
                this.popupWindow.dismiss();
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            this.popupWindow = null;
        }
    }

    /**
     * Draws one dock strip across the full width at y, with height shelf_dock_height plus one
     * pixel. The canvas is translated and then restored so later drawing is not shifted.
     */
    private final void drawDock(int y, Canvas canvas) {
        if (this.shelfDockDrawable != null) {
            canvas.save();
            canvas.translate(0.0f, (float) y);
            this.shelfDockDrawable.setBounds(0, 0, getWidth(), ThemeManager.getInstance().getDimensionPixelSize(R.dimen.shelf_dock_height) + 1);
            this.shelfDockDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Draws one row tile of height shelfRowHeight at y, with the same save, translate and restore
     * as drawDock.
     */
    private final void drawTile(int y, Canvas canvas) {
        if (this.shelfRowDrawable != null) {
            canvas.save();
            canvas.translate(0.0f, (float) y);
            this.shelfRowDrawable.setBounds(0, 0, getWidth(), this.shelfRowHeight);
            this.shelfRowDrawable.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Shared by all constructors. gridOffsetTop is set before setPadding uses it as the top
     * padding. With clip-to-padding off, rows draw into the padding while scrolling. The click and
     * long-click handlers rely on dragFromPosition, which onTouchEvent sets at ACTION_DOWN.
     */
    private void initView(final Context context, AttributeSet attributeSet, int defStyle) {
        this.gridOffsetTop = getDefPaddingTop();
        if (attributeSet != null) {
            TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, com.vellelor.iReaderFree.R.styleable.u, defStyle, 0);
            this.backgroundResId = obtainStyledAttributes.getResourceId(1, 0);
            obtainStyledAttributes.recycle();
        }
        updateTheme();
        setPadding(context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding), this.gridOffsetTop, context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding), Util.dipToPixel2(context, 20));
        setClipToPadding(false);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long j) {
                // A click is passed to dragAnimator with action 0 only when it hits the slot
                // recorded at ACTION_DOWN, that slot is visible and a listener is set.
                if (dragFromPosition == position && dragFromPosition <= getLastVisiblePosition() && dragFromPosition >= getFirstVisiblePosition() && dragAnimator != null) {
                    dragAnimator.onViewAction(view, 0);
                }
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                // resetState runs first, so each long press starts with hover, scale and speed
                // tracking cleared and animationIdle unlocked.
                resetState();
                if (dragFromPosition == position && dragFromPosition <= getLastVisiblePosition() && dragFromPosition >= getFirstVisiblePosition()) {
                    BookImageView book = (BookImageView) getChildAt(dragFromPosition - getFirstVisiblePosition());
                    if (book == null) {
                        return true;
                    }

                    // A non-folder type 13 item cannot be dragged. The long click is still
                    // consumed so no other handling runs.
                    if (!book.isFolder && book.getBookHolder(0) != null && book.getBookHolder(0).bookType == 13) {
                        return true;
                    }

                    // The X and raw Y saved at ACTION_DOWN are where the pick-up animation carries
                    // the floating cover.
                    startDrag(downX, moveY);
                    return true;
                } else {
                    return false;
                }
            }
        });

    }

    public ViewGridBookShelf(final Context context) {
        super(context);
        initView(context, null, 0);
    }

    public ViewGridBookShelf(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs, defStyle);
    }

    public ViewGridBookShelf(
            final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    /**
     * Measures the grid's top in window coordinates minus the status-bar adjustment into
     * mOffsetTop. A top exactly at the status bar height stores -1 so the next draw measures
     * again. Each measure also sets dropPosition to top padding plus half a cover height; e.g.,
     * padding 300 and cover 160 give 380. Skipped in guide mode or while the head is scrolled.
     */
    private void updateFirstPosition() {
        if (!guideMode && (headParent == null || !headParent.isHeadScrolled())) {
            int[] iArr;
            if (super.mOffsetTop == -1 || lastOffsetTop != super.mOffsetTop) {
                lastOffsetTop = super.mOffsetTop;
                int[] iArr2 = new int[2];
                getLocationInWindow(iArr2);
                super.mOffsetTop = iArr2[1] - IMenu.getDetaStatusBar();
                if (iArr2[1] == Util.getStatusBarHeight()) {
                    super.mOffsetTop = -1;
                }
                dropPosition = gridOffsetTop + (BookImageView.COVER_HEIGHT / 2);
            }
            // Util.position1 still {0, 0} means the first cover's position has not been recorded
            // yet, so it is taken from the first child.
            iArr = Util.position1;
            if (iArr[0] == 0 && iArr[1] == 0) {
                Util.determinFirstPosition((BookImageView) getChildAt(0));
            }
        }
    }

    /**
     * Records the second child's position once, while Util.position2[0] is still 0 and a second
     * child exists. Guide mode skips it.
     */
    private void updateSecondPosition() {
        BookImageView bookImageView;
        if (!guideMode && Util.position2[0] == 0 && (bookImageView = (BookImageView) getChildAt(1)) != null) {
            Util.determinSecondPosition(bookImageView);
        }
    }

    /**
     * BookImageView.MAX_VIEW_HEIGHT is static and shared, so it is set to -1 before the superclass
     * handles the new size, rather than left at its value for the old size.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        BookImageView.MAX_VIEW_HEIGHT = -1;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Tells notifyListener that shelf data changed. Callers register their pre-draw animation
     * right after this so it runs on the reloaded layout.
     */
    private void notifyChanged() {
        if (this.notifyListener != null) {
            this.notifyListener.complete();
        }
    }

    /**
     * While the drag view is shown, every event is consumed here and the grid does not scroll or
     * click. Up, move, cancel and outside events go to the drag view with Y replaced by
     * getMoveRawY(). dragOffset and lastAnimTime are updated after forwarding, so handleMove,
     * called from inside handleTouch, still sees the previous event's Y and time.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ImageView imageView = dragView;
        if (imageView != null && imageView.isShown()) {
            touchX = ev.getX();
            touchY = ev.getY();
            moveRawY = ev.getRawY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    ev.setLocation(touchX, getMoveRawY());
                    dragView.handleTouch(ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    ev.setLocation(touchX, getMoveRawY());
                    dragView.handleTouch(ev);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    ev.setLocation(touchX, getMoveRawY());
                    dragView.handleTouch(ev);
                    break;
                default:
                    break;
            }
            dragOffset = touchY;
            lastAnimTime = ev.getEventTime();
            return true;
        }
        // ACTION_DOWN records where the press began. The long-click handler starts a drag only if
        // the long-clicked position matches this.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) ev.getX();
            downY = (int) ev.getY();
            moveY = (int) ev.getRawY();
            dragFromPosition = getPositionAtPoint((int) downX, (int) downY);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Finishes a merge from an internal drag, posted to the app handler. It removes the dragged
     * book from the edit selection, clears the target's cover flags, shows all slots and reloads.
     * On the next pre-draw it dismisses the popup and, if the source slot is visible, shifts the
     * following items. lastPos + 1 never passes the adapter count.
     */
    private void onBookDropped(final BookImageView book) {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (dragBook != null) {
                    BookshelfEditManager.getInstance().removeFromBookshelfEdit(dragBook.id);
                }
                book.useBookCoverDrawable = false;
                book.showFolderCovers = false;
                if (dragController != null) {
                    dragController.setInVisible(-100);
                }
                notifyChanged();
                final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
                viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        viewTreeObserver.removeOnPreDrawListener(this);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                dismissDragPopup();
                            }
                        });
                        if (dragFromPosition >= getFirstVisiblePosition()
                                && dragFromPosition <= getLastVisiblePosition()) {
                            int lastPos = getLastVisiblePosition();
                            if (lastPos == getAdapter().getCount()) {
                                lastPos--;
                            }
                            animateShiftItemsSet(dragFromPosition, lastPos + 1);
                        }
                        return true;
                    }
                });

            }
        });
    }

    /**
     * Runs when the return animation (code 12) ends. Making the source cover visible triggers its
     * start-view state, and state MODE_READY unregisters the listener and dismisses the popup. A
     * dismiss is also queued for 250 ms later in any case, so the popup goes even when the source
     * child is gone and this returns early.
     */
    private void animateDropIn() {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDragPopup();
            }
        }, 250);

        BookImageView bookImageView = (BookImageView) getChildAt(dragFromPosition - getFirstVisiblePosition());
        if (bookImageView == null) {
            return;
        }
        bookImageView.setmIStartViewVisibleListener(new ProgressStateCallback() {
            @Override
            public void onState(int state) {
                if (state == MODE_READY) {
                    BookImageView bookImageView1 = (BookImageView) getChildAt(dragFromPosition - getFirstVisiblePosition());
                    if (bookImageView1 != null) {
                        bookImageView1.setmIStartViewVisibleListener(null);
                    }
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDragPopup();
                        }
                    });
                }
            }
        });
        bookImageView.setVisibility(View.VISIBLE);
        bookImageView.invalidate();
    }

    /**
     * Release handler for internal drags. Folder drags, and releases not over a cover (hoverMode
     * other than 0), fly back to the source. Over a cover, a bounded drop position equal to the
     * source or -1 cancels. Otherwise the drag view shrinks onto the target with code 11 while the
     * target plays a folder animation, and its state 2 writes the merge and calls onBookDropped.
     */
    private void handleDragRelease() {
        if (dragView == null) {
            return;
        }

        dragView.setmMode(MODE_READY);

        if (isFolderDrag) {
            animateBackToPosition();
        } else if (hoverMode != 0) {
            animateBackToPosition();
        } else {
            final int targetPosition = getDropPositionBounded((int) touchX, (int) touchY);
            if (targetPosition == dragFromPosition || targetPosition == -1) {
                cancelDrag();
            } else {
                final BookImageView targetBook = (BookImageView) getChildAt(targetPosition - getFirstVisiblePosition());
                if (targetBook == null) {
                    return;
                }
                dragView.canMoveX = true;

                final int[] loc = new int[2];
                targetBook.getLocationInWindow(loc);

                int targetX = loc[0];
                int targetY = loc[1] - IMenu.getDetaStatusBar();
                float endX = targetX + BookImageView.FOLDER_CENTER_Y;
                float endY = targetY + BookImageView.LABEL_OFFSET_Y;

                dragView.animateTo(
                        touchX,
                        endX,
                        getMoveRawY(),
                        endY,
                        dragScale,
                        BookImageView.SMALL_COVER_SCALE,
                        300,
                        11,
                        -1);

                // Into an existing folder: the book takes the folder as its class and an in-folder
                // order one below the folder's current first, so it sorts first. E.g., a first
                // order of 0 gives -1.
                if (targetBook.isFolder) {
                    targetBook.computeAnimTargets();
                    targetBook.setBookCounts(targetBook.getChildHolderCount());
                    targetBook.showFolderCovers = true;
                    targetBook.setmITransAnimationListener(new BookAnimationCallback() {
                        @Override
                        public void onState(int state) {
                            if (state == 2) {
                                ShelfBookHolder draggedBook = dragBook;
                                if (draggedBook != null) {
                                    DBAdapter.getInstance().updateBookClass(draggedBook.id, targetBook.getFolderName());
                                    int order = DBAdapter.getInstance().queryFirstInFolderOrder(targetBook.getFolderName());
                                    DBAdapter.getInstance().updateShelfItemAll(draggedBook.id, targetBook.getFolderName(), order - 1, -1, 3);
                                }
                                onBookDropped(targetBook);
                            }
                        }
                    });
                    targetBook.layoutOuterFolder();
                    targetBook.isCheckable = false;
                    targetBook.showBackground = true;
                    targetBook.startFolderSpreadAnimation(300);
                } else {
                    // Two plain books form a new folder. Its name is the folder string plus the
                    // first number from 1 with no folder of that name; e.g., with folders 1 and 2
                    // present it ends in 3. The dragged book gets in-folder order 1000000 and the
                    // target 1000001, and the new folder row takes the target's shelf order.
                    targetBook.setFolderAnimTargets();
                    targetBook.useBookCoverDrawable = true;
                    targetBook.showFolderCovers = true;
                    targetBook.setmITransAnimationListener(new BookAnimationCallback() {
                        @Override
                        public void onState(int state) {
                            if (state == 2) {
                                ShelfBookHolder fromBook = dragBook;
                                ShelfBookHolder toBook = targetBook.getBookHolder(0);
                                if (toBook == null) {
                                    return;
                                }
                                int order = DBAdapter.getInstance().queryShelfOrderById(toBook.id);

                                if (fromBook != null) {
                                    int maxReservedFolders = 1;
                                    for (int i = 1; i < 100000; i++) {
                                        if (!DBAdapter.getInstance().queryIfExisClassNameFolder(APP.getString(R.string.bksh_folder) + i)) {
                                            maxReservedFolders = i;
                                            break;
                                        }
                                    }

                                    String newFolderName = APP.getString(R.string.bksh_folder) + maxReservedFolders;

                                    // The lock on the adapter instance and one transaction keep
                                    // both class changes, both orders and the folder insert
                                    // together.
                                    synchronized (DBAdapter.getInstance()) {
                                        DBAdapter.getInstance().beginTransaction();
                                        DBAdapter.getInstance().updateBookClass(fromBook.id, newFolderName);
                                        DBAdapter.getInstance().updateBookClass(toBook.id, newFolderName);

                                        DBAdapter.getInstance().updateShelfItemAll(fromBook.id, newFolderName, 1000000, -1, 3);
                                        DBAdapter.getInstance().updateShelfItemAll(toBook.id, newFolderName, 1000001, -1, 3);

                                        DBAdapter.getInstance().insertShelfItemFolder(newFolderName, order);

                                        DBAdapter.getInstance().setTransactionSuccessful();
                                        DBAdapter.getInstance().endTransaction();
                                    }
                                }

                                BookshelfEditManager.getInstance().removeFromBookshelfEdit(toBook.id);

                                onBookDropped(targetBook);
                            }
                        }
                    });
                    targetBook.layoutOuterFolder();
                    targetBook.isCheckable = false;
                    targetBook.showBackground = true;
                    targetBook.startFolderScaleAnimation(300);
                }
            }
        }
    }

    /**
     * Starts an internal drag from the cover at dragFromPosition. In Normal shelf mode it only
     * asks the fragment to switch to Edit_Normal and returns, so dragging needs edit mode, and it
     * does nothing while a folder is open. Otherwise it copies the cover, puts the copy on the
     * drag view inside a full-screen popup, animates it from the cover's center to the touch point
     * with code 10, and hides the source slot.
     */
    @SuppressLint("RtlHardcoded")
    private void startDrag(
            float downX,
            float downY) {
        if (null != shelfFragment && shelfFragment.isFolderOpen())
            return;

        LOG.I("onDragStart", "downY:" + downY + " isShowingSignBlock:" + (shelfFragment != null && shelfFragment.isSignBlockShowing()) + " mOffsetTop:" + super.mOffsetTop);
        BookImageView bookImageView = (BookImageView) getChildAt(dragFromPosition - getFirstVisiblePosition());
        if (bookImageView == null) {
            return;
        }
        if (BookshelfEditManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal) {
            if (shelfFragment != null)
                shelfFragment.onShelfItemAction(BookShelfFragment.ShelfMode.Edit_Normal, bookImageView, null);
            return;
        }

        bookImageView.clearAnimation();
        bookImageView.setDrawableColorFilter(false);

        if (BookshelfEditManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal)
            bookImageView.setmImageStatus(BookImageView.ImageStatus.Selected);

        bookImageView.setDrawingCacheEnabled(true);
        final Bitmap bmp;
        // The copy covers only the top of the item: image padding, top padding and cover height,
        // leaving out the label below.
        int bitmapHeight = BookImageView.imagePaddingTop + BookImageView.TOP_PADDING + BookImageView.COVER_HEIGHT;

        // createBitmap throws when the drawing cache is null or smaller than the requested area.
        // The drag then does not start and the cache stays enabled.
        try {
            bmp = Bitmap.createBitmap(bookImageView.getDrawingCache(), 0, 0, bookImageView.getWidth(), bitmapHeight);
            VolleyLoader.getInstance().addCache("drag_bitmap_cache", bmp);
        } catch (Exception e) {
            return;
        }
        bookImageView.destroyDrawingCache();
        // The drag takes its book, its folder flag and the shared drag view from the dragged cover
        // and the popup layout. The view is reset so nothing from a previous drag carries over.
        dragBook = bookImageView.getBookHolder(0);
        isFolderDrag = bookImageView.isFolder;
        dragView = (BookDragView) dragLayout.findViewById(R.id.bookshelf_book_image);
        dragView.reset();
        dragView.isDragToFolder = false;

        popupWindow = new PopupWindow(dragLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        Util.setPopupWindowLayoutType(popupWindow, 65536);
        dragView.canMoveY = true;
        int[] iArr = new int[2];
        bookImageView.getLocationInWindow(iArr);
        int targetX = iArr[0];
        int targetY = iArr[1] - IMenu.getDetaStatusBar();
        dragView.animateTo(targetX + BookImageView.FOLDER_CENTER_X, downX, targetY + BookImageView.LAST_COVER_CENTER_Y, downY - IMenu.getDetaStatusBar(), dragScale, 1.1f, 200, 10, -1);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp);
        // Bounds center the copy on the drag view's origin. E.g., width 200, image padding 10 and
        // bitmap height 250 give left -100, right 100, bottom (250-10)/2 = 120 and top -10-120 =
        // -130, a total height of 250.
        int right = Math.round(((float) bookImageView.getWidth()) / 2.0f);
        int bottom = Math.round(((float) (bitmapHeight - BookImageView.imagePaddingTop)) / 2.0f);
        int left = -right;
        int top = (-BookImageView.imagePaddingTop) - bottom;
        bitmapDrawable.setBounds(new Rect(left, top, right, bottom));
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            bitmapDrawable.setColorFilter(Util.getNightModeColorFilter());
        }
        dragView.setImageDrawable(bitmapDrawable);
        dragView.setmIDragAnimationListener(dragAnimationListener);
        dragView.setmIDragOnBookShelfListener(dragShelfListener);
        // When the drag view reports state 1, this listener unregisters itself and the source
        // cover is made invisible on the handler, leaving only the floating copy on screen.
        dragView.setmIBookDragViewVisibleListener(new IntCallback() {
            @Override
            public void onResult(int state) {
                if (state == 1) {
                    if (dragView != null)
                        dragView.setmIBookDragViewVisibleListener(null);
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            BookImageView bookImageView = (BookImageView) getChildAt(dragFromPosition - getFirstVisiblePosition());
                            if (bookImageView != null) {
                                bookImageView.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        });
        // On hide, the drag view is set idle and both references are cleared so the next drag
        // builds new ones. The fragment is then told to stay in Edit_Normal with the source cover.
        dragView.setonViewStateChangeListener(new BookDragView.ViewStateListener() {
            @Override
            public void onHide() {
                if (dragView != null) {
                    dragView.setmMode(MODE_IDLE);
                }
                popupWindow = null;
                dragView = null;
                if (shelfFragment != null) {
                    BookImageView bookImageView = (BookImageView) getChildAt(dragFromPosition - getFirstVisiblePosition());
                    shelfFragment.onShelfItemAction(BookShelfFragment.ShelfMode.Edit_Normal, bookImageView, null);
                }
            }
        });
        // Any Throwable while showing the popup is logged and setup continues, so the source slot
        // is still hidden below.
        try {
            popupWindow.showAtLocation(this, Gravity.TOP | Gravity.LEFT, 0, 0);
        } catch (Throwable e) {
            LOG.e(e);
        }
        dragController = (VisibilityControl) getAdapter();
        if (dragController != null) {
            dragController.setInVisible(dragFromPosition);
        }
    }

    /**
     * Move handler for internal drags. It returns at once while auto-scroll is running, and after
     * queueing the scroll check it returns while a reorder is locked or interaction is blocked.
     * Entering a new slot restarts the dwell timer. After more than itemWidth ms on one slot, and
     * only when the finger is slow, the point is either inside the cover's inner rect (hover to
     * merge) or beside it, which reorders after more than itemHeight ms.
     */
    private void handleMove(MotionEvent event) {
        if (isDragging) {
            return;
        }
        Util.resetLastClickTime();
        postDelayed(autoScrollRunnable, 10);
        if (!this.animationIdle) {
            return;
        }
        if (!this.isInteractive) {
            return;
        }
        int dropPosition = getDropPosition((int) this.touchX, (int) this.touchY);
        long eventTime = event.getEventTime();
        if (dropPosition != this.dragFromPosition && dropPosition != -1) {
            if (dropPosition != this.dragPosition) {
                shrinkDragView();
                clearHoverState();
                this.downTime = eventTime;
            }
            if (eventTime - this.downTime > itemWidth) {
                // Speed in px/s from the Y change since the previous event over the time between
                // them. Above three touch slops counts as passing through. E.g., 12 px in 20 ms is
                // 600 px/s, which returns when touchSlop is 16 (limit 48). A zero time gap gives
                // infinite speed and also returns.
                if (((int) ((1000.0f * Math.abs(this.touchY - this.dragOffset)) / ((float) (eventTime - this.lastAnimTime)))) > this.touchSlop * 3) {
                    return;
                }
                BookImageView bookImageView = (BookImageView) getChildAt(dropPosition - getFirstVisiblePosition());
                if (bookImageView == null) {
                    return;
                }
                int bottomTextReserveHeightPx = bookImageView.getBottomTextReserveHeightPx();
                // Inner cover rect: the child's bounds inset at the sides by padding plus
                // HORIZONTAL_GAP, at the top by image and top padding, and at the bottom by the
                // reserved text height.
                Rect rect = new Rect(bookImageView.getLeft() + BookImageView.LEFT_PADDING + HORIZONTAL_GAP, bookImageView.getTop() + BookImageView.imagePaddingTop + BookImageView.TOP_PADDING, (bookImageView.getRight() - BookImageView.RIGHT_PADDING) - HORIZONTAL_GAP, bookImageView.getBottom() - bottomTextReserveHeightPx);
                if (rect.contains((int) this.touchX, (int) this.touchY)) {
                    // Switching into hover restarts the dwell timer, so the hover and reorder
                    // waits are timed separately.
                    if (this.hoverMode != 0) {
                        this.downTime = eventTime;
                    }
                    this.hoverMode = 0;
                    if (this.isFolderDrag) {
                        resetDragState();
                        return;
                    }
                    if (this.hoverPosition != -1 && this.hoverPosition != dropPosition) {
                        clearHoverState();
                    }
                    highlightBook(bookImageView);
                    enlargeDragView();
                    this.hoverPosition = dropPosition;
                } else {
                    if (this.hoverMode != 1) {
                        this.downTime = eventTime;
                    }
                    this.hoverMode = 1;
                    shrinkDragView();
                    clearHoverState();
                    if (eventTime - this.downTime > itemHeight) {
                        // At the ends of a row the move is ignored: moving forward into a
                        // first-column slot left of its cover, or backward into a last-column slot
                        // right of its cover.
                        if (dropPosition > this.dragFromPosition && dropPosition % getNumColumns() == 0 && this.touchX < ((float) ((bookImageView.getLeft() + BookImageView.LEFT_PADDING) + HORIZONTAL_GAP))) {
                            return;
                        }
                        if (dropPosition < this.dragFromPosition && (dropPosition + 1) % getNumColumns() == 0 && this.touchX > ((float) ((bookImageView.getRight() - BookImageView.RIGHT_PADDING) - HORIZONTAL_GAP))) {
                            return;
                        }
                        // Moving forward while left of the target's right inner edge and above its
                        // bottom places the item just before the target. E.g., dragging from 2
                        // onto the left side of 5 reorders to 4.
                        if (dropPosition > this.dragFromPosition && this.touchX < ((float) ((bookImageView.getRight() - BookImageView.RIGHT_PADDING) - HORIZONTAL_GAP)) && this.touchY < ((float) bookImageView.getBottom())) {
                            dropPosition--;
                        }
                        if (dropPosition != this.dragFromPosition) {
                            reorderDraggedBook(dropPosition);
                        } else {
                            resetDragState();
                        }
                    }
                }
            }
        } else {
            this.hoverMode = -1;
            shrinkDragView();
            clearHoverState();
        }
        // The slot seen this time, so the next move can tell whether the finger changed slot.
        this.dragPosition = dropPosition;
    }

    /**
     * Ends an external drop after code 31. The book is added back to the edit selection and the
     * view reloads. After 250 ms the drag view recycles its folder state and its reference is
     * cleared, unless it was already cleared.
     */
    private void endDrag() {
        if (this.dragBook != null) {
            BookshelfEditManager.getInstance().addToBookshelfEdit(this.dragBook);
        }
        notifyChanged();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dragView != null) {
                    dragView.notifyRecycleFolder();
                    dragView = null;
                }
            }
        }, 250);
    }

    /**
     * Counterpart of onBookDropped for handleTouchMove. Here the source must be strictly before
     * the last visible item, the shift ends at lastPos instead of lastPos + 1, and the drag view
     * also loses horizontal movement when it is released.
     */
    private void finishDrop(final BookImageView toPosition) {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                toPosition.useBookCoverDrawable = false;
                toPosition.showFolderCovers = false;
                if (dragController != null) {
                    dragController.setInVisible(-100);
                }
                notifyChanged();
                final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
                viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        viewTreeObserver.removeOnPreDrawListener(this);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (dragView != null) {
                                    dragView.notifyRecycleFolder();
                                    dragView.canMoveX = false;
                                    dragView = null;
                                }
                            }
                        });
                        if (dragFromPosition >= getFirstVisiblePosition()
                                && dragFromPosition < getLastVisiblePosition()) {
                            int lastPos = getLastVisiblePosition();
                            if (lastPos == getAdapter().getCount()) {
                                lastPos--;
                            }
                            animateShiftItemsSet(dragFromPosition, lastPos);
                        }
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Clears the recorded slot and hover mode, then shrinks the drag view and removes any
     * highlight.
     */
    private void resetDragState() {
        this.dragPosition = -1;
        this.hoverMode = -1;
        shrinkDragView();
        clearHoverState();
    }

    private void clearHoverState() {
        if (this.hoverPosition != -1) {
            BookImageView bookImageView = (BookImageView) getChildAt(this.hoverPosition - getFirstVisiblePosition());
            if (bookImageView != null) {
                unhighlightBook(bookImageView);
            }
            this.hoverPosition = -1;
        }
    }

    /**
     * Flies the drag view back to its source and clears hover. Used when a release lands on no
     * other slot.
     */
    private void cancelDrag() {
        animateBackToPosition();
        this.hoverMode = -1;
        clearHoverState();
    }

    /**
     * Shelf-drop counterpart of cancelDrag for external drags; it goes through animateDropToShelf.
     */
    private void cancelDropAnimation() {
        animateDropToShelf();
        this.hoverMode = -1;
        clearHoverState();
    }

    /**
     * Flies the drag view home. A source below the visible rows heads past the bottom of the
     * display (110% of its height), and one above heads 10% above the top. Both use code 15, which
     * only dismisses the popup. Their X comes from child dragFromPosition % columns, the same
     * column in the first visible row; e.g., 4 columns and source 9 use child 1. A visible source
     * uses its cover's center and code 12.
     */
    private void animateBackToPosition() {
        if (this.dragView != null) {
            this.dragView.canMoveX = true;
            int[] iArr;
            if (this.dragFromPosition > getLastVisiblePosition()) {
                iArr = new int[2];
                View childAt = getChildAt(this.dragFromPosition % getNumColumns());
                if (childAt != null) {
                    childAt.getLocationInWindow(iArr);
                    this.dragView.animateTo(this.touchX, ((float) iArr[0]) + BookImageView.FOLDER_CENTER_X, getMoveRawY(), (float) ((int) (DeviceInfor.DisplayHeight() * 1.1d)), this.dragScale, 1.0f, 300, 15, -1);
                }
            } else if (this.dragFromPosition < getFirstVisiblePosition()) {
                iArr = new int[2];
                View childAt2 = getChildAt(this.dragFromPosition % getNumColumns());
                if (childAt2 != null) {
                    childAt2.getLocationInWindow(iArr);
                    this.dragView.animateTo(this.touchX, ((float) iArr[0]) + BookImageView.FOLDER_CENTER_X, getMoveRawY(), (float) ((int) (-DeviceInfor.DisplayHeight() * 0.1d)), this.dragScale, 1.0f, 300, 15, -1);
                }
            } else {
                iArr = new int[2];
                BookImageView bookImageView = (BookImageView) getChildAt(this.dragFromPosition - getFirstVisiblePosition());
                if (bookImageView != null) {
                    bookImageView.getLocationInWindow(iArr);
                    this.dragView.animateTo(this.touchX, ((float) iArr[0]) + BookImageView.FOLDER_CENTER_X, getMoveRawY(), (iArr[1] - IMenu.getDetaStatusBar()) + BookImageView.LAST_COVER_CENTER_Y, this.dragScale, 1.0f, 300, 12, -1);
                }
            }
        }
    }

    /**
     * Drop onto the shelf for an external drag. Without a visible source slot, the book takes the
     * first visible item's order: a folder's or book's order, or 1000000 for a type 13 item. Later
     * orders are bumped and the class and order are written in one transaction, then the first
     * visible slot is hidden and becomes the source. The view flies there with code 31 and that
     * order. With a visible source slot it only flies there, passing that slot's current order.
     */
    private void animateDropToShelf() {
        if (this.dragView != null) {
            this.dragView.canMoveX = true;
            if (this.dragFromPosition == -1 || this.dragFromPosition > getLastVisiblePosition() || this.dragFromPosition < getFirstVisiblePosition()) {
                BookImageView bookImageView = (BookImageView) getChildAt(0);
                if (bookImageView == null) {
                    return;
                }
                ShelfBookHolder bookHolder = bookImageView.getBookHolder(0);
                if (bookHolder == null) {
                    return;
                }
                int queryShelfOrderByClass;
                if (bookImageView.isFolder) {
                    queryShelfOrderByClass = DBAdapter.getInstance().queryShelfOrderByClass(bookHolder.localUrl);
                } else if (bookHolder.bookType == 13) {
                    queryShelfOrderByClass = 1000000;
                } else {
                    queryShelfOrderByClass = DBAdapter.getInstance().queryShelfOrderById(bookHolder.id);
                }
                DBAdapter.getInstance().updateShelfOrderByFolderPlus1FromTo(queryShelfOrderByClass, DBAdapter.getInstance().queryLastOrder());
                long j = this.dragBook.id;
                synchronized (DBAdapter.getInstance()) {
                    DBAdapter.getInstance().beginTransaction();
                    DBAdapter.getInstance().updateBookClass(j, "书架");
                    DBAdapter.getInstance().updateShelfItemAll(j, "书架", -1, queryShelfOrderByClass, 1);
                    DBAdapter.getInstance().setTransactionSuccessful();
                    DBAdapter.getInstance().endTransaction();
                }
                this.dragController = (VisibilityControl) getAdapter();
                this.dragController.setInVisible(getFirstVisiblePosition());
                this.dragFromPosition = getFirstVisiblePosition();
                notifyChanged();
                final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
                viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        viewTreeObserver.removeOnPreDrawListener(this);
                        animateShiftItemsSet(getLastVisiblePosition(), getFirstVisiblePosition());
                        return true;
                    }
                });
                int[] iArr = new int[2];
                bookImageView.getLocationInWindow(iArr);
                this.dragView.animateTo(this.touchX, ((float) iArr[0]) + BookImageView.FOLDER_CENTER_X, getMoveRawY(), ((float) (iArr[1] - IMenu.getDetaStatusBar())) + BookImageView.LAST_COVER_CENTER_Y, 1.1f, 1.0f, 300, 31, queryShelfOrderByClass);
                return;
            }
            int[] iArr = new int[2];
            BookImageView bookImageView2 = (BookImageView) getChildAt(this.dragFromPosition - getFirstVisiblePosition());
            if (bookImageView2 != null) {
                bookImageView2.getLocationInWindow(iArr);
                int order;
                if (bookImageView2.isFolder) {
                    order = DBAdapter.getInstance().queryShelfOrderByClass(bookImageView2.getBookHolder(0).localUrl);
                } else {
                    order = DBAdapter.getInstance().queryShelfOrderById(bookImageView2.getBookHolder(0).id);
                }
                this.dragView.animateTo(this.touchX, ((float) iArr[0]) + BookImageView.FOLDER_CENTER_X, getMoveRawY(), ((float) (iArr[1] - IMenu.getDetaStatusBar())) + BookImageView.LAST_COVER_CENTER_Y, 1.1f, 1.0f, 300, 31, order);
            }
        }
    }

    /**
     * touchY moved back by adding mOffsetTop, giving the Y before handleTouchMove and
     * handleDragEvent made it relative to the grid.
     */
    private float getMoveY() {
        return this.touchY + ((float) super.mOffsetTop);
    }

    /**
     * isCheckable serves as the highlighted flag here, so repeated calls on the same cover do not
     * restart its 200 ms background animation.
     */
    private void highlightBook(BookImageView bookImageView) {
        if (bookImageView != null && !bookImageView.isCheckable) {
            bookImageView.isCheckable = true;
            bookImageView.showBackground = true;
            bookImageView.layoutInsetFolder();
            bookImageView.startBackgroundAnimation(200);
        }
    }

    /**
     * When the background animation reports state 2, a non-folder hides its background and drops
     * the listener. A folder keeps its background shown.
     */
    private void unhighlightBook(final BookImageView bookImageView) {
        if (bookImageView != null && bookImageView.isCheckable) {
            bookImageView.isCheckable = false;
            bookImageView.showBackground = true;
            bookImageView.setIBgAnimationListener(new BookBgAnimationListener() {
                @Override
                public void onStatusChanged(int state) {
                    if (state == 2) {
                        if (!bookImageView.isFolder) {
                            bookImageView.showBackground = false;
                            bookImageView.setIBgAnimationListener(null);
                        }
                    }
                }
            });
            bookImageView.layoutOuterFolder();
            bookImageView.startBackgroundAnimation(200);
        }
    }

    /**
     * Only while hovering: animates in place from dragScale to 1.1 with code 13. The isHovering
     * flag makes repeated calls do nothing.
     */
    private void shrinkDragView() {
        BookDragView bookDragView = this.dragView;
        if (bookDragView != null && bookDragView.isHovering) {
            bookDragView.isHovering = false;
            float x = this.touchX;
            bookDragView.animateTo(x, x, getMoveRawY(), getMoveRawY(), this.dragScale, 1.1f, 200, 13, -1);
        }
    }

    /**
     * Only when not hovering: animates in place from dragScale to 0.95 with code 14, marking the
     * drag view as hovering.
     */
    private void enlargeDragView() {
        BookDragView bookDragView = this.dragView;
        if (bookDragView != null && !bookDragView.isHovering) {
            bookDragView.isHovering = true;
            float x = this.touchX;
            bookDragView.animateTo(x, x, getMoveRawY(), getMoveRawY(), this.dragScale, 0.95f, 200, 14, -1);
        }
    }

    /**
     * Removes queued auto-scroll steps and clears isDragging, so the next move is handled right
     * away.
     */
    public void stopAutoScroll() {
        removeCallbacks(this.autoScrollRunnable);
        this.isDragging = false;
    }

    /**
     * Searches only the visible children and matches the folder name ignoring case. It returns
     * null when the folder is scrolled off screen or absent.
     */
    public BookImageView findFolderView(String str) {
        int firstVisiblePosition = getFirstVisiblePosition();
        BookImageView bookImageView;
        for (int i = 0; i < (getLastVisiblePosition() + 1) - firstVisiblePosition; i++) {
            bookImageView = (BookImageView) getChildAt(i);
            if (bookImageView != null && bookImageView.isFolder && bookImageView.getFolderName().equalsIgnoreCase(str)) {
                return bookImageView;
            }
        }
        return null;
    }

    /**
     * Clears all three background drawables for any theme that is neither default nor wood, which
     * turns the tiled background off in onDraw. Then it asks for a redraw, which postInvalidate
     * allows from any thread. Exceptions are ignored.
     */
    public void updateTheme() {
        try {
            if (!ThemeManager.getInstance().isDefaultTheme()&& !ThemeManager.getInstance().getBoolean(R.bool.is_wood)) {
                this.shelfRowDrawable = null;
                this.shelfDockDrawable = null;
                this.shelfTopDrawable = null;
            }
            postInvalidate();
        } catch (Exception e) {
        }
    }

    /**
     * True for an empty adapter or no children. Otherwise true only when position 0 is first and
     * its top equals the list padding top exactly, so any scroll, even one pixel, returns false.
     */
    public boolean isAtTop() {
        if (getCount() == 0) {
            return true;
        }
        boolean z;
        View childAt = getChildAt(0);
        if (childAt != null) {
            if (getFirstVisiblePosition() == 0 && childAt.getTop() == getListPaddingTop()) {
                z = true;
            } else {
                z = false;
            }
            return z;
        }
        return true;
    }

    /**
     * Handles moves passed in from an external drag view and events replayed after a folder
     * closes.
     */
    public void handleTouchMove(MotionEvent event) {
        if (dragView != null) {
            int dropPosition = -1;
            this.dragView.setmMode(1);
            // During an external drag, the event is only copied for a later replay. The copy is
            // taken before the old one is recycled, so replaying the stored event itself is fine.
            if (this.isExternalDrag) {
                MotionEvent previousEvent = this.pendingEvent;
                this.pendingEvent = MotionEvent.obtain(event);
                if (previousEvent != null) {
                    previousEvent.recycle();
                }
                return;
            }
            // touchY becomes relative to the grid by subtracting mOffsetTop, while moveRawY adds
            // the status-bar adjustment for the window-based drag view.
            this.touchX = event.getX();
            this.touchY = event.getY() - ((float) super.mOffsetTop);
            this.moveRawY = event.getY() + ((float) IMenu.getDetaStatusBar());
            // Not hovering over a cover means a drop onto the shelf instead of a merge.
            if (this.hoverMode != 0) {
                animateDropToShelf();
                return;
            }
            dropPosition = getDropPositionBounded((int) this.touchX, (int) this.touchY);
            if (dropPosition == this.dragFromPosition || dropPosition == -1 || this.isExternalDrag) {
                cancelDropAnimation();
                return;
            }
            final BookImageView bookImageView = (BookImageView) getChildAt(dropPosition - getFirstVisiblePosition());
            if (bookImageView == null) {
                return;
            }
            this.dragView.canMoveX = true;
            final int[] position = new int[2];
            bookImageView.getLocationInWindow(position);
            float x = (float) position[0];
            float y = ((float) position[1]) - ((float) IMenu.getDetaStatusBar());
            float endX = x + BookImageView.FOLDER_CENTER_Y;
            float endY = y + BookImageView.LABEL_OFFSET_Y;
            int duration = 300;
            // Code -1 lets the animation end without any step in dragAnimationListener; the
            // target's folder animation drives the rest.
            dragView.animateTo(touchX, endX, getMoveRawY(), endY, dragScale, BookImageView.SMALL_COVER_SCALE, duration, -1, -1);
            if (bookImageView.isFolder) {
                bookImageView.computeAnimTargets();
                bookImageView.setBookCounts(bookImageView.getChildHolderCount());
                bookImageView.showFolderCovers = true;
                bookImageView.setmITransAnimationListener(new BookAnimationCallback() {
                    @Override
                    public void onState(int state) {
                        if (state == 2) {
                            ShelfBookHolder curDragBook = dragBook;
                            if (curDragBook != null) {
                                synchronized (DBAdapter.getInstance()) {
                                    DBAdapter.getInstance().updateBookClass(curDragBook.id, bookImageView.getFolderName());
                                    // The book goes first in the folder at the folder's first
                                    // order minus one. The loop then moves every other book in the
                                    // folder up by one; e.g., orders 0 and 1 become 1 and 2 and
                                    // the new book has -1.
                                    int targetFolderOrder = DBAdapter.getInstance().queryFirstInFolderOrder(bookImageView.getFolderName());
                                    DBAdapter.getInstance().updateShelfItemAll(curDragBook.id, bookImageView.getFolderName(), targetFolderOrder - 1, -1, 3);
                                    // shift the order of the other books in the folder
                                    Cursor c = DBAdapter.getInstance().queryShelfInFolderItemsByClass(bookImageView.getFolderName());
                                    while (c.moveToNext()) {
                                        long idTmp = c.getInt(c.getColumnIndex("shelfItemId"));
                                        if (idTmp != curDragBook.id) {
                                            int order = c.getInt(c.getColumnIndex("shelfItemOrderInFolder"));
                                            DBAdapter.getInstance().updateShelfOrderInFolder(idTmp, order + 1);
                                        }
                                    }
                                    Util.close(c);
                                }
                            }
                            finishDrop(bookImageView);
                        }
                    }
                });
                bookImageView.layoutOuterFolder();
                bookImageView.isCheckable = false;
                bookImageView.showBackground = true;
                bookImageView.startFolderSpreadAnimation(duration);
            } else {
                bookImageView.setFolderAnimTargets();
                bookImageView.useBookCoverDrawable = true;
                bookImageView.showFolderCovers = true;
                bookImageView.setmITransAnimationListener(new BookAnimationCallback() {
                    @Override
                    public void onState(int state) {
                        if (state == 2) {
                            ShelfBookHolder bookFrom = dragBook;
                            ShelfBookHolder bookDrop = bookImageView.getBookHolder(0);
                            if (bookDrop == null) {
                                return;
                            }
                            // Same new-folder steps as in handleDragRelease, with the free-number
                            // search stopping below 10000. The merged folder takes the target
                            // book's shelf order.
                            int order = DBAdapter.getInstance().queryShelfOrderById(bookDrop.id);
                            if (bookFrom != null) {
                                int j = 1;
                                for (int i = 1; i < 10000; i++) {
                                    if (!DBAdapter.getInstance().queryIfExisClassNameFolder(APP.getString(R.string.bksh_folder) + i)) {
                                        j = i;
                                        break;
                                    }
                                }
                                String className = APP.getString(R.string.bksh_folder) + j;
                                synchronized (DBAdapter.getInstance()) {
                                    DBAdapter.getInstance().beginTransaction();
                                    DBAdapter.getInstance().updateBookClass(bookFrom.id, className);
                                    DBAdapter.getInstance().updateBookClass(bookDrop.id, className);
                                    DBAdapter.getInstance().updateShelfItemAll(bookFrom.id, className, 1000000, -1, 3);
                                    DBAdapter.getInstance().updateShelfItemAll(bookDrop.id, className, 1000001, -1, 3);
                                    DBAdapter.getInstance().insertShelfItemFolder(className, order);

                                    DBAdapter.getInstance().setTransactionSuccessful();
                                    DBAdapter.getInstance().endTransaction();
                                }
                            }
                            BookshelfEditManager.getInstance().removeFromBookshelfEdit(bookDrop.id);
                            finishDrop(bookImageView);
                        }
                    }
                });
                bookImageView.layoutOuterFolder();
                bookImageView.isCheckable = false;
                bookImageView.showBackground = true;
                bookImageView.startFolderScaleAnimation(duration);
            }
        }
    }

    /**
     * Drag handler reached through gridShelfDragListener. It returns at once while isExternalDrag
     * is set. It follows handleMove's dwell and hover rules, with shelf placement tried first in
     * the reorder zone. The downTime parameter shadows the field: the speed test uses the
     * parameter, while the dwell timer uses this.downTime.
     */
    public void handleDragEvent(MotionEvent event, float downY, long downTime) {
        if (this.isExternalDrag) {
            return;
        }
        removeCallbacks(this.autoScrollRunnable);
        postDelayed(this.autoScrollRunnable, 10);
        if (!this.animationIdle) {
            return;
        }
        if (!this.isInteractive) {
            return;
        }
        this.touchX = event.getX();
        this.touchY = event.getY() - ((float) super.mOffsetTop);
        this.moveRawY = event.getY() + ((float) IMenu.getDetaStatusBar());
        if (this.isDragging) {
            return;
        }
        long duration = event.getEventTime();
        int touchPosition = getDropPosition((int) this.touchX, (int) this.touchY);
        if (touchPosition != this.dragFromPosition && touchPosition != -1) {
            if (touchPosition != this.dragPosition) {
                shrinkDragView();
                clearHoverState();
                this.downTime = duration;
            }
            if (duration - this.downTime > itemWidth) {
                // Too fast: the slot is recorded and the dwell timer restarts, so the wait begins
                // again once the finger slows down.
                if (((int) ((1000.0f * Math.abs(event.getY() - downY)) / ((float) (duration - downTime)))) > this.touchSlop * 3) {
                    this.dragPosition = touchPosition;
                    this.downTime = duration;
                    return;
                }
                BookImageView bookImageView = (BookImageView) getChildAt(touchPosition - getFirstVisiblePosition());
                if (bookImageView == null) {
                    return;
                }
                int bottomTextReserveHeightPx = bookImageView.getBottomTextReserveHeightPx();
                Rect rect = new Rect(bookImageView.getLeft() + BookImageView.LEFT_PADDING + HORIZONTAL_GAP, bookImageView.getTop() + BookImageView.imagePaddingTop + BookImageView.TOP_PADDING, (bookImageView.getRight() - BookImageView.RIGHT_PADDING) - HORIZONTAL_GAP, bookImageView.getBottom() - bottomTextReserveHeightPx);
                if (rect.contains((int) this.touchX, (int) this.touchY)) {
                    if (this.hoverMode != 0) {
                        this.downTime = duration;
                    }
                    this.hoverMode = 0;
                    if (this.hoverPosition != -1 && this.hoverPosition != touchPosition) {
                        clearHoverState();
                    }
                    highlightBook(bookImageView);
                    enlargeDragView();
                    this.hoverPosition = touchPosition;
                } else {
                    if (this.hoverMode != 1) {
                        this.downTime = duration;
                    }
                    this.hoverMode = 1;
                    shrinkDragView();
                    clearHoverState();
                    if (duration - this.downTime > itemHeight) {
                        // In the reorder zone it first tries to place the book on the shelf. It
                        // uses one slot past the target when the CloudSyncManager count is above 0
                        // and the finger is either right of the last item's cover or below the
                        // target's bottom; otherwise it uses the target. Because placement
                        // succeeds only once, later passes fall through to the ordinary reorder
                        // rules.
                        if (CloudSyncManager.getInstance().getCount() > 0 && ((touchPosition >= getAdapter().getCount() - 1 && this.touchX > ((float) (bookImageView.getRight() - BookImageView.RIGHT_PADDING))) || this.touchY > ((float) bookImageView.getBottom()))) {
                            if (dropBookOnShelf(touchPosition + 1)) {
                                return;
                            }
                        } else if (dropBookOnShelf(touchPosition)) {
                            return;
                        }
                        // Moving forward into a first-column slot is ignored unless that slot is
                        // the second to last item.
                        if (touchPosition > this.dragFromPosition && touchPosition % getNumColumns() == 0 && touchPosition != getCount() - 2) {
                            return;
                        }
                        if (touchPosition < this.dragFromPosition && (touchPosition + 1) % getNumColumns() == 0 && this.touchX > ((float) (bookImageView.getRight() - BookImageView.RIGHT_PADDING))) {
                            return;
                        }
                        if (touchPosition > this.dragFromPosition && this.touchX < ((float) ((bookImageView.getRight() - BookImageView.RIGHT_PADDING) - HORIZONTAL_GAP)) && this.touchY < ((float) bookImageView.getBottom())) {
                            touchPosition--;
                        }
                        if (touchPosition != this.dragFromPosition) {
                            shiftDraggedBook(touchPosition);
                        } else {
                            shrinkDragView();
                            clearHoverState();
                        }
                    }
                }
            }
        } else {
            this.hoverMode = -1;
            shrinkDragView();
            clearHoverState();
        }
        this.dragPosition = touchPosition;
    }

    /**
     * Called at each long press. It clears guide mode, hover, the recorded slot, scale and speed
     * tracking, unlocks animationIdle and recycles any stored event.
     */
    public void resetState() {
        this.guideMode = false;
        this.hoverPosition = -1;
        this.dragPosition = -1;
        this.hoverMode = -1;
        this.dragScale = 1.0f;
        this.dragOffset = 0.0f;
        this.lastAnimTime = 0;
        this.animationIdle = true;
        if (this.pendingEvent != null) {
            this.pendingEvent.recycle();
            this.pendingEvent = null;
        }
    }

    /**
     * Position capture runs before the children draw. When overscrolled past the top (scrollY
     * below 0), the top drawable fills the revealed band from scrollY to 0.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        updateFirstPosition();
        updateSecondPosition();
        if (getScrollY() < 0 && this.shelfTopDrawable != null) {
            this.shelfTopDrawable.setBounds(0, getScrollY(), getWidth(), 0);
            this.shelfTopDrawable.draw(canvas);
        }
        super.dispatchDraw(canvas);
        if (this.drawCompleteListener != null) {
            this.drawCompleteListener.onDrawComplete();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the folder cover is shown, every touch is swallowed. While the sign block is
        // shown, only moves are.
        if (this.shelfFragment != null && this.shelfFragment.isFolderCoverShown()) {
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (this.shelfFragment != null && this.shelfFragment.isSignBlockShowing()) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Takes over a book and its drag view from elsewhere. It wires the animation and grid
     * listeners and allows one shelf placement again. dragFromPosition is left unchanged, and
     * dropBookOnShelf works only when it is -1.
     */
    public void beginExternalDrag(ShelfBookHolder book, BookDragView dragView) {
        this.isExternalDrag = true;
        this.dragView = dragView;
        this.dragBook = book;
        dragView.setmIDragAnimationListener(dragAnimationListener);
        this.dragView.setmIDragToGridShelfListener(gridShelfDragListener);
        this.pendingMove = false;
    }

    /**
     * shelfFragment must be set before this call, since the method calls it without a null check.
     */
    public void attachFolderListener() {
        this.shelfFragment.setmIGridFolderDismissListener(folderDismissListener);
    }

    /**
     * Sign layout height plus title bar height, minus the default top padding, in pixels.
     */
    public int getDefPaddingTop() {
        return getResources().getDimensionPixelSize(R.dimen.sign_layout_height) + getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height) - getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding);
    }

    /**
     * The child count, minus one when the last visible item holds a type 13 book.
     */
    @Override
    public int getFingureCount() {
        BookImageView view = (BookImageView) getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
        if (view != null) {
            ShelfBookHolder book = view.getBookHolder(0);
            if (book != null && 13 == book.bookType) {
                return getChildCount() - 1;
            }
        }
        return getChildCount();
    }

    @Override
    public int getImagePaddingTop() {
        return BookImageView.imagePaddingTop;
    }

    @Override
    public int getViewGridOffsetTop() {
        return this.gridOffsetTop;
    }

    /**
     * Draws only when all three drawables are set and there are children. The top drawable fills
     * from 0 to the first child's top, row tiles repeat every shelfRowHeight from there to height
     * plus scrollY, and dock strips start one row below that top minus the bottom text reserve.
     * E.g., top 40, row 300 and reserve 50 give tiles at 40 and 340 and docks at 290 and 590.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (this.shelfTopDrawable != null && this.shelfRowDrawable != null && this.shelfDockDrawable != null) {
            if (getChildCount() > 0) {
                updateFirstPosition();
                int offset;
                int offset2 = getChildAt(0).getTop();
                this.shelfTopDrawable.setBounds(0, 0, getWidth(), offset2);
                this.shelfTopDrawable.draw(canvas);
                this.shelfRowHeight = BookImageView.MAX_VIEW_HEIGHT;
                offset = offset2;
                while (offset < getHeight() + getScrollY()) {
                    drawTile(offset, canvas);
                    offset += this.shelfRowHeight;
                }
                View child = getChildAt(0);
                offset = child instanceof BookImageView ? ((BookImageView) child).getBottomTextReserveHeightPx() : BookImageView.BOTTOM_TEXT_RESERVE;
                offset2 = (this.shelfRowHeight + child.getTop()) - offset;
                for (offset = offset2; offset < getHeight() + getScrollY(); offset += this.shelfRowHeight) {
                    drawDock(offset, canvas);
                }
            }
            super.onDraw(canvas);
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Keeps gridOffsetTop equal to the real top padding, since getViewGridOffsetTop and the upward
     * auto-scroll line read it.
     */
    public void setPaddingTop(int top) {
        this.gridOffsetTop = top;
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }

    public void setGuideMode(boolean guideMode) {
        this.guideMode = guideMode;
    }

    public void setHeadParent(ViewShelfHeadParent headParent) {
        this.headParent = headParent;
    }

    public void setIdrawCompleteListener(DrawCompleteListener drawCompleteListener) {
        this.drawCompleteListener = drawCompleteListener;
    }

    /**
     * Stored as dragAnimator, which the item click handler calls with action 0.
     */
    public void setOnBookItemClickListener(OnViewActionListener onItemClickListener) {
        this.dragAnimator = onItemClickListener;
    }

    public void setiNotifyListener(Completion notifyListener) {
        this.notifyListener = notifyListener;
    }

    /**
     * Stored as dragHost, which resetPressedBook notifies when a pick-up ends.
     */
    public void setmILongClickListener(BookCoverListener mILongClickListener) {
        this.dragHost = mILongClickListener;
    }

    /**
     * Scrolls with smoothScrollToPositionFromTop at offset 0 and then with the superclass
     * smoothScrollToPosition. Any Throwable from either is logged.
     */
    @Override
    public void smoothScrollToPosition(int position) {
        try {
            super.smoothScrollToPositionFromTop(position, 0);
            super.smoothScrollToPosition(position);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
