/*
 * Places a caller-supplied body view at a fixed size and margin inside the window. It grows and
 * fades in from a chosen pivot on open and fades out on close. setBodyView must be called before
 * build, and the click listener and pivot should be set before build and the enter animation run,
 * because build and onEnterAnimation read them then.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

public class WindowSite extends AbsWindow {

	/**
	 * Only the position constructor fills these, so the AttributeSet constructors leave the size
	 * and margins at 0.
	 */
	private int width, height, leftMargin, topMargin;

	private View bodyView;

	private View.OnClickListener clickListener;

	private float pivotY;
	private float pivotX;

	public WindowSite(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WindowSite(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WindowSite(Context context, int left, int top, int width, int height) {
		super(context);
		this.leftMargin = left;
		this.topMargin = top;
		this.width = width;
		this.height = height;
	}

	/**
	 * The stored click listener is attached to the body view, not to the window.
	 */
	@Override
	public void build(int layoutId) {
		super.build(layoutId);
		enableAnimation();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		lp.leftMargin = leftMargin;
		lp.topMargin = topMargin;
		bodyView.setLayoutParams(lp);
		addRoot(bodyView);
		if (clickListener != null) {
			bodyView.setOnClickListener(clickListener);
		}
	}

	/**
	 * The hit test uses the body view's bounds in its parent's coordinates, with the point cut to
	 * int.
	 */
	@Override
	public boolean contains(float x, float y) {
		Rect rect = new Rect(bodyView.getLeft(), bodyView.getTop(), bodyView.getRight(),
				bodyView.getBottom());
		return rect.contains((int) x, (int) y);

	}

	/**
	 * Fades from full opacity down to 0.1 over 300 ms with deceleration.
	 */
	@Override
	public void onCloseAnimation() {
		Animation anim = new AlphaAnimation(1f, 0.10f);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(300);
		onCloseAnimation(bodyView, anim);
	}

	/**
	 * Scale runs from 0 to 1.05 on both axes, around pivots that are fractions of the body view's
	 * own size, so 0.5 and 0.5 grow from its centre.
	 */
	@Override
	public void onEnterAnimation() {
		Animation scaleAnimation = new ScaleAnimation(0f, 1.05f, 0, 1.05f, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
		scaleAnimation.setInterpolator(new AccelerateInterpolator());

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1f);
		AnimationSet animationSet = new AnimationSet(true);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(scaleAnimation);
		// Setting the duration on the set gives both the fade and the scale 200 ms.
		animationSet.setDuration(200);

		onOpenAnimation(bodyView, animationSet);
	}

	public void setBodyView(View view) {
		this.bodyView = view;
	}

	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		clickListener = onClickListener;
	}

	/**
	 * The arguments come in Y, X order, the reverse of the usual.
	 */
	public void setWindowPivotY(float pivotY, float pivotX) {
		this.pivotY = pivotY;
		this.pivotX = pivotX;
	}
}
