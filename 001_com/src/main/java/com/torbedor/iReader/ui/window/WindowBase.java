package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torbedor.read.edu.R;

/**
 * A window with a title bar at the top and a bar at the bottom; touches outside both close it.
 */
public class WindowBase extends AbsWindow {

    public LinearLayout mTitleBarLayout;
    public LinearLayout mButtomLayout;
    private int buttomBackgroundId;

    public WindowBase(Context context) {
        super(context);
        initBars(context);
    }

    public WindowBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBars(context);
    }

    public WindowBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBars(context);
    }

    private void initBars(Context context) {
        mTitleBarLayout = new LinearLayout(context);
        mTitleBarLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        addView(mTitleBarLayout, titleParams);

        mButtomLayout = new LinearLayout(context);
        mButtomLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams buttomParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(mButtomLayout, buttomParams);
    }

    /** Set before build; build puts it behind the bottom bar through addBottomBackground. */
    public void setButtomBackground(int resId) {
        buttomBackgroundId = resId;
    }

    /** Windows that draw their own bottom background override this. */
    public void addBottomBackground() {
        if (buttomBackgroundId != 0) {
            mButtomLayout.setBackgroundResource(buttomBackgroundId);
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        addBottomBackground();
    }

    public void addButtom(View view) {
        mButtomLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void addTitleBar(View view) {
        mTitleBarLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void addTitleBar(View view, LinearLayout.LayoutParams params) {
        mTitleBarLayout.addView(view, params);
    }

    @Override
    public View getBottomView() {
        return mButtomLayout;
    }

    public void onStartTitleAnimation(Animation anim) {
        onOpenAnimation(mTitleBarLayout, anim);
    }

    public void onStartButtomAnimation(Animation anim) {
        onOpenAnimation(mButtomLayout, anim);
    }

    public void onCloseTitleAnimation(Animation anim) {
        onCloseAnimation(mTitleBarLayout, anim);
    }

    public void onCloseButtomAnimation(Animation anim) {
        onCloseAnimation(mButtomLayout, anim);
    }

    @Override
    public void onEnterAnimation() {
        if (mTitleBarLayout.getChildCount() > 0) {
            onStartTitleAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top));
        }
        if (mButtomLayout.getChildCount() > 0) {
            onStartButtomAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter));
        }
    }

    @Override
    public void onCloseAnimation() {
        boolean animated = false;
        if (mTitleBarLayout.getChildCount() > 0) {
            onCloseTitleAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top));
            animated = true;
        }
        if (mButtomLayout.getChildCount() > 0) {
            onCloseButtomAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit));
            animated = true;
        }
        if (!animated) {
            closeWithoutAnimation();
        }
    }

    /** A touch counts as inside when it falls on the title bar or on the bottom bar. */
    @Override
    public boolean contains(float x, float y) {
        return inBar(mTitleBarLayout, y) || inBar(mButtomLayout, y);
    }

    private static boolean inBar(ViewGroup bar, float y) {
        return bar.getChildCount() > 0 && bar.getVisibility() == VISIBLE && y >= bar.getTop() && y <= bar.getBottom();
    }
}
