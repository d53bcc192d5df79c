/*
 * A ViewPager for folder pages that replaces its built-in scroller, so page changes animate over
 * 400 ms with a decelerating curve. It also stops intercepting touches while the linked
 * BookShelfFragment shows a folder cover or folder panel, so those touches reach the child views.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.ZYViewPagerScroller;
import com.torbedor.read.edu.R;

import java.lang.reflect.Field;

public class FolderViewPager extends ViewPager {
    private ZYViewPagerScroller scroller;
    public float scrollScale;
    private BookShelfFragment shelfFragment;

    public FolderViewPager(Context context) {
        super(context);
        init(context);
        initScroller(context);
    }

    public FolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        initScroller(context);
    }

    private void init(Context context) {
    }

    private void initScroller(Context context) {
        try {
            // Sets ViewPager's private mScroller field by reflection; if any step fails the error
            // is logged and the default scroller stays in use.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scroller = new ZYViewPagerScroller(context,
                    AnimationUtils.loadInterpolator(context, R.anim.interpolator_decelerate));
            scrollerField.set(this, scroller);
            scroller.setZYDuration(400);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no fragment set, touches are handled as usual.
        if (shelfFragment != null && (shelfFragment.isFolderCoverShown() ||
                shelfFragment.isFolderPanelShown())) {
            // Returning false leaves the gesture to the children instead of turning it into a page
            // swipe.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setBookShelfFragment(BookShelfFragment shelfFragment) {
        this.shelfFragment = shelfFragment;
    }

}
