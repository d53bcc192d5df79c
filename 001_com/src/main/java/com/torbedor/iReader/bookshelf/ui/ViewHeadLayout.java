/*
 * Header view that holds a DigestLayout and slides it down in proportion to a percent given by the
 * scrolling parent. The slide distance, headHeight, is the title bar height plus the top padding,
 * plus the status bar height when the activity uses a transparent status bar. It also keeps a
 * two-value status that the parent reads when a touch is released.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ViewHeadLayout extends FrameLayout {

    private DigestLayout digestLayout;

    /**
     * Starts as STATUS_BOOK. When the parent reads STATUS_DEFAULT on a release, it animates the
     * header back to 0.
     */
    public HeadStatus currentStatus = HeadStatus.STATUS_BOOK;

    private ActivityBase status;

    private int headHeight;

    public ViewHeadLayout(Context context) {
        super(context);
        initViews(context);
    }

    public ViewHeadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {

        // The context must be an ActivityBase; any other context throws ClassCastException here.
        status = ((ActivityBase) context);
        if (status.isTransparentStatusBarAble()) {
            headHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height) + getResources().getDimensionPixelOffset(
                    R.dimen.bookshelf_default_top_padding) + Util.getStatusBarHeight();
        }else {
            headHeight = getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height) + getResources().getDimensionPixelOffset(
                    R.dimen.bookshelf_default_top_padding);
        }

        digestLayout = new DigestLayout(context);
        // The sign area is the sign_layout_height dimension minus 20dp tall, with an 11dp left
        // margin and 20dp right and bottom margins.
        FrameLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(
                R.dimen.sign_layout_height) - Util.dipToPixel(getContext(), 20));
        lp.leftMargin = Util.dipToPixel(getContext(), 11);
        lp.rightMargin = Util.dipToPixel(getContext(), 20);
        lp.bottomMargin = Util.dipToPixel(getContext(), 20);
        digestLayout.setId(R.id.bookshelf_sign);
        addView(digestLayout, lp);
    }

    public void resetHead() {
    }


    private void setStatusDefault() {
        currentStatus = HeadStatus.STATUS_DEFAULT;
    }

    /**
     * Values above 1 are clamped to 1, but negative values are not. With headHeight 200, a percent
     * of 0.5 translates by 100 px and 1.7 by 200 px.
     */
    public void translateHead(float percent) {
        if (percent > 1) percent = 1f;
        digestLayout.setTranslationY((int) (headHeight * percent));
    }

    public void setScrollRatio(float ratio) {
    }

    public void setStatusBook() {
        currentStatus = HeadStatus.STATUS_BOOK;
    }
    
    public HeadStatus getCurrentStatus(){
        return currentStatus;
    }
    
    public static enum HeadStatus{
        STATUS_DEFAULT,STATUS_BOOK
    }

}
