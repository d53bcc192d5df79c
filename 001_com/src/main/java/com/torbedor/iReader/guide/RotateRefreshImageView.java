/*
 * Spins the image around its center with a repeating animation. The inner animation stores its
 * interpolated time (0 to 1) in the rotation field and invalidates, and onDraw turns that into a
 * canvas rotation. startRotation clears the stop flag and begins a 400 ms linear spin that
 * restarts forever. Calling enableRefreshing afterwards asks onDraw to clear the animation at the
 * next frame whose rotation is exactly 0 or 1.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

/**
 * 用于旋转的进度条
 */
public class RotateRefreshImageView extends ImageView {

	private boolean refreshing = false;
	private float rotation;
	private RotationAnimation rotateAnimation;

	/**
	 * Stores the fraction of a full turn and returns the same value.
	 */
	public static float setProgress(RotateRefreshImageView item, float rotation) {
		item.rotation = rotation;
		return rotation;
	}

	public class RotationAnimation extends Animation {
		private RotationAnimation() {
		}

		@Override
		public void applyTransformation(float interpolatedTime, Transformation t) {
			// With the linear interpolator, interpolatedTime runs from 0 to 1 over each 400 ms
			// cycle.
			RotateRefreshImageView.setProgress(RotateRefreshImageView.this, interpolatedTime);
			RotateRefreshImageView.this.invalidate();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			setRepeatMode(Animation.RESTART);
			setRepeatCount(Animation.INFINITE);
			setInterpolator(new LinearInterpolator());
		}
	}

	public RotateRefreshImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RotateRefreshImageView(Context context) {
		super(context);
		init();
	}

	private void init() {
		rotateAnimation = new RotationAnimation();
		rotateAnimation.setDuration(400);
	}

	public void enableRefreshing() {
		refreshing = true;
	}

	/**
	 * 开始旋转
	 */
	public void startRotation() {
		refreshing = false;
		startAnimation(rotateAnimation);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The fraction becomes degrees around the view center, for example 0.25 gives 90 degrees.
		canvas.rotate(rotation * 360, getWidth() / 2, getHeight() / 2);
		super.onDraw(canvas);
		// Stopping only at 0 or 1 leaves the image at a full-turn position rather than mid-spin.
		if (refreshing && (rotation == 0 || rotation == 1))
			clearAnimation();
	}
}
