/*
 * A draggable danmu count button. It shows a count text and runs a looping scale "breathing"
 * animation on a background view while attached, and it can be dragged inside its parent. Drag
 * moves are applied with offsetLeftAndRight and offsetTopAndBottom and summed into offsetX and
 * offsetY, which onLayout re-applies so the button keeps its dragged position after each layout
 * pass. A touch that never travels beyond the paging touch slop counts as a tap and is sent
 * through performClick.
 */
package com.torbedor.iReader.cartoon.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.read.edu.R;

/**
 * DESC：自定义实现 DanMuCountView
 */
public class DanMuCountView extends RelativeLayout {
    private TextView countText;
    /**
     * The total displacement from the position the parent lays out, set by setOffset or by
     * dragging.
     */
    private int offsetX;
    private int offsetY;
    /**
     * The last raw pointer position, used for per-move deltas.
     */
    private int lastX;
    private int lastY;
    /**
     * The raw position at ACTION_DOWN, used only for the drag threshold test.
     */
    private int downX;
    private int downY;
    private int touchSlop;
    /**
     * Read only on attach, so a change takes effect the next time the view is attached.
     */
    private boolean needBreathAnimator = true;
    private ValueAnimator breathAnimator;
    private boolean dragged;
    private boolean dragEnabled = true;
    private View breathView;

    public DanMuCountView(Context context) {
        super(context);
        initView(context);
    }

    private void startBreathAnimation() {
        // Created lazily once and reused across attach and detach cycles.
        if (breathAnimator == null) {
            breathAnimator = ValueAnimator.ofInt(1, 0, 1);
            breathAnimator.setRepeatCount(ValueAnimator.INFINITE);
            breathAnimator.setRepeatMode(ValueAnimator.REVERSE);
            breathAnimator.setDuration(1500);
            // 设置值的更新监听器ValueAnimator.AnimatorUpdateListener
            breathAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    // The scale follows the fraction linearly: 0 gives 0.9, 0.5 gives 0.95 and 1
                    // gives 1.0. The int values given to ofInt are never read.
                    float fraction = animator.getAnimatedFraction();//[0 ~ 1]
                    if (getBreathView(DanMuCountView.this) != null) {
                        getBreathView(DanMuCountView.this).setScaleX(0.9f + fraction * 0.1f);//[0.9f~1.0f]
                        getBreathView(DanMuCountView.this).setScaleY(0.9f + fraction * 0.1f);//[0.9f~1.0f]
                    }
                }
            });
        }
        if (!breathAnimator.isRunning()) {
            breathAnimator.start();
        }
    }

    private void initView(Context context) {
        // The distance in pixels a pointer must travel from the down point before the press counts
        // as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        inflate(context, R.layout.danmu_count_layout, this); // danmu_count_layout=弹幕触发按钮
        breathView = findViewById(R.id.breath_bg);
        countText = (TextView) findViewById(R.id.tv_cartoon_danmu_count); // 弹幕button的text(当前弹幕数)
    }

    public static View getBreathView(DanMuCountView danMuCountView) {
        return danMuCountView.breathView;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // requestLayout makes onLayout run again, which applies the new offsets.
        requestLayout();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (needBreathAnimator) {
            startBreathAnimation();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach stops the infinite animation while the view is off screen;
        // onAttachedToWindow restarts it.
        if (breathAnimator != null && breathAnimator.isRunning()) {
            breathAnimator.cancel();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout puts the view back at its parent-assigned position, so the stored offsets are
        // added back on every pass.
        offsetLeftAndRight(offsetX);
        offsetTopAndBottom(offsetY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragEnabled) {
            // With dragging disabled, touches get the normal RelativeLayout handling.
            return super.onTouchEvent(event);
        }
        // Raw screen coordinates are used because coordinates relative to this view would shift as
        // the view itself moves.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // A tap only when the pointer stayed within the slop since ACTION_DOWN.
                if (!dragged) {
                    performClick();
                }
                dragged = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                dragged = false;
                break;
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                downX = x;
                downY = y;
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int currentPointerX = x;
                int currentPointerY = y;
                int dx = currentPointerX - lastX;
                int dy = currentPointerY - lastY;
                if (!dragged) {
                    // The straight-line distance from the down point; e.g. down at (100,100) and
                    // now at (106,108) gives 10px. Once it exceeds touchSlop, dragged stays true
                    // until the gesture ends.
                    double dragDistance = Math.sqrt((Math.abs(currentPointerX - downX) * Math.abs(currentPointerX - downX)
                            + Math.abs(currentPointerY - downY) * Math.abs(currentPointerY - downY)));
                    if (dragDistance > touchSlop) {
                        dragged = true;
                    }
                }
                // The last position updates on every move, so deltas are per event and the view
                // follows the finger even before the slop is passed.
                lastX = currentPointerX;
                lastY = currentPointerY;
                int left = (getLeft() + dx);
                int top = getTop() + dy;
                // Clamps the view inside the parent: left and top are at least 0, then bottom and
                // right are at most the parent's size. e.g. parent width 500, view width 100 and
                // left 450 give right 500 and left 400.
                if (left < 0) {
                    left = 0;
                }
                if (top < 0) {
                    top = 0;
                }
                int right = getWidth() + left;
                int bottom = getHeight() + top;
                View parent = (View) DanMuCountView.this.getParent();
                if (bottom > parent.getHeight()) {
                    bottom = parent.getHeight();
                    top = bottom - getHeight();
                }
                if (right > parent.getWidth()) {
                    right = parent.getWidth();
                    left = right - getWidth();
                }

                // The clamped move is applied now and added to the stored offsets so onLayout
                // reproduces it.
                int offsetX = left - getLeft();
                int offsetY = top - getTop();
                this.offsetX += offsetX;
                this.offsetY += offsetY;
                offsetLeftAndRight(offsetX);
                offsetTopAndBottom(offsetY);
                break;
        }
        // Every event is consumed while dragging is enabled, so the whole gesture arrives here.
        return true;
    }

    public void setDanmuCount(String count) {
        if (countText == null) {
            return;
        }
        countText.setText(count);
    }

    public void setDragEnable(boolean enable) {
        this.dragEnabled = enable;
    }

    public void setNeedBreathAnimatorAuto(boolean isNeedBreathAnimator) {
        this.needBreathAnimator = isNeedBreathAnimator;
    }

    public DanMuCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DanMuCountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

}
