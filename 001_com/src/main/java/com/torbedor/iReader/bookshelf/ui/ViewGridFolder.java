/*
 * Lays out the books of one open folder as a grid and lets the user reorder them by a long-press
 * drag or drag them up out of the grid. A down touch in onTouchEvent records the start point and
 * dragFromPosition. A long press then calls startDrag, which copies the cover into a floating
 * BookDragView shown in a full-screen PopupWindow and hides the source cell. From then on
 * onTouchEvent forwards the gesture to the drag view, which calls back dragFolderListener for
 * moves and the drop, and dragAnimationListener when its animations start and end. Each move
 * either hands the book to the dismiss listener once the finger is above the grid, or runs
 * updateDragTarget and moveToPosition, which rewrite the folder order in DBAdapter and animate the
 * neighbouring cells, while autoScrollRunnable scrolls at the edges.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.BookCoverListener;
import app.core.ShelfBookHolder;
import app.core.BookDragListener;
import app.core.DismissPopupListener;
import app.core.DragEventCallback;
import app.core.IntCallback;
import app.core.LoadCallback;
import app.core.OnViewActionListener;
import app.core.FolderDragListener;
import app.core.VisibilityControl;

public class ViewGridFolder extends AbsViewGridBookShelf {

    /**
     * Folder name passed to every DBAdapter order update and to notifyListener after a move.
     */
    private String className;
    /**
     * Receives dragBook and the drag view when handleDragMove sees the finger above the grid's
     * padded top.
     */
    private BookDragListener dismissListener;
    /**
     * Gets onLoad(className) after each reorder that changes the database in moveToPosition.
     */
    private LoadCallback notifyListener;
    /**
     * Last view-local touch point while the drag image is shown; read by autoScrollRunnable,
     * updateDragTarget and the drop animation.
     */
    private float touchX;
    private float touchY;
    /**
     * Cleared when a drag animation starts (type 1) and set again when one ends (type 2); while
     * false, updateDragTarget and moveToPosition return at once, so no reorder overlaps an
     * animation.
     */
    private boolean isInteractive = true;

    /**
     * Handed to the drag view in handleDragMove so that the popup is closed once the book has been
     * passed to dismissListener.
     */
    private DismissPopupListener dismissPopupListener = new DismissPopupListener() {

        @Override
        public void onDismiss() {
            dismissPopup();
        }
    };

    private int headerHeight;/*标题栏高度*/

    /**
     * animType 1 marks an animation start and 2 an end; animMode is the end mode given to
     * animateTo: 21 for the lift in startDrag, 22 for a drop onto a visible cell, 23 for a drop
     * past either end of the visible range.
     */
    private DragEventCallback dragAnimationListener = new DragEventCallback() {
        @Override
        public void onDragEvent(int animType, int animMode, int extra) {
            switch (animType) {
            case 1:
                isInteractive = false;
                break;
            case 2:
                isInteractive = true;

                switch (animMode) {

                // End of the lift: canMoveY is cleared and notifyDragLeave sends the host
                // onCoverClick for the source cell.
                case 21:
                    dragView.canMoveY = false;
                    notifyDragLeave();
                    break;

                // Drop onto a visible cell: -100 matches no adapter position, so no slot stays
                // hidden; the source cell is shown again and the popup closes 250 ms later.
                case 22:
                    stopAutoScroll();
                    dragController = (VisibilityControl) getAdapter();
                    if (dragController != null) {
                        dragController.setInVisible(-100);
                    }
                    BookImageView img = (BookImageFolderView) getChildAt(dragFromPosition - getFirstVisiblePosition());

                    if (img != null) {
                        img.setVisibility(View.VISIBLE);
                    }
                    dismissLater();
                    break;
                // Off-screen drop: the same adapter reset and delayed close, with no child
                // visibility restored here.
                case 23:
                    stopAutoScroll();
                    dragController = (VisibilityControl) getAdapter();
                    if (dragController != null) {
                        dragController.setInVisible(-100);
                    }
                    dismissLater();
                    break;

                }
                break;

            }

        }
    };

    /**
     * Drag-view callbacks: 1 is a move and 2 is the release.
     */
    private FolderDragListener dragFolderListener = new FolderDragListener() {
        @Override
        public void onTouch(int dragEvent, final MotionEvent event) {
            switch (dragEvent) {
            case 2:
                animateDragView();
                break;
            case 1:
                handleDragMove(event);
                break;
            default:
                break;
            }

        }
    };

    /**
     * Repeats every 10 ms while the finger stays in an edge zone; isDragging stays true meanwhile,
     * and updateDragTarget skips target calculation until it is cleared.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (dragView != null && dragView.isShown()) {// 判断拖动图片显示是否隐藏
                // 拖动图片的中心超过底部边缘点
                if (touchY > getHeight() - (BookImageView.COVER_HEIGHT / 2)
                        && (getLastVisiblePosition() != getCount() - 1 || getChildAt(getLastVisiblePosition()
                                - getFirstVisiblePosition()).getTop()
                                + BookImageFolderView.sFolderHeight > getHeight())) {

                    // Bottom zone: finger within half a cover height of the bottom, and either the
                    // last item isn't visible or its folder cell still reaches past the bottom
                    // edge.
                    isDragging = true;
                    smoothScrollBy(AbsViewGridBookShelf.DRAG_PADDING, 10);

                    postDelayed(autoScrollRunnable, 10);
                    return;
                }
            }

            if (dragView != null && dragView.isShown()) {
                // 拖动图片的中心超过顶部边缘点

                if (touchY < dropPosition && (getFirstVisiblePosition() != 0 || getChildAt(0).getTop() < 0)) {
                    // Top zone: touchY inside the first dropPosition pixels (25 dp, set in
                    // initDragLayout) while the list is not yet at its top.
                    isDragging = true;
                    int padding = -AbsViewGridBookShelf.DRAG_PADDING;
                    // Near the top the step shrinks to what is left: if DRAG_PADDING were 20 and
                    // the first child's top were -8, the list scrolls by -8 instead of -20 and
                    // stops with that child at 0.
                    if (getFirstVisiblePosition() == 0
                            && getChildAt(0).getTop() < getPaddingTop()
                            && getChildAt(0).getTop() > padding) {
                        padding = getChildAt(0).getTop();
                    }
                    smoothScrollBy(padding, 10);

                    postDelayed(autoScrollRunnable, 10);
                    return;
                }
            }

            // Neither zone applies or no drag image is shown, so the next updateDragTarget may
            // compute a target again.
            isDragging = false;
        }

    };

    public ViewGridFolder(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Each constructor ends in initDragLayout, so listeners, padding and spacing are set
        // however the view is created.
        initDragLayout(context);
    }

    public ViewGridFolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initDragLayout(context);
    }

    public ViewGridFolder(final Context context) {
        super(context);

        initDragLayout(context);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // hoverPosition is refreshed after every draw, so the top-exit test in handleDragMove uses
        // the grid's current position.
        updateOffsetTop();
    }

    /**
     * Closes the popup 250 ms after a drop animation ends.
     */
    private void dismissLater() {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                dismissPopup();

            }
        }, 250);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // While the fragment reports the folder panel as shown, the event is consumed with true
        // and never reaches the children or onTouchEvent.
        return (shelfFragment != null && shelfFragment.isFolderPanelShown()) || super.dispatchTouchEvent(event);
    }

    private void dismissPopup() {
        try {
            // Dismiss errors are only logged, and popupWindow is nulled in finally whether or not
            // dismissing threw.
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            popupWindow = null;
        }
    }

    @Override
    public int getFingureCount() {
        // Counts the laid-out children, not the adapter items.
        return getChildCount();
    }

    @Override
    public int getImagePaddingTop() {
        return BookImageFolderView.sImagePaddingTop;
    }

    public String getmClassName() {
        return className;
    }

    private void initDragLayout(Context context) {
        // Height of the top band that triggers upward auto-scroll.
        dropPosition = Util.dipToPixel2(APP.getAppContext(), 25);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap acts only on the same visible cell recorded at ACTION_DOWN; dragAnimator
                // gets action 1.
                if (dragFromPosition == position && dragFromPosition <= getLastVisiblePosition()
                        && dragFromPosition >= getFirstVisiblePosition()) {
                    if (dragAnimator != null) {
                        dragAnimator.onViewAction(view, 1);
                    }
                }

            }
        });

        // 默认长按之后 view拖动
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Any earlier drag state is cleared first; a drag starts only on the same visible
                // cell that was pressed, using the view-local downX and the raw moveY from
                // ACTION_DOWN, and returning true stops a click from following.
                resetDragState();
                if (dragFromPosition == position && dragFromPosition <= getLastVisiblePosition()
                        && dragFromPosition >= getFirstVisiblePosition()) {
                    startDrag(downX, moveY);
                    return true;
                }
                return false;
            }
        });

        // 设置OpenFolder的padding值
        setPadding(context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding),
                context.getResources().getDimensionPixelSize(R.dimen.bookshelf_imageview_fold_paddingtop),
                context.getResources().getDimensionPixelSize(R.dimen.bookshelf_gridview_padding), 0);
        setVerticalSpacing(context.getResources().getDimensionPixelSize(R.dimen.bookshelf_imageview_fold_vertical_spacing));
        // Cells may draw into the top padding while scrolling instead of being cut off at it.
        setClipToPadding(false);
    }

    /**
     * In Normal shelf mode a long press only switches the fragment to Edit_Normal and returns; a
     * drag begins only on a long press made in edit mode. x is view-local, y a raw screen y.
     */
    @SuppressLint("RtlHardcoded")
    private void startDrag(final float x, final float y) {
        // 如果不是编辑模式则切换为编辑模式
        BookImageFolderView target = (BookImageFolderView) getChildAt(dragFromPosition - getFirstVisiblePosition());
        // No child exists when the pressed cell has scrolled out of view.
        if (target == null)
            return;

        if (BookshelfEditManager.getInstance().getShelfMode() == BookShelfFragment.ShelfMode.Normal) {
            if (shelfFragment != null) {
                shelfFragment.onShelfItemAction(BookShelfFragment.ShelfMode.Edit_Normal, target, null);
            }
            return;
        }

        // 设置当前拖动的书籍数据
        target.clearAnimation();
        target.setDrawableColorFilter(false);
        dragBook = target.getBookHolder(0);
        target.setDrawingCacheEnabled(true);

        Bitmap mDragBitmap = null;
        // The bitmap spans the cell's full width but only the first COVER_HEIGHT + TOP_PADDING
        // rows.
        int h = BookImageView.COVER_HEIGHT + BookImageView.TOP_PADDING;
        try {
            mDragBitmap = Bitmap.createBitmap(target.getDrawingCache(), 0, 0, target.getWidth(), h);
            VolleyLoader.getInstance().addCache("drag_bitmap_cache_folder", mDragBitmap);
        } catch (Exception e) {
            // If the copy fails the drag is abandoned before the popup opens and before the source
            // cell is hidden.
            return;
        }
        target.destroyDrawingCache();

        // The view comes from dragLayout, so reset() runs before the new drag configures it.
        dragView = (BookDragView) dragLayout.findViewById(R.id.bookshelf_book_image);
        dragView.reset();
        dragView.isDragToFolder = true;
        dragView.setmIDragOnBookFolderListener(dragFolderListener);

        // 设置拖动图片popup
        popupWindow = new PopupWindow(dragLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Util.setPopupWindowLayoutType(popupWindow, 65536);

        // 拖动动画过程监听
        dragView.setmIDragAnimationListener(dragAnimationListener);
        dragView.canMoveY = true;

        // 拖动开始的地方
        int[] location = new int[2];
        target.getLocationInWindow(location);

        int startX = location[0];
        // The status bar delta is taken off here and from toY, so the start and end points use the
        // same vertical reference.
        int startY = location[1] - IMenu.getDetaStatusBar();

        // 拖动结束的地方
        float toY = y - IMenu.getDetaStatusBar();
        float toX = x;
        // Lift animation from the cell's label centre to the finger, scaling from 1.0 to 1.1 over
        // 300 ms; end mode 21 is handled in dragAnimationListener.
        dragView
                .animateTo(startX + BookImageView.FOLDER_CENTER_X, toX, startY + target.labelCenterY, toY, 1.0f,
                        1.1f, 300, 21, -1);

        BitmapDrawable draw = new BitmapDrawable(mDragBitmap);
        int halfW = Math.round(target.getWidth() / 2.0f);
        int lbcHeight = target.labelCenterY;
        // The bounds put the drawable's origin at the label centre: a 200 px wide cell with h 300
        // and labelCenterY 120 gives (-100, -120, 100, 180), so the image is centred on the point
        // animateTo moves.
        draw.setBounds(new Rect(-halfW, -lbcHeight, halfW, h - lbcHeight));
        final ConfigMgr cm = ConfigMgr.getInstance();
        // Night mode: the matrix multiplies red, green and blue by about 0.4 and keeps alpha,
        // dimming the drag image.
        if (cm.getGeneralConfig().mEnableNight) {
            ColorMatrix mat = new ColorMatrix();
            mat.set(new float[]{0.39999998f, 0, 0, 0, 0, 0, 0.39999998f, 0, 0, 0, 0, 0, 0.39999998f, 0, 0, 0, 0, 0, 1, 0});
            draw.setColorFilter(new ColorMatrixColorFilter(mat));
        }
        dragView.setImageDrawable(draw);

        // 隐藏拖动的item
        dragController = (VisibilityControl) getAdapter();
        if (dragController != null) {
            dragController.setInVisible(dragFromPosition);
        }

        try {
            popupWindow.showAtLocation(this, Gravity.LEFT | Gravity.TOP, 0, 0);
            // The host gets onCoverLongClick only if the popup showed without throwing.
            notifyDragEnter();
        } catch (Throwable e) {
            LOG.e(e);
        }

        dragView.setmIBookDragViewVisibleListener(new IntCallback() {

            @Override
            public void onResult(int arg) {
                // One-shot: the listener removes itself, and the source cell is hidden on a later
                // handler pass, after its copy is visible.
                if (arg == 1) {// 拖动图片显示出来时再让书籍item的图片隐藏
                    if (dragView != null && dragView.isShown()) {
                        dragView.setmIBookDragViewVisibleListener(null);
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                BookImageView child = (BookImageFolderView) getChildAt(dragFromPosition - getFirstVisiblePosition());
                                if (child != null) {
                                    child.setVisibility(View.INVISIBLE);
                                }

                            }
                        });
                    }
                }
            }
        });

        // When the drag image hides, state is dropped and the fragment gets Edit_Normal with the
        // cell now at dragFromPosition, which moves have updated since the drag began.
        dragView.setonViewStateChangeListener(new BookDragView.ViewStateListener() {

            @Override
            public void onHide() {
                if (dragView != null) {
                    dragView.setmMode(0);
                }
                popupWindow = null;
                dragView = null;
                if (shelfFragment != null) {
                    BookImageFolderView child = (BookImageFolderView) getChildAt(dragFromPosition
                            - getFirstVisiblePosition());
                    shelfFragment.onShelfItemAction(BookShelfFragment.ShelfMode.Edit_Normal, child, null);
                }
            }
        });

    }

    private void updateOffsetTop() {
        int[] location = new int[2];
        getLocationInWindow(location);
        // The grid's window top with the status bar delta removed, compared with the drag y in
        // handleDragMove.
        hoverPosition = location[1] - IMenu.getDetaStatusBar();
    }

    private void handleDragMove(MotionEvent event) {
        LOG.I("onDraging", "onDraging getFirstVisiblePosition:" + getFirstVisiblePosition() + " ev.getY():" + event.getY() + " mOffsetTop:" + hoverPosition + " getPaddingTop:" + getPaddingTop());
        // The y tested here is the one onTouchEvent set from getMoveRawY; above the grid's top
        // less its padding, reordering ends, auto-scroll stops and dismissListener takes the book.
        // Without a dismissListener the drag keeps reordering.
        if (event.getY() < (hoverPosition - getPaddingTop()) && dismissListener != null) {

            isDragging = false;
            removeCallbacks(autoScrollRunnable);
            // 回收momove to folder
            dragView.setmIRecyleFolderListener(dismissPopupListener);
            dismissListener.onBookDragEnd(dragBook, dragView);
        } else {
            updateDragTarget(event);
        }
    }

    /**
     * Drop animation from the finger to the cell at dragFromPosition, scaling from 1.1 back to 1.0
     * over 300 ms; the target and end mode depend on whether that cell is on screen.
     */
    private void animateDragView() {
        if (dragView == null)
            return;

        dragView.canMoveX = true;
        dragView.setmMode(1);

        int dropPos, toY, endAnimMode;
        int lastItem = getLastVisiblePosition();
        int firstItem = getFirstVisiblePosition();
        if (dragFromPosition > lastItem) {// 拖动到端点下
            // Below the visible range: child index dragFromPosition % columns is the first-row
            // cell in the same column (7 with 3 columns gives child 1), used only for x; y is 1.1
            // times the display height, below the screen.
            View lastView = getChildAt(dragFromPosition % getNumColumns());
            if (lastView == null)
                return;
            int[] location = new int[2];
            lastView.getLocationInWindow(location);
            dropPos = location[0] + BookImageView.FOLDER_CENTER_X;
            toY = (int) (DeviceInfor.DisplayHeight() * 1.1);
            endAnimMode = 23;
            this.dragView.animateTo(this.touchX, dropPos, getMoveRawY(), toY, 1.1f, 1.0f, 300,
                    endAnimMode, -1);
        } else if (dragFromPosition < firstItem) {// 拖动到终点上
            // Above the visible range: the same column lookup for x, with y built from the display
            // height, headerHeight, 65 dp and the folder image padding.
            View lastView = getChildAt(dragFromPosition % getNumColumns());
            if (lastView == null)
                return;
            int[] location = new int[2];
            lastView.getLocationInWindow(location);
            dropPos = location[0] + BookImageView.FOLDER_CENTER_X;
            toY = DeviceInfor.DisplayHeight() - headerHeight + Util.dipToPixel2(APP.getAppContext(), 65) + BookImageFolderView.sImagePaddingTop;
            endAnimMode = 23;
            this.dragView.animateTo(this.touchX, dropPos, getMoveRawY(), toY, 1.1f, 1.0f, 300,
                    endAnimMode, -1);
        } else {
            // Visible: land on the cell's label centre; end mode 22 shows the cell again.
            View lastView = getChildAt(dragFromPosition - getFirstVisiblePosition());
            if (lastView == null)
                return;
            int[] location = new int[2];
            lastView.getLocationInWindow(location);
            dropPos = location[0] + BookImageView.FOLDER_CENTER_X;
            toY = location[1] - IMenu.getDetaStatusBar() + BookImageFolderView.sLabelCenterY;
            endAnimMode = 22;
            this.dragView.animateTo(this.touchX, dropPos, getMoveRawY(), toY, 1.1f, 1.0f, 300,
                    endAnimMode, -1);
        }

    }

    private void notifyDragEnter() {
        BookImageFolderView child = (BookImageFolderView) getChildAt(dragFromPosition - getFirstVisiblePosition());
        // The host is called only when the source cell is currently a child.
        if (dragHost != null && child != null) {
            dragHost.onCoverLongClick(child, 1);
        }
    }

    private void notifyDragLeave() {
        BookImageFolderView child = (BookImageFolderView) getChildAt(dragFromPosition - getFirstVisiblePosition());
        if (dragHost != null && child != null) {
            dragHost.onCoverClick(child, 1);
        }
    }

    /**
     * sFolderHeight is static, so one reset covers every folder cell; -1 marks it for
     * recalculation before autoScrollRunnable next reads it.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        //文件夹的高度变化需要重新计算
        BookImageFolderView.sFolderHeight = -1;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no drag image shown, only ACTION_DOWN is recorded (view-local downX and downY, raw
        // moveY, and the cell under the finger) before normal list handling.
        if (dragView == null || !dragView.isShown()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = (int) event.getX();
                downY = (int) event.getY();
                moveY = (int) event.getRawY();// 记录手指的原始触摸高度

                dragFromPosition = getPositionAtPoint((int) downX, (int) downY);
                return super.onTouchEvent(event);

            }

            return super.onTouchEvent(event);
        }

        // During a drag every event is consumed: MOVE, UP, CANCEL and OUTSIDE are relocated to
        // (touchX, getMoveRawY()) and passed to the drag view, which calls back
        // dragFolderListener.
        touchX = event.getX();
        touchY = event.getY();
        moveRawY = event.getRawY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_MOVE:
            event.setLocation(touchX, getMoveRawY());
            dragView.handleTouch(event);
            break;
        case MotionEvent.ACTION_UP: {
            event.setLocation(touchX, getMoveRawY());
            dragView.handleTouch(event);
            break;
        }
        case MotionEvent.ACTION_CANCEL: {
            event.setLocation(touchX, getMoveRawY());
            dragView.handleTouch(event);
            break;
        }
        case MotionEvent.ACTION_OUTSIDE:
            event.setLocation(touchX, getMoveRawY());
            dragView.handleTouch(event);
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            break;
        case MotionEvent.ACTION_POINTER_UP:
            break;
        }

        // The next updateDragTarget measures speed against this y and event time.
        dragOffset = touchY;
        lastAnimTime = event.getEventTime();
        return true;
    }

    public void resetDragState() {
        // -1 means no current drop target; animationIdle true lets moveToPosition run again,
        // including after its early returns.
        dragPosition = -1;
        dragOffset = 0;
        lastAnimTime = 0;
        isDragging = false;
        animationIdle = true;
    }

    public void setIDismissFolderLitener(BookDragListener l) {
        dismissListener = l;
    }

    public void setOnBookItemClickListener(OnViewActionListener l) {
        // Becomes dragAnimator, which receives onViewAction(view, 1) for taps.
        dragAnimator = l;
    }

    public void setiNotifyListener(LoadCallback callback) {
        this.notifyListener = callback;
    }

    public void setmClassName(String className) {
        this.className = className;
    }

    public void setmILongClickListener(BookCoverListener l) {
        // Becomes dragHost, which gets onCoverLongClick when a drag starts and onCoverClick when
        // its lift ends.
        dragHost = l;
    }

    public void stopAutoScroll() {
        removeCallbacks(autoScrollRunnable);
        // Clearing isDragging lets updateDragTarget compute targets again.
        isDragging = false;
    }

    /**
     * 计算拖动之后的位置
     */
    public void updateDragTarget(MotionEvent event) {

        // No target is computed while an animation runs, a shift is pending or auto-scroll is
        // active.
        if (!isInteractive)
            return;

        if (!animationIdle)
            return;

        if (isDragging) {
            return;
        }

        // Each accepted move schedules an edge check 10 ms later.
        postDelayed(autoScrollRunnable, 10);

        // Speed is |dy| × 1000 / dt in px per second: 6 px in 100 ms gives 60, too fast if
        // touchSlop × 3 is 48. A zero dt with any movement gives infinity, which casts to
        // Integer.MAX_VALUE and also counts as too fast.
        long currentAnimTime = event.getEventTime();
        // 拖动速度过快时不计算目标位置
        if ((int) (Math.abs(touchY - dragOffset) * 1000.0f / (currentAnimTime - lastAnimTime)) > touchSlop * 3) {
            dragPosition = -1;
            return;
        }

        int position = getDropPosition((int) touchX, (int) touchY);

        // Over the source cell or over no cell: only record it.
        if (position == dragFromPosition || position == -1) {
            dragPosition = position;
            return;
        }

        // downTime restarts whenever the target changes, and a move needs the same target for more
        // than itemWidth ms, so cells passed over quickly are ignored.
        if (position != dragPosition) {
            downTime = currentAnimTime;
        }

        if (currentAnimTime - downTime <= itemWidth) {
            dragPosition = position;
            return;
        }
        // The two checks below ignore the inner edge band of a row-start cell when moving forward
        // and of a row-end cell when moving backward.
        ImageView dragTarget = (BookImageFolderView) getChildAt(position - getFirstVisiblePosition());
        if (position > dragFromPosition && position % getNumColumns() == 0 && touchX < dragTarget.getLeft()
                + BookImageView.LEFT_PADDING + HORIZONTAL_GAP) {
            return;
        }

        if (position < dragFromPosition && (position + 1) % getNumColumns() == 0 && touchX > dragTarget.getRight()
                - BookImageView.RIGHT_PADDING - HORIZONTAL_GAP) {
            return;
        }

        // A forward move with the finger left of the target's right inset and above its bottom
        // inserts before the target: from 2 over 5 gives 4.
        if (position > dragFromPosition// 拖动右移
                && touchX < dragTarget.getRight() - BookImageView.RIGHT_PADDING - HORIZONTAL_GAP // 从左拖向右，且拖动处在当前item右偏的区域中
                && touchY< dragTarget.getBottom())
            position -= 1;

        // position can now equal dragFromPosition (from 2 over 3 gives 2), and then nothing moves.
        if (position != dragFromPosition)
            moveToPosition(position);
        dragPosition = position;
    }

    private int toScreenY(float y) {
        return (int) (y + hoverPosition);
    }

    private void moveToPosition(int targetPos) {

        if (!isInteractive)
            return;

        if (!animationIdle)
            return;

        // Set before any early return and cleared by resetDragState, or below when the orders are
        // equal.
        animationIdle = false;
        // Orders are read from the database by book id, not taken from grid positions.
        int fromOrder = DBAdapter.getInstance().queryShelfOrderInFolderById(dragBook.bookId);
        int toPosition = targetPos;
        BookImageFolderView child = (BookImageFolderView) getChildAt(targetPos - getFirstVisiblePosition());

        if (child == null)
            return;

        ShelfBookHolder book = child.getBookHolder(0);
        if (book == null)
            return;

        int toOrder = DBAdapter.getInstance().queryShelfOrderInFolderById(book.bookId);

        // Moving later (order 2 to 5) calls the subtract-1 range update between 2 and 5, moving
        // earlier calls the plus-1 update between toOrder and fromOrder, and then the dragged book
        // is written with toOrder.
        if (fromOrder < toOrder) {
            DBAdapter.getInstance().updateShelfOrderInFolderSubtract1FromTo(fromOrder, toOrder, className);// 区间-1
        } else if (fromOrder > toOrder) {
            DBAdapter.getInstance().updateShelfOrderInFolderPlus1FromTo(toOrder, fromOrder, className);// 区间+1
        } else {
            animationIdle = true;
            return;
        }
        DBAdapter.getInstance().updateShelfOrderInFolderById(dragBook.bookId, toOrder);

        // The new position is hidden in the adapter and notifyListener gets the folder name.
        dragController = (VisibilityControl) getAdapter();
        if (dragController != null) {
            dragController.setInVisible(toPosition);
        }

        if (notifyListener != null) {
            notifyListener.onLoad(className);
        }

        // dragToPosition now holds the old slot and dragFromPosition the new one, so the next move
        // and the drop start from the new slot.
        dragToPosition = dragFromPosition;
        dragFromPosition = toPosition;

        final ViewTreeObserver observer = getViewTreeObserver();
        // Runs once before the next draw: the old slot is clamped into the visible range (old 20
        // with last visible 14 becomes 14), then animateShiftItemsSet animates the cells between
        // it and targetPos.
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);

                if (dragToPosition > getLastVisiblePosition()) {
                    dragToPosition = getLastVisiblePosition();
                } else if (dragToPosition < getFirstVisiblePosition()) {
                    dragToPosition = getFirstVisiblePosition();
                }

                animateShiftItemsSet(dragToPosition, targetPos);
                return true;
            }
        });
    }

}
