/*
 * Shows a note's text with an expand button and decides on every draw whether the button is
 * needed. Child 0 must be a TextView holding the content, and child 1 the button. Callers set the
 * line limit, the expanded state and whether the content is empty, and these take effect on the
 * next draw.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BookNoteFrameLayout extends FrameLayout {

    private boolean spread;

    /**
     * Defaults to 0, so until it is set, any text with one line or more counts as over the limit.
     */
    private int limitCount;

    private boolean contentEmpty;

    public BookNoteFrameLayout(Context context) {
        super(context);
    }

    public BookNoteFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookNoteFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 获取行数，若总行数不超过限制，则按钮和内容无点击事件，按钮隐藏
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        View contentView = getChildAt(0);
        View spreadBtnView = getChildAt(1);
        int allLine = ((TextView) contentView).getLineCount();
        // When the text fits within the limit, both click listeners are removed, and nothing here
        // puts them back if the text later grows.
        if (allLine <= limitCount) {
            spreadBtnView.setOnClickListener(null);
            contentView.setOnClickListener(null);
        }
        // -1 means the button already has the right visibility, so setVisibility is skipped; e.g.
        // a limit of 3 with 5 lines, not expanded and not empty, shows the button.
        int spreadBtnViewVisibility = computeVisibility(spreadBtnView.getVisibility(), allLine);
        if (spreadBtnViewVisibility != -1) {
            spreadBtnView.setVisibility(spreadBtnViewVisibility == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * 判断按钮是否显示，返回-1表示无需改变。按钮显示需要满足
     * 1.内容不能为空
     * 2.不处于展开状态
     * 3.内容行数超过了限制行数
     */
    private int computeVisibility(final int spreadBtnVisibility, final int allLine) {
        boolean show = allLine > limitCount && !spread && !contentEmpty;
        if (show) {
            return spreadBtnVisibility == View.VISIBLE ? -1 : View.VISIBLE;
        } else {
            return spreadBtnVisibility == View.GONE ? -1 : View.GONE;
        }
    }

    /**
     * 设置是否展开状态
     */
    public void setIsSpread(boolean isSpread) {
        this.spread = isSpread;
    }

    /**
     * 设置限制的行数
     */
    public void setLimitCount(int limitCount) {
        this.limitCount = limitCount;
    }

    public void setcontentEmpty(boolean s) {
        contentEmpty = s;
    }
}
