/*
 * A full-view overlay where the user drags a single danmu preview, drawn by a DanmuDrawable, with
 * a confirm and a cancel icon placed beneath it; taps on those icons are reported to an
 * OnBtnClickListener. setClipBounds supplies the area the preview may move in, setContent builds
 * the Danmu and centres it horizontally in that area, and onLayout places the icons from the
 * drawable's bounds. onTouchEvent turns finger moves into offsets clamped to visibleRect and
 * applies them to the drawable and both icon rectangles together through moveBy. Touch handling
 * expects setContent to have run first, since it reads danmuView without a null check.
 */
package com.torbedor.iReader.cartoon.danmu.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.RequiresApi;

import com.torbedor.iReader.cartoon.danmu.Util.BubbleManager;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class DanmuDragView extends View {
    private DanmuDrawable danmuView;
    /**
     * dragging is set on ACTION_DOWN inside the preview's touch area, and the two pressed flags
     * record which icon the press began on; resetTouchState clears all three at the end of every
     * gesture.
     */
    private boolean dragging = false;
    private boolean confirmPressed = false;
    private boolean cancelPressed = false;
    private Drawable confirmIcon;
    private Drawable cancelIcon;
    private Rect confirmBounds;
    private Rect cancelBounds;
    /**
     * lastX/lastY are the previous pointer position used for move deltas and are kept inside
     * visibleRect; downX/downY are where the press started, used for tap detection.
     */
    private int lastX, lastY;
    private int downX, downY;
    private int buttonHeight;
    private int buttonGap;
    private int touchSlop;
    private OnBtnClickListener listener;
    private long downTime;
    /**
     * Clip rectangle from setClipBounds; visibleRect is its intersection with this view's frame
     * and is recomputed in both setClipBounds and onLayout.
     */
    private int clipLeft, clipTop, clipRight, clipBottom;
    private Rect visibleRect;


    public DanmuDragView(Context context) {
        super(context);
        initView();
    }


    /**
     * Shifts the drawable and both icon rectangles by the same delta so the icons stay attached
     * under the preview; onDraw copies the rectangles into the icons before drawing them.
     */
    private void moveBy(int dx, int dy) {

        if (danmuView != null) {
            danmuView.offsetPosition(dx, dy);
        }
        if (cancelIcon != null) {
            cancelBounds.offset(dx, dy);
        }
        if (confirmIcon != null) {
            confirmBounds.offset(dx, dy);
        }
    }

    /**
     * Height of the draggable area: the preview plus the gap and the button row beneath it, so a
     * press on the icons also starts a drag.
     */
    private int getTouchHeight() {
        return danmuView.getHeight() + buttonHeight + buttonGap;
    }

    private void initView() {
        setBackgroundResource(R.color.control_normal_color);
        confirmBounds = new Rect();
        cancelBounds = new Rect();
        visibleRect = new Rect();
        // Sizes are converted from dp to pixels; touchSlop is the platform distance that separates
        // a tap from a move.
        buttonHeight = Util.dipToPixel(getResources(), 27);
        buttonGap = Util.dipToPixel(getResources(), 10);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    private void resetTouchState() {
        dragging = false;
        confirmPressed = false;
        cancelPressed = false;
        lastX = 0;
        lastY = 0;
        downX = 0;
        downY = 0;
        downTime = 0;
    }

    public void notifyConfirm() {
        if (listener != null) {
            // Reports the preview's current position and a new Rect built from the clip bounds.
            listener.onAction(this, OnBtnClickListener.TYPE_CONFIRM, danmuView.getPosX(), danmuView.getPosY(), new Rect(clipLeft, clipTop, clipRight, clipBottom));
        }
    }

    public void getIconBounds(int[] bounds) {
        // Fills left, top, right and bottom of the box covering the preview and both icons; an
        // array of any other length is left untouched.
        if (bounds != null && bounds.length == 4 && danmuView != null && danmuView.getBounds() != null && confirmIcon != null && confirmIcon.getBounds() != null) {
            bounds[0] = Math.min(danmuView.getBound().left, cancelIcon.getBounds().left);
            bounds[1] = danmuView.getBound().top;
            bounds[2] = Math.max(danmuView.getBounds().right, confirmIcon.getBounds().right);
            bounds[3] = confirmIcon.getBounds().bottom;
        }

    }

    public void notifyCancel() {
        if (listener != null) {
            // Unlike notifyConfirm, this passes the last pointer position and the visibleRect
            // field itself, so later setClipBounds or onLayout calls change the rectangle the
            // listener holds.
            listener.onAction(this, OnBtnClickListener.TYPE_CANCEL, lastX, lastY, visibleRect);
        }
    }

    public void setClipBounds(int left, int top, int right, int bottom) {
        clipLeft = left;
        clipTop = top;
        clipRight = right;
        clipBottom = bottom;
        visibleRect.set(Math.max(getLeft(), clipLeft), Math.max(getTop(), clipTop), Math.min(getRight(), clipRight), Math.min(getBottom(), clipBottom));
    }

    public String getContent() {
        return danmuView.getDanmu().content;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (danmuView != null) {
            danmuView.draw(canvas);
        }
        if (cancelIcon != null) {
            // Bounds are set again on every draw because moveBy only offsets the Rect fields, not
            // the drawables.
            cancelIcon.setBounds(cancelBounds);
            cancelIcon.draw(canvas);
        }
        if (confirmIcon != null) {
            confirmIcon.setBounds(confirmBounds);
            confirmIcon.draw(canvas);
        }

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (danmuView != null) {
            // The drawable's container is resized only when it reports that the layout changed.
            if (danmuView.isLayoutChanged(left, top, right, bottom)) {
                danmuView.setContainerBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            }
            Rect bounds = danmuView.getBounds();
            // Example: with preview centerX 300 and gap and height of 10 and 27 px, confirm spans
            // x 310 to 337 and cancel x 263 to 290, both starting 10 px below the preview; a
            // zero-width preview keeps the previous rectangles.
            if (bounds.width() != 0) {
                int iconTop = bounds.bottom + buttonGap;
                int iconBottom = bounds.bottom + buttonGap + buttonHeight;
                int centerX = bounds.centerX();
                confirmBounds.set(centerX + buttonGap, iconTop, centerX + buttonGap + buttonHeight, iconBottom);
                cancelBounds.set(centerX - buttonGap - buttonHeight, iconTop, centerX - buttonGap, iconBottom);
            }
        }

        visibleRect.set(Math.max(getLeft(), clipLeft), Math.max(getTop(), clipTop), Math.min(getRight(), clipRight), Math.min(getBottom(), clipBottom));

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            // A drag starts only if the press lies within the preview's width and getTouchHeight
            // below its top; the icon flags are checked separately, with confirm taking
            // precedence.
            case MotionEvent.ACTION_DOWN: {
                downTime = SystemClock.uptimeMillis();
                boolean leftRightArea = false;
                boolean topBottomArea = false;
                int danmuLeft = danmuView.getPosX();
                int danmuRight = danmuLeft + danmuView.getWidth();
                int danmuTop = danmuView.getPosY();
                int danmuBottom = danmuTop + getTouchHeight();
                int permitLeft = danmuLeft;
                int permitRight = danmuRight;
                int permitTop = danmuTop;
                int permitBottom = danmuBottom;
                if (x >= permitLeft && x <= permitRight) {
                    leftRightArea = true;
                }
                if (y >= permitTop && y <= permitBottom) {
                    topBottomArea = true;
                }
                if (leftRightArea && topBottomArea) {
                    dragging = true;
                }
                if (confirmIcon != null && confirmIcon.getBounds().contains(x, y)) {
                    confirmPressed = true;
                } else if (cancelIcon != null && cancelIcon.getBounds().contains(x, y)) {
                    cancelPressed = true;
                }
            }

            // Runs after the DOWN block and records the start point for both move deltas and the
            // tap check.
            lastX = x;
            lastY = y;
            downX = x;
            downY = y;

            break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    int dx = x - lastX;
                    int nextDx = dx;
                    int dy = y - lastY;
                    int nextY = dy;

                    int danmuLeft = danmuView.getPosX();
                    int danmuRight = danmuLeft + danmuView.getWidth();
                    int danmuTop = danmuView.getPosY();
                    int danmuBottom = danmuTop + getTouchHeight();

                    int permitLeft = visibleRect.left;
                    int permitRight = visibleRect.right;
                    int permitTop = visibleRect.top;
                    int permitBottom = visibleRect.bottom;

                    // Clamp example: visibleRect.left 0, danmuLeft 5 and dx -20 give nextDx -5, so
                    // the left edge stops at 0.
                    if (danmuLeft + dx < permitLeft) {
                        nextDx = permitLeft - danmuLeft;
                    } else if (danmuRight + dx > permitRight) {
                        nextDx = permitRight - danmuRight;
                    }

                    // Keeping lastX inside the visible range means motion past the edge is not
                    // accumulated; on the way back the preview follows the finger from the edge.
                    if (x < permitLeft) {
                        lastX = permitLeft;
                    } else if (x > permitRight) {
                        lastX = permitRight;
                    } else {
                        lastX = x;
                    }


                    // The bottom test uses the full touch height, so the icon row also stays
                    // inside visibleRect.
                    if (danmuTop + dy < permitTop) {
                        nextY = permitTop - danmuTop;
                    } else if (danmuBottom + dy > permitBottom) {
                        nextY = permitBottom - danmuBottom;
                    }

                    if (y < permitTop) {
                        lastY = permitTop;
                    } else if (y > permitBottom) {
                        lastY = permitBottom;
                    } else {
                        lastY = y;
                    }

                    moveBy(nextDx, nextY);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                // A tap is an UP within 500 ms, within touchSlop of the down point on both axes,
                // and still inside the icon pressed on DOWN; CANCEL and OUTSIDE only reset state.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if ((SystemClock.uptimeMillis() - downTime) < 500 && Math.abs(x - downX) <= touchSlop && Math.abs(y - downY) <= touchSlop) {
                        if (confirmPressed) {
                            if (confirmIcon.getBounds().contains(x, y)) {
                                notifyConfirm();
                            }
                        } else if (cancelPressed) {
                            if (cancelIcon.getBounds().contains(x, y)) {
                                notifyCancel();
                            }
                        }
                    }
                    lastX = x;
                    lastY = y;
                }
                resetTouchState();
                break;
            default:
                // Any other action is reported as not consumed.
                return false;
        }
        return true;
    }

    public void setContent(String content) {
        // A new Danmu is built on every call, taking the bubble currently selected in
        // BubbleManager.
        Danmu danmu = new Danmu();
        danmu.percentY = 0.45f;
        danmu.content = content;
        danmu.bubbleId = BubbleManager.getInstance().getCurrentSelectBubbleId();
        boolean isReset = true;
        // The first call creates the drawable and loads the icons; later calls reset the drawable
        // and swap in the new danmu.
        if (danmuView == null) {
            danmuView = new DanmuDrawable(this, danmu);
            danmuView.setAlpha(255);
            danmuView.setNeedDrawStroke(true);
            isReset = false;
            confirmIcon = getResources().getDrawable(R.drawable.icon_danmu_edit_commit);
            cancelIcon = getResources().getDrawable(R.drawable.icon_danmu_edit_cancal);
        } else {
            danmuView.reset();
            danmuView.setDanmu(danmu);
            danmuView.setAlpha(255);
        }
        danmuView.measure();
        // Centring example: clip width 1000 and preview width 200 give (1000 - 200) / 2000 = 0.4,
        // so the left edge sits at 400 px; setClipBounds must run first.
        int mCardinalX = clipRight - clipLeft;
        danmu.percentX = (mCardinalX - danmuView.getWidth()) * 1.0f / (mCardinalX * 2);
        // Only a reused drawable is repositioned from the percentages here.
        if (isReset) {
            danmuView.updateFromPercent();
        }
        requestLayout();
    }

    public void setOnBtnClickListener(OnBtnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * type is TYPE_CONFIRM or TYPE_CANCEL; x and y are the preview position for confirm and the
     * last pointer position for cancel.
     */
    public static interface OnBtnClickListener {
        static final int TYPE_CONFIRM = 1;
        static final int TYPE_CANCEL = 2;

        void onAction(DanmuDragView view, int type, int x, int y, Rect iconBounds);
    }

    public DanmuDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DanmuDragView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DanmuDragView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }
}
