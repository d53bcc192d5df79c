/*
 * Places a single body view at the top, bottom, left, right or center of the window according to a
 * gravity value, and animates it in and out only at the top or bottom. setBodyView and
 * setBodyGravity must be called before build. Enter and exit animations can be supplied; otherwise
 * the top and bottom cases load default animations from resources.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.torbedor.read.edu.R;

public class WindowGravity extends WindowBase {

	/**
	 * Matched by exact value in the switches: Gravity.LEFT alone does not match the left case and
	 * falls to default, where the body view is never added.
	 */
	private int bodyGravity;
	private Animation enterAnimation;
	private Animation exitAnimation;
	public View mBodyView;

	@SuppressLint("RtlHardcoded")
	@Override
	public void build(int type) {
		super.build(type);
		enableAnimation();
		// Top and bottom place the body in the base class's title and bottom areas; the other
		// cases give it RelativeLayout params and add it to the root.
		switch (bodyGravity) {
		case Gravity.TOP:
			addTitleBar(mBodyView);
			break;
		case Gravity.BOTTOM:
			addButtom(mBodyView);
			break;
		// Left and right both center vertically and add the view to the root; right also aligns it
		// to the parent's right edge.
		case Gravity.LEFT | Gravity.CENTER_VERTICAL: {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			mBodyView.setLayoutParams(params);
			addRoot(mBodyView);
		}
			break;
		case Gravity.RIGHT | Gravity.CENTER_VERTICAL: {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mBodyView.setLayoutParams(params);
			addRoot(mBodyView);
		}
			break;
		case Gravity.CENTER: {
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			mBodyView.setLayoutParams(params);
			addRoot(mBodyView);
		}
			
			break;
		default:
			break;
		}
	}

	public void setBodyGravity(int gravity) {
		bodyGravity = gravity;
	}

	public View getBodyView() {
		return mBodyView;
	}

	public void setBodyView(View bodyView) {
		mBodyView = bodyView;
	}

	public void setStartAnimation(Animation animation) {
		enterAnimation = animation;
	}

	public void setCloseAnimation(Animation animation) {
		exitAnimation = animation;
	}

	@Override
	public void onEnterAnimation() {
		// A custom enter animation, when set, replaces the default for whichever of top or bottom
		// is in use.
		switch (bodyGravity) {
		case Gravity.TOP:
			Animation enter = enterAnimation;
			if (enter == null)
				enter = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
			onStartTitleAnimation(enter);
			break;
		case Gravity.BOTTOM:
			Animation options_enter = enterAnimation;
			if (options_enter == null)
				options_enter = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter);
			onStartButtomAnimation(options_enter);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCloseAnimation() {
		// Other gravities run no exit animation here.
		switch (bodyGravity) {
		case Gravity.TOP:
			Animation exit = exitAnimation;
			if (exit == null)
				exit = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
			onCloseTitleAnimation(exit);
			break;
		case Gravity.BOTTOM:
			Animation options_panel_exit = exitAnimation;
			if (options_panel_exit == null)
				options_panel_exit = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit);
			onCloseButtomAnimation(options_panel_exit);
			break;
		default:
			break;
		}
	}

	public WindowGravity(Context context) {
		super(context);
	}

	public WindowGravity(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
