/*
 * Implements a four-column channel grid whose editable items can be reordered by dragging, started
 * either by a long press or, in edit mode, by moving past the touch slop. beginDrag lifts and
 * scales the touched child. onTouchEvent then moves that child with each pointer delta, and
 * updateDragTarget picks the slot under the finger. reorderItems rewrites the itemOrder map, and
 * animateItemShift slides each neighbour one cell; when the shift into the target slot ends, the
 * adapter moves the channel and the selection is corrected. On release, animateDrop glides the
 * child into its cell, refreshes the adapter and calls endDrag, while shared busy flags stop
 * overlapping drags and target updates.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.MyChannelAdapter;
import app.core.GridSpacing;

public class DraggableGridView extends GridView {
    /**
     * Scale of the lifted child during a drag; animateDrop eases it back to 1.
     */
    private static final float DRAG_SCALE = 1.1f;
    /**
     * Base duration in milliseconds; shift and drop animations run 4/3 of it, which is 400 ms.
     */
    private static final long ANIM_DURATION = 300;
    /**
     * 用于绘制当前拖动的View 一直处于TOP的位置(drawingPosition)
     */
    private int drawingTopPosition = -1;
    /**
     * Slot the dragged item is treated as occupying when shifts are computed; -1 means no drag has
     * begun, which keeps onTouchEvent out of its drag branch.
     */
    private int currentPosition = -1;
    /**
     * Slot the dragged item will land in, set by updateDragTarget and read by reorderItems,
     * animateItemShift and animateDrop.
     */
    private int dropPosition;
    /**
     * Slot the dragged item held before the current shift, compared with dropPosition to tell the
     * adapter which channel moved.
     */
    private int lastPosition;
    /**
     * Child width plus horizontal spacing, captured at drag start; fillCellCoords multiplies it by
     * the column index.
     */
    private int cellWidth;
    private int cellHeight;
    /**
     * Maps each grid slot to the child index sitting there during a drag, reset to the identity at
     * every drag start.
     */
    private int[] itemOrder;
    /**
     * These flags together make up isBusy; isToOtherGridAnimating changes only through its setter.
     */
    private boolean isDragging;
    private boolean isDropAnimating;
    private boolean isReordering;
    private boolean editMode;
    private boolean isIconAnimating;
    private boolean isToOtherGridAnimating;
    /**
     * Down point of an edit-mode touch; Integer.MIN_VALUE means no drag is pending.
     */
    private int downX = Integer.MIN_VALUE;
    private int downY = Integer.MIN_VALUE;
    /**
     * Reused box around the down point; a move outside it starts a drag.
     */
    private Rect touchRect = new Rect();
    private View dragView;
    /**
     * Screen coordinates of the last handled event, so per-event deltas do not depend on the
     * view's own offset.
     */
    private float lastRawX;
    private float lastRawY;
    private int touchSlop;
    private OnDragHappenedListener dragListener;
    private OnEditStateChangedListener editStateListener;

    public DraggableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Four columns are also assumed by fillCellCoords, so both must change together.
        setNumColumns(4);
        setHorizontalSpacing(GridSpacing.horizontal);
        setVerticalSpacing(GridSpacing.vertical);
        setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // Custom drawing order lets getChildDrawingOrder draw the dragged child last.
        setChildrenDrawingOrderEnabled(true);
        setHapticFeedbackEnabled(false);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DraggableGridView(Context context) {
        super(context, null);
        init();
    }

    private void moveDragView(float x, float y) {
        // Does nothing until beginDrag has picked a view.
        if (dragView != null) {
            dragView.setX(x);
            dragView.setY(y);
            // Below API 18 the grid is invalidated explicitly when the view comes within one child
            // height of its top or bottom edge.
            if (Build.VERSION.SDK_INT < 18) {
                if (dragView.getY() >= getBottom() - dragView.getHeight() || dragView.getY() <= getTop() + dragView.getHeight()) {
                    invalidate();
                }
            }
        }
    }

    /**
     * Animates the dragged child from where the finger left it to the cell of dropPosition while
     * scaling it back to 1; skipped if no view is dragged or dropPosition is -1.
     */
    private void animateDrop() {
        if (dragView != null && dropPosition != -1) {
            final int[] cellCoords = new int[2];
            fillCellCoords(cellCoords, dropPosition);
            final float startX = dragView.getX();
            final float startY = dragView.getY();
            final float startScaleX = dragView.getScaleX();
            final float startScaleY = dragView.getScaleY();

            ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float amt = (Float) animation.getAnimatedValue();
                    // Values above 0.99 snap to 1 so the last frame lands exactly on the cell at
                    // full scale.
                    if (amt > 0.99f) {
                        amt = 1f;
                    }
                    // Linear blend: with startY 500, target 200 and amt 0.5 the view sits at 350.
                    float newY = startY + amt * (cellCoords[1] - startY);
                    dragView.setX(startX + amt * (cellCoords[0] - startX));
                    dragView.setY(newY);

                    dragView.setScaleX(startScaleX + amt * (1 - startScaleX));
                    dragView.setScaleY(startScaleY + amt * (1 - startScaleY));
                    if (Build.VERSION.SDK_INT < 18) {
                        if (newY >= getBottom() - dragView.getHeight() || newY <= getTop() + dragView.getHeight()) {
                            invalidate();
                        }
                    }
                }
            });

            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Clearing isDragging here stops onTouchEvent from moving the view during the
                    // glide, while isDropAnimating keeps isBusy true until endDrag.
                    isDropAnimating = true;
                    isDragging = false;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // Rebinding after the drop redraws the children from the adapter's new order.
                    getAdapter().notifyDataSetChanged();
                    endDrag();
                }
            });

            anim.setDuration(ANIM_DURATION * 4 / 3);
            anim.start();
        }
    }

    /**
     * Lifts the child at position when no drag is running. Returns true both when the drag starts
     * and when the item is null or not editable, so a long press is consumed either way; it
     * returns false only for -1 or an active drag.
     */
    private boolean beginDrag(int position) {
        if (position != -1 && !isDragging) {
            if (getAdapter().getItem(position) == null || !getAdapter().getItem(position).isEditable) {
                return true;
            }
            // Disabling the grid during the drag keeps item clicks from firing; endDrag enables it
            // again.
            setEnabled(false);
            initItemOrder();

            // The adapter position is used as the child index, which relies on onMeasure laying
            // out every item as a child.
            dragView = getChildAt(position);
            lastPosition = position;
            dropPosition = position;
            currentPosition = position;
            drawingTopPosition = position;
            isDragging = true;
            // Cell pitch from the lifted child's size plus spacing; with a 200 by 300 child and
            // spacings 20 and 30 a cell is 220 by 330.
            cellWidth = dragView.getWidth() + GridSpacing.horizontal;
            cellHeight = dragView.getHeight() + GridSpacing.vertical;
            dragView.animate().scaleX(DRAG_SCALE).scaleY(DRAG_SCALE)
                    .setDuration(ANIM_DURATION).setListener(null).start();
            invalidate();
            // Stops parents from intercepting the following moves, so scrolling cannot take over
            // the drag.
            requestDisallowInterceptTouchEvent(true);
            return true;
        }
        return false;
    }

    @Override
    public int getChildDrawingOrder(int childCount, int drawingIndex) {
        // When no top position is set, or it is already the last child, the default order applies.
        if ((childCount - 1) > drawingTopPosition && drawingTopPosition != -1) {
            if (drawingIndex == (childCount - 1)) {
                return drawingTopPosition;
            }

            if (drawingTopPosition <= drawingIndex) {
                return drawingIndex + 1;
            }
            return drawingIndex;
        } else {
            return super.getChildDrawingOrder(childCount, drawingIndex);
        }
    }

    /**
     * Clears the drag flags, re-enables the grid and reports the slot the item ended in. It also
     * runs on an edit-mode up or cancel without a drag, when currentPosition still holds its
     * previous value.
     */
    private void endDrag() {
        isDragging = false;
        isDropAnimating = false;
        setEnabled(true);
        if (dragListener != null) {
            dragListener.onDragEnd(currentPosition);
        }
    }

    /**
     * Converts a slot into its cell's top-left offset; slot 6 with cellWidth 200 and cellHeight
     * 300 gives (400, 300). For -1 the array is left as it was.
     */
    private void fillCellCoords(int[] outArr, int fromPosition) {
        if (fromPosition == -1) {
            return;
        }
        outArr[0] = (fromPosition % 4) * cellWidth;
        outArr[1] = (fromPosition / 4) * cellHeight;
    }

    /**
     * Moves the dragged child's index from currentPosition to dropPosition in itemOrder and shifts
     * each slot between them one step toward the gap. Dragging from 1 to 3 in [0,1,2,3] yields
     * [0,2,3,1].
     */
    private void reorderItems() {
        final int fromPosition = currentPosition;
        if (dragListener != null) {
            // Fires with true on every reorder step.
            dragListener.onReorderChanged(true);
        }
        final int itemToDrop = itemOrder[fromPosition];
        if (fromPosition < dropPosition) {
            for (int idx = fromPosition + 1; idx <= dropPosition; idx++) {
                itemOrder[idx - 1] = itemOrder[idx];
                // animateItemShift reads itemOrder[idx] after it was copied one step, so it still
                // names the child that sat in slot idx.
                animateItemShift(idx);
            }
        } else if (fromPosition > dropPosition) {
            for (int idx = fromPosition - 1; idx >= dropPosition; idx--) {
                itemOrder[idx + 1] = itemOrder[idx];
                animateItemShift(idx);
            }
        }
        itemOrder[dropPosition] = itemToDrop;
    }

    /**
     * Slides the child in slot index one cell toward the vacated side: to index-1 when dragging
     * forward, index+1 when dragging back.
     */
    public void animateItemShift(final int index) {
        final int[] coords = new int[2];
        if (currentPosition < dropPosition) {
            fillCellCoords(coords, index - 1);
        } else {
            fillCellCoords(coords, index + 1);
        }
        View subView = getChildAt(itemOrder[index]);
        // Only the shift into the target slot commits the move when it ends.
        final boolean isDropTarget = index == dropPosition;

        subView.animate().x(coords[0]).y(coords[1])
                .setDuration(ANIM_DURATION * 4 / 3).setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Set at start so updateDragTarget picks no new target while neighbours
                        // slide.
                        isReordering = true;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancelled shift still runs the end handler, so the move is committed
                        // and isReordering cleared.
                        onAnimationEnd(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (isDropTarget) {
                            // The adapter move and selection fix happen only for a real move
                            // between valid slots; positions are synced either way.
                            if (lastPosition != dropPosition && lastPosition >= 0 && dropPosition >= 0) {
                                adjustSelection(lastPosition, dropPosition);
                                getAdapter().moveChannel(lastPosition, dropPosition);
                            }
                            lastPosition = dropPosition;
                            currentPosition = dropPosition;
                            isReordering = false;
                        }
                    }
                })
                .start();
    }

    public void initItemOrder() {
        // Rebuilt at every drag start so slot i maps to child i.
        itemOrder = new int[getCount()];
        for (int i = 0; i < getCount(); i++) {
            itemOrder[i] = i;
        }
    }

    public boolean isBusy() {
        return isDragging || isDropAnimating || isReordering || isIconAnimating || isToOtherGridAnimating;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records the down point for drag deltas. Outside edit mode it installs the long-click
        // listener, so a long press can enter edit mode and start a drag.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastRawX = ev.getRawX();
            lastRawY = ev.getRawY();
            if (!editMode) {
                setupLongClick();
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST height of Integer.MAX_VALUE >> 2 lets GridView measure every row instead of
        // scrolling, which keeps all items laid out as children.
        int expandSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Drag branch: runs only while a drag is active and no drop or cross-grid animation runs.
        // The event is always passed on to GridView afterwards.
        if (isDragging && !isDropAnimating && !isToOtherGridAnimating && currentPosition != -1) {
            int tx = (int) ev.getX();
            int ty = (int) ev.getY();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = ev.getRawX();
                    lastRawY = ev.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // Up and cancel both drop the view into dropPosition and let parents intercept
                    // again.
                    animateDrop();
                    requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    animateDrop();
                    requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Screen-pixel delta since the last event is subtracted: a raw X going from
                    // 300 to 320 gives dx -20 and moves the view 20 right.
                    float dx = lastRawX - ev.getRawX();
                    float dy = lastRawY - ev.getRawY();
                    moveDragView(dragView.getX() - dx, dragView.getY() - dy);
                    // A new target is chosen only once earlier neighbour shifts have committed.
                    if (!isReordering) {
                        updateDragTarget(tx, ty);
                    }
                    lastRawX = ev.getRawX();
                    lastRawY = ev.getRawY();
                    break;
            }
        } else if (!isDragging && !isDropAnimating && !isToOtherGridAnimating && editMode) {
            int tx = (int) ev.getX();
            int ty = (int) ev.getY();
            if (downX < 0 && downY < 0 && ev.getAction() == MotionEvent.ACTION_DOWN) {
                downX = tx;
                downY = ty;
            }/* 移出触摸误差范围后，进入拖动状态 */
            else if (downX >= 0 && downY >= 0 && MotionEvent.ACTION_MOVE == ev.getAction()) {
                // Box of side touchSlop centred on the down point; with touchSlop 16 and down x
                // 100, a move to x 110 starts a drag while 105 does not.
                touchRect.left = downX - touchSlop / 2;
                touchRect.top = downY - touchSlop / 2;
                touchRect.right = downX + touchSlop / 2;
                touchRect.bottom = downY + touchSlop / 2;
                if (!touchRect.contains(tx, ty)) {
                    // The down point is cleared before beginDrag, so later moves in this gesture
                    // cannot start a second drag.
                    downX = Integer.MIN_VALUE;
                    downY = Integer.MIN_VALUE;
                    int pos = pointToPosition(tx, ty);
                    if (pos != -1) {
                        lastRawX = ev.getRawX();
                        lastRawY = ev.getRawY();
                        beginDrag(pos);
                    }
                }
            }
            // Up or cancel resets the pending down point and runs endDrag.
            if (MotionEvent.ACTION_UP == ev.getAction() || MotionEvent.ACTION_CANCEL == ev.getAction()) {
                downX = Integer.MIN_VALUE;
                downY = Integer.MIN_VALUE;
                endDrag();
            }
        }
        return super.onTouchEvent(ev);
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public MyChannelAdapter getAdapter() {
        return (MyChannelAdapter) super.getAdapter();
    }

    @Override
    public int pointToPosition(int x, int y) {
        int position = -1;
        int count = getChildCount();
        if (count > 0) {
            int index = 0;
            for (; index < getChildCount(); index++) {
                View subView = getChildAt(index);
                int left = subView.getLeft();
                int right = subView.getRight();
                int top = subView.getTop();
                int bottom = subView.getBottom();
                if (x >= left && x <= right && y >= top && y <= bottom) {
                    position = index;
                    break;
                }
            }
            View subView = getChildAt(index - 1);
            if (index == getChildCount() && ((y > subView.getBottom()) || (y > subView.getTop() && x > subView.getRight())) && isDragging) {
                position = index - 1;
            }
        }
        return position;
    }

    public boolean isDropAnimating() {
        return isDropAnimating;
    }

    public void setEditMode(boolean isEditMode) {
        // Repeating the current state is ignored, so the listener hears only real changes.
        if (isEditMode == this.editMode) {
            return;
        }
        this.editMode = isEditMode;
        if (editStateListener != null) {
            editStateListener.onEditStateChanged(isEditMode);
        }
    }

    /**
     * Skips -1, the slot already held and non-editable items. currentPosition is reset to
     * lastPosition, the slot committed by the last shift, before reorderItems uses it as the
     * source.
     */
    public void updateDragTarget(int x, int y) {
        int pos = pointToPosition(x, y);
        if (pos != -1 && pos != currentPosition) {
            if(!getAdapter().getItem(pos).isEditable){
                return;
            }
            dropPosition = pos;
            currentPosition = lastPosition;
            if (dropPosition != currentPosition) {
                reorderItems();
            }
        }
    }

    /**
     * Picks which child getChildDrawingOrder draws on top; -1 restores the default order.
     */
    public void setDrawingTopPosition(int position) {
        this.drawingTopPosition = position;
    }

    public void setIsToOtherGridAnimating(boolean isToOtherGridAnimating) {
        this.isToOtherGridAnimating = isToOtherGridAnimating;
    }

    public void setOnDragHappenedListener(OnDragHappenedListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setOnEditStateChangedListener(OnEditStateChangedListener editStateListener) {
        this.editStateListener = editStateListener;
    }

    public interface OnDragHappenedListener {

        void onReorderChanged(boolean isChanged);

        void onDragEnd(int currentPosition);
    }

    public interface OnEditStateChangedListener {
        void onEditStateChanged(boolean isEditMode);
    }

    public void setupLongClick() {
        // Replaces the long-click listener on each call. A press logs an edit-entry click event
        // only when leaving normal mode, then enters edit mode and returns beginDrag's result.
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isEditMode()) {
                    EventMapData data = new EventMapData();
                    data.page_type = "all_channel";
                    data.cli_res_type = "press_edit";
                    Util.clickEvent(data);
                }
                setEditMode(true);
                return DraggableGridView.this.beginDrag(position);
            }
        });
    }

    /**
     * 编辑状态切换动画，显示或隐藏编辑时的 icon
     */
    public void animateEditIcons() {
        // A toggle that starts while the previous one runs is skipped.
        if (isIconAnimating) {
            return;
        }
        for (int i = 0; i < getCount(); i++) {
            if(getAdapter().getItem(i) == null){
                continue;
            }
            final View itemView = getChildAt(i);
            // Non-editable items fade the tv_channel background out when entering edit mode and
            // back in when leaving.
            if (!getAdapter().getItem(i).isEditable) {
                View textView = itemView.findViewById(R.id.tv_channel);
                Drawable drawable = textView.getBackground();
                ObjectAnimator animator = null;
                if (isEditMode()) {
                    animator = ObjectAnimator.ofInt(drawable, "Alpha", 255, 0);
                } else if(!isEditMode()){
                    animator = ObjectAnimator.ofInt(drawable, "Alpha", 0, 255);
                }
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isIconAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isIconAnimating = false;
                    }
                });
                animator.setDuration(ANIM_DURATION);
                animator.start();
            }
            // Editable items scale and fade the iv_editing icon in or out, then set its visibility
            // to match the mode when the animation ends.
            if (getAdapter().getItem(i).isEditable) {
                final ImageView editIcon = (ImageView) itemView.findViewById(R.id.iv_editing);
                final int position = i;
                AnimatorListenerAdapter listener = new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // For icons, only position 0 raises isIconAnimating and only the last
                        // position clears it; all use ANIM_DURATION.
                        if (position == 0) {
                            isIconAnimating = true;
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        editIcon.setVisibility(isEditMode() ? View.VISIBLE : View.INVISIBLE);
                        if (position == getCount() - 1) {
                            isIconAnimating = false;
                        }
                    }
                };
                ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (Float) animation.getAnimatedValue();
                        if (isEditMode()) {
                            editIcon.setVisibility(View.VISIBLE);
                            editIcon.setScaleX(value);
                            editIcon.setScaleY(value);
                            editIcon.setAlpha(value);
                        } else if (!isEditMode()) {
                            editIcon.setScaleX(1 - value);
                            editIcon.setScaleY(1 - value);
                            editIcon.setAlpha(1 - value);
                        }
                    }
                });
                animator.addListener(listener);
                animator.setDuration(ANIM_DURATION);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.start();
            }
        }
    }

    /**
     * Keeps the adapter's selection on the same channel after a move. With selection 2, moving
     * item 5 to 1 makes it 3, moving item 0 to 4 makes it 1, and moving the selected item itself
     * makes dropPosition the selection.
     */
    public void adjustSelection(int lastPosition, int dropPosition) {
        int selectedPostion = getAdapter().getSelectedPosition();
        // 正在选中状态的Item为当前拖动的Item
        if (lastPosition == selectedPostion) {
            getAdapter().setSelectedPosition(dropPosition);
        }// 下方的Item拖动到上方
        else if (lastPosition > selectedPostion && dropPosition <= selectedPostion) {
            getAdapter().setSelectedPosition(selectedPostion + 1);
        }// 上方的Item拖动到下方
        else if (lastPosition < selectedPostion && dropPosition >= selectedPostion) {
            getAdapter().setSelectedPosition(selectedPostion - 1);
        }
    }
}
