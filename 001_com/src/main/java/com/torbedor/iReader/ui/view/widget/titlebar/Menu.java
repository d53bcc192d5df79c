/*
 * Base class for title bar menu items. It holds the click listener, margins, padding and a weak
 * reference to the context that subclasses use in getMenuView to build their view of type T.
 * resetMenuRightMargin adjusts a view's margin once it has TitleBar layout params.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;

public abstract class Menu<T extends View>
{
    public static final int DEFAULT_PADDING = 13;
    public static final int DEFAULT_MARGIN = 3;
    public T mView;
    public WeakReference<Context> mContextRef;
    public OnMenuItemListener mOnMenuItemListener;
    public int mLeftMargin;
    public int mRightMargin;
    public int mPaddingLeft;
    public int mPaddingRight;
    public int mPaddingTop;
    public int mPaddingBottom;
    public int mTopMargin;
    public int mBottomMargin;


    public Menu()
    {

    }

    /**
     * Shorthand for the full constructor with top and bottom margins of zero. Note that the full
     * constructor takes margins in left, top, right, bottom order.
     */
    public Menu(OnMenuItemListener onMenuItemListener, int leftMargin, int rightMargin)
    {
        this(onMenuItemListener, leftMargin, 0, rightMargin, 0);
    }

    public Menu(OnMenuItemListener onMenuItemListener, int leftMargin, int topMargin, int rightMargin, int bottomMargin)
    {
        mOnMenuItemListener = onMenuItemListener;
        mLeftMargin = leftMargin;
        mRightMargin = rightMargin;
        mTopMargin = topMargin;
        mBottomMargin = bottomMargin;
    }

    public int getLeftMargin()
    {
        return mLeftMargin;
    }

    public int getRightMargin()
    {
        return mRightMargin;
    }

    public int getTopMargin()
    {
        return mTopMargin;
    }

    public int getBottomMargin()
    {
        return mBottomMargin;
    }

    /**
     * True only when all four padding fields are nonzero; a single zero side makes it false.
     */
    public boolean hasPadding()
    {
        return mPaddingLeft != 0 && mPaddingTop != 0 && mPaddingRight != 0
                && mPaddingBottom!=0;
    }

    /**
     * Held weakly so the menu does not keep the context alive. getMenuView returns null until this
     * is called.
     */
    public void setContextRef(Context contextRef)
    {
        this.mContextRef = new WeakReference<Context>(contextRef);
    }

    public interface OnMenuItemListener
    {

        void onMenuItemClick(View view);
    }

    public abstract T getMenuView();

    /**
     * Raises the right margin to at least DEFAULT_MARGIN (3) after Util.dipToPixel and never
     * lowers it. If that gives 6, a margin of 0 becomes 6 and a margin of 10 stays 10. Null views
     * and params that are not TitleBar.LayoutParams are left alone. setLayoutParams is called
     * again so the change is applied.
     */
    public static void resetMenuRightMargin(View menuView){
        if (menuView != null) {
            ViewGroup.LayoutParams lp = menuView.getLayoutParams();
            if (TitleBar.LayoutParams.class.isInstance(lp)) {
                TitleBar.LayoutParams layoutParams = (TitleBar.LayoutParams) lp;
                layoutParams.rightMargin = Math.max(layoutParams.rightMargin, Util.dipToPixel(APP.getAppContext(), DEFAULT_MARGIN));
                menuView.setLayoutParams(layoutParams);
            }
        }
    }
}
