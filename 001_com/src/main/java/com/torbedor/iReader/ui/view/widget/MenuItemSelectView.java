/*
 * Draws a segmented selector: a rounded grey background split into count equal cells, a rounded
 * accent block over the selected cell, and each entry's text centered in its cell. A tap that
 * stays within the touch slop selects the cell under the finger and reports the old and new index
 * to OnItemClickListener. The highlight slides there over 200 ms while the selected text's color
 * is derived from the animation fraction. onSizeChanged computes the background, the highlight and
 * the text baseline, and is also called directly when the content or index changes without
 * animation.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class MenuItemSelectView extends View {

    public RectF bgRect;//背景矩形
    public RectF selectRect;//选中的区域
    private float radius;//圆角半径
    private String[] content;//展示的内容
    private int normalTextColor;//普通情况下字体的颜色
    private int selectIndex;//当前选中了哪一tab

    // interpolatedTime 在动画执行时是一个0到1的值
    private float interpolatedTime = 1;

    private int selectedTextColor;//选中的字体颜色

    private Paint bgPaint;
    private Paint selectPaint;
    private Paint textPaint;

    private Paint.FontMetricsInt fontMetrics;
    private int baselineY;

    private ValueAnimator animator;

    /**
     * Number of cells. Every horizontal position is computed as a share of the width divided by
     * this value.
     */
    private int count;

    //触摸处理相关
    private int downX, downY;
    /**
     * Compared in squared form with the finger's travel, so no square root is needed.
     */
    private int touchSlop;
    private boolean moved;

    private OnItemClickListener itemClickListener;

    public MenuItemSelectView(Context context) {
        super(context);
        init(context);
    }

    public MenuItemSelectView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MenuItemSelectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = 21)
    public MenuItemSelectView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        bgRect = new RectF();
        selectRect = new RectF();

        radius = getResources().getDimensionPixelSize(R.dimen.radius_4dp);

        normalTextColor = getResources().getColor(R.color.color_common_text_secondary);
        selectedTextColor = getResources().getColor(R.color.color_dark_text_primary);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(0xfff5f5f5);
        selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectPaint.setColor(getResources().getColor(R.color.color_common_text_accent));
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(), 13f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        fontMetrics = textPaint.getFontMetricsInt();

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The font metrics are refreshed because baselineY comes from them, but baselineY itself only
     * changes on the next onSizeChanged.
     */
    private void setTextSize(float spValue) {
        textPaint.setTextSize(Util.sp2px(APP.getAppContext(), spValue));
        fontMetrics = textPaint.getFontMetricsInt();
    }

    /**
     * Animates only once the view has a highlight width and entries. Otherwise the highlight jumps
     * to the entry at once; before the first layout onSizeChanged sizes it from selectIndex.
     */
    public void animateToIndex(int index, boolean isAnimate) {
        if (selectIndex != index) {
            if (isAnimate && selectRect.width() > 0 && count > 0) {
                if (null != animator) {
                    // Cancelling the running animator stops two animations from fighting over
                    // selectRect. Its cancel callback resets interpolatedTime to 1 before the new
                    // start sets it to 0.
                    animator.cancel();
                }
                // The animation runs from the highlight's current left to the new cell's left. For
                // example, with width 300 and 3 entries, going to index 2 runs left from its
                // current value to 200.
                animator = ValueAnimator.ofFloat(selectRect.left, getWidth() * index * 1f / count);
                animator.setDuration(200);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        interpolatedTime = animation.getAnimatedFraction();
                        // On every frame the right edge is placed one cell width after the
                        // animated left and rounded up, so the highlight keeps its size while it
                        // slides.
                        selectRect.set((Float) animation.getAnimatedValue(), 0,
                                (float) Math.ceil((Float) animation.getAnimatedValue() + getWidth() * 1f / count),
                                getHeight());
                        postInvalidate();
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        interpolatedTime = 1;
                        postInvalidate();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        interpolatedTime = 1;
                        postInvalidate();
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        interpolatedTime = 0;
                    }
                });
                animator.start();
            } else {
                // The index has to be set before onSizeChanged, which reads it to place the
                // highlight.
                selectIndex = index;
                onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
                invalidate();
            }
            // The index changes at once, even while animating, so onDraw colors the new entry as
            // the highlight slides toward it.
            selectIndex = index;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count == 0) {
            return;
        }
        canvas.drawRoundRect(bgRect, radius, radius, bgPaint);
        canvas.drawRoundRect(selectRect, radius, radius, selectPaint);
        for (int i = 0; i < count; i++) {
            String currentContent = content[i];
            LOG.e("onDraw mInterpolatedTime:" + interpolatedTime);
            // Only the selected cell takes a color from Util.getColor with the fraction. At a
            // fraction of 0, as at animation start, it uses the normal color.
            if (i == selectIndex && interpolatedTime > 0) {
                textPaint.setColor(Util.getColor(interpolatedTime, normalTextColor, selectedTextColor));
            } else {
                textPaint.setColor(normalTextColor);
            }
            // The text is centered on the middle of cell i. For example, width 300, 3 entries and
            // i = 1 give x = 150.
            canvas.drawText(currentContent, getWidth() * (i + 0.5f) / count, baselineY, textPaint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bgRect.set(0, 0,
                w, h);
        if (count == 0) {
            selectRect.set(0, 0, 0, 0);
        } else {
            // Both edges are rounded up. For example, width 100, 3 entries and index 1 give 34 to
            // 67.
            selectRect.set((float) Math.ceil(getWidth() * selectIndex * 1f / count), 0, (float) Math.ceil(getWidth() * (selectIndex + 1) * 1f / count), getHeight());
        }
        // Places the baseline so the font box is centered vertically. For example, height 40, top
        // -12 and bottom 4 give 20 + 8 - 4 = 24.
        baselineY = getHeight() / 2 + (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no entries, the default handling decides. Otherwise the view returns true to
        // receive the rest of each gesture.
        if (count == 0) {
            return super.onTouchEvent(event);
        }

        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = x - downX;
                int dy = y - downY;
                // Once the finger has moved past the slop, the gesture no longer counts as a tap
                // until the next ACTION_DOWN.
                if (dx * dx + dy * dy >= touchSlop * touchSlop) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved && itemClickListener != null) {
                    // Integer division maps x to a cell. For example, x = 250, width 300 and 3
                    // entries give cell 2.
                    int newIndex = x * count / getWidth();
                    int oldIndex = selectIndex;
                    // oldIndex is captured first, and the selection changes before the listener
                    // runs, so the listener sees the new selectIndex.
                    setSelectIndex(newIndex);
                    itemClickListener.onItemClick(oldIndex, newIndex);
                }
                moved = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                moved = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A null array gives count 0, which turns off drawing and touch handling. Entries set once the
     * view is sized re-derive the highlight from the current size.
     */
    public void setContent(String[] ctx) {
        count = ctx == null ? 0 : ctx.length;
        content = ctx;
        onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Always asks for animation; animateToIndex jumps instead when the view has no size or no
     * entries yet.
     */
    public void setSelectIndex(int index) {
        animateToIndex(index, true);
    }

    public interface OnItemClickListener {
        void onItemClick(int oldIndex, int newIndex);
    }
}
