/*
 * Floating view that draws one drawable at the current touch point, scaled, while a book is
 * dragged. Touches reach it through handleTouch or onTouchEvent. They are forwarded as drag start
 * (code 1) or drag move (code 2) to one of three listeners, chosen by isDragToFolder and
 * isDragToGridShelf. animateTo glides the drawable between positions and scales and reports start
 * (1) and end (2) to the drag-event listener. mode, touchLocked and the routing flags are shared
 * by all of these, and reset returns them to their starting values.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import app.core.DismissPopupListener;
import app.core.DragEventCallback;
import app.core.DragMoveCallback;
import app.core.IntCallback;
import app.core.TouchCallback;
import app.core.FolderDragListener;

public class BookDragView extends ImageView {
    /**
     * When both are false, the animation changes only the scale and leaves the drawable where the
     * last touch put it.
     */
    public boolean canMoveY;
    public boolean canMoveX;
    private Drawable dragDrawable;
    private float scale = 1.0f;
    private float touchX;
    private float touchY;
    /**
     * Y and time of the previous event seen by handleTouch, passed to the grid shelf listener at
     * drag start.
     */
    private float lastTouchY;

    private long lastEventTime;

    /**
     * Animation endpoints, written by DragAnimation.setup and read in applyTransformation.
     */
    private float targetX;
    private float targetY;
    private float targetScale = 1f;
    private float startScale = 1f;
    private float startX;
    private float startY;
    private DragAnimation animation;

    public boolean isDragging;
    public int mode = MODE_NONE;
    public static final int MODE_DRAG = 1;
    public static final int MODE_NONE = 0;

    private DragEventCallback dragAnimationListener;
    private IntCallback visibleListener;
    private ViewStateListener viewHideListener;
    private DismissPopupListener recycleFolderListener;
    public boolean isDragToGridShelf;
    private TouchCallback gridShelfListener;

    /**
     * With isDragToFolder false, the shelf listener gets the events; otherwise isDragToGridShelf
     * picks the grid shelf listener over the folder listener.
     */
    public boolean isDragToFolder;
    public boolean isHovering;
    private FolderDragListener folderListener;

    private DragMoveCallback bookShelfListener;
    /**
     * While true, onTouchEvent swallows events; it starts true, and reset sets it back.
     */
    private boolean touchLocked = true;

    public interface ViewStateListener {
        void onHide();
    }

    public class DragAnimation extends Animation {
        private int fromIndex;
        private int toIndex;

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Moves from setup's targetX/Y at time 0 to its startX/Y at time 1. For example, 100
            // and 300 at interpolated time 0.5 give 100 + (300 - 100) * 0.5 = 200.
            if (canMoveX || canMoveY) {
                touchX = targetX + (startX - targetX) * interpolatedTime;
                touchY = targetY + (startY - targetY) * interpolatedTime;
            }
            scale = targetScale + (startScale - targetScale) * interpolatedTime;
            postInvalidate();
        }

        public void setup(float targetX, float startX, float targetY, float startY, float targetScale, float startScale, int fromIndex, int toIndex) {

            this.fromIndex = fromIndex;
            this.toIndex = toIndex;
            BookDragView.this.targetX = targetX;
            BookDragView.this.startX = startX;
            BookDragView.this.targetY = targetY;
            BookDragView.this.startY = startY;
            BookDragView.this.targetScale = targetScale;
            BookDragView.this.startScale = startScale;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setInterpolator(new AccelerateInterpolator());
            setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (dragAnimationListener != null) {
                        dragAnimationListener.onDragEvent(1, fromIndex, toIndex);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (dragAnimationListener != null) {
                        dragAnimationListener.onDragEvent(2, fromIndex, toIndex);
                    }
                }
            });
        }

    }

    public BookDragView(Context context) {
        super(context);
        init(context);
    }

    public BookDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BookDragView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        animation = new DragAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (viewHideListener != null) {
            viewHideListener.onHide();
        }
    }

    /**
     * The drawable is only stored for onDraw and not handed to ImageView; it must be set before
     * the first draw.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        dragDrawable = drawable;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Translating first puts the drawable's origin at the touch point, and the scale then
        // applies around that point; save and restore keep the shift out of later drawing.
        canvas.save();
        canvas.translate(touchX, touchY);
        if (scale != 1f) {
            canvas.scale(scale, scale);
        }
        dragDrawable.draw(canvas);
        canvas.restore();

        // Reports 1 after each frame, telling the listener the drag image has been drawn.
        if (visibleListener != null) {
            visibleListener.onResult(1);
        }
    }

    public void setonViewStateChangeListener(ViewStateListener hideListener) {
        this.viewHideListener = hideListener;
    }

    public void setmMode(int mode) {
        this.mode = mode;
    }

    public void setmIDragAnimationListener(DragEventCallback listener) {
        this.dragAnimationListener = listener;
    }

    public void setmIRecyleFolderListener(DismissPopupListener listener) {
        this.recycleFolderListener = listener;
    }

    public void notifyRecycleFolder() {
        if (recycleFolderListener != null) {
            recycleFolderListener.onDismiss();
        }
    }

    public void setmIDragOnBookFolderListener(FolderDragListener listener) {
        this.folderListener = listener;
    }

    public void setmIDragToGridShelfListener(TouchCallback listener) {
        this.gridShelfListener = listener;
    }

    public void setmIDragOnBookShelfListener(DragMoveCallback listener) {
        this.bookShelfListener = listener;
    }

    public void setmIBookDragViewVisibleListener(IntCallback listener) {
        this.visibleListener = listener;
    }

    // Moves keep the view locked and forward the drag; any other event except a press releases it
    public boolean handleTouch(MotionEvent event) {
        // In drag mode every event is consumed without being forwarded or recorded.
        if (mode == MODE_DRAG) {
            return true;
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            default:
                touchLocked = false;
                dispatchDragMove(event);
                break;
            case MotionEvent.ACTION_MOVE:
                touchLocked = true;
                dispatchDragStart(event);

                break;
        }

        // Recorded after dispatch, so the next drag start gives the grid shelf listener the
        // previous event's Y and time, or zeros after reset.
        lastTouchY = event.getY();
        lastEventTime = event.getEventTime();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are consumed but ignored while locked or in drag mode; otherwise each is
        // forwarded as a drag move. Returning true keeps the rest of the gesture coming to this
        // view.
        if (touchLocked) {
            return true;
        }
        if (mode == MODE_DRAG) {
            return true;
        }

        dispatchDragMove(event);
        return true;
    }

    private void dispatchDragMove(MotionEvent event) {
        // The position is updated before forwarding, so the image follows the finger; grid shelf
        // moves pass -1 for the two extra values.
        updateTouchPosition(event);
        if (isDragToFolder) {
            if (isDragToGridShelf) {
                if (gridShelfListener != null) {
                    gridShelfListener.onTouchAction(2, event, -1, -1);
                }
            } else {
                if (folderListener != null) {
                    folderListener.onTouch(2, event);
                }
            }
        } else {
            if (bookShelfListener != null) {
                bookShelfListener.onDragMove(2, event);
            }
        }
    }

    private void dispatchDragStart(MotionEvent event) {
        if (isDragToFolder) {
            if (isDragToGridShelf) {
                if (gridShelfListener != null) {
                    gridShelfListener.onTouchAction(1, event, lastTouchY, lastEventTime);
                }
            } else {
                if (folderListener != null) {
                    folderListener.onTouch(1, event);
                }
            }
        } else {
            if (bookShelfListener != null) {
                bookShelfListener.onDragMove(1, event);
            }
        }

        // At drag start the listener is told first, and the drawable moves afterwards.
        updateTouchPosition(event);
    }

    private void updateTouchPosition(MotionEvent event) {
        // The cast drops the fraction, so an X of 12.7 draws at 12.
        touchX = (int) event.getX();
        touchY = (int) event.getY();
        postInvalidate();
    }

    /**
     * After reset, onTouchEvent ignores events again until handleTouch sees one that is neither a
     * press nor a move.
     */
    public void reset() {
        lastTouchY = 0;
        lastEventTime = 0;
        mode = MODE_NONE;
        isDragging = false;
        canMoveX = false;
        canMoveY = false;
        isDragToGridShelf = false;
        isDragToFolder = false;
        touchLocked = true;
        touchX = 0;
        touchY = 0;
        targetX = 0;
        targetY = 0;
        startX = 0;
        startY = 0;
        scale = 1.0f;
        targetScale = 1f;
        startScale = 1f;
    }

    /**
     * The drawable moves from the first position argument to the second and scales from scale to
     * targetScale over duration milliseconds; the indices only reach the drag-event listener.
     */
    public void animateTo(float touchX, float targetX, float touchY, float targetY, float scale, float targetScale, long duration, int fromIndex, int targetIndex) {
        animation.setup(touchX, targetX, touchY, targetY, scale, targetScale, fromIndex, targetIndex);
        animation.setDuration(duration);
        startAnimation(animation);
    }
}
