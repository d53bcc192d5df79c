/*
 * Image view that turns its drawing about its center by up to 180 degrees over 300 ms: expand
 * animates from 0 to 180 and collapse from 180 back to 0. Both reuse one MagazineAnimation that
 * reads mExpanded on every frame to choose the direction. The final progress stays in mProgress,
 * so the image keeps its last angle.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class RotateMagazineImageView extends ImageView {

	public class MagazineAnimation extends Animation {

		private MagazineAnimation() {
		}

		@Override
		public void applyTransformation(float interpolatedTime,
				Transformation transformation) {
			if (mExpanded) {
				setProgress(RotateMagazineImageView.this, interpolatedTime);
			} else {
				setProgress(RotateMagazineImageView.this, 1 - interpolatedTime);
			}
			invalidate();
		}

		@Override
		public void initialize(int w, int h, int parentWidth, int parentHeight) {
			super.initialize(w, h, parentWidth, parentHeight);
			setInterpolator(new LinearInterpolator());
		}
	}

	private boolean mExpanded = false;
	private float mProgress;
	private MagazineAnimation mAnimation;

	public RotateMagazineImageView(Context context) {
		super(context);
		init();
	}

	public RotateMagazineImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mAnimation = new MagazineAnimation();
		mAnimation.setDuration(300);
	}

	public static float setProgress(RotateMagazineImageView slipView,
			float value) {
		slipView.mProgress = value;
		return value;
	}

	public static boolean isExpanded(RotateMagazineImageView slipView) {
		return slipView.mExpanded;
	}

	public void expand() {
		mExpanded = true;
		// Clearing first restarts the animation even while a previous run is still going.
		clearAnimation();
		startAnimation(mAnimation);
	}

	public void collapse() {
		mExpanded = false;
		clearAnimation();
		startAnimation(mAnimation);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Example: progress 0.5 rotates the canvas 90 degrees about the center before the image is
		// drawn.
		canvas.rotate(mProgress * 180, getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);
	}
}
