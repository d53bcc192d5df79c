/*
 * Shows a text label that slides in horizontally while a red dot with translucent rings pulses at
 * one end. startPulse resets the cycle counter and starts a PulseAnimation of one second, repeated
 * eight more times. Each frame stores the interpolated time in mIndexAnim and redraws. onDraw
 * derives the slide offset, dot position and ring radii from that value, and the animation clears
 * itself when it ends.
 */
package com.torbedor.iReader.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;

public class GuiTextView extends TextView {

	public class PulseAnimation extends Animation {

		private PulseAnimation() {
		}

		@Override
		public void applyTransformation(float interpolatedTime,
				Transformation transformation) {

			setIndexAnim(GuiTextView.this, interpolatedTime);
			invalidate();
		}

		@Override
		public void initialize(int w, int h, int parentWidth, int parentHeight) {
			super.initialize(w, h, parentWidth, parentHeight);

			setRepeatMode(RESTART);
			// Eight repeats give nine one-second passes before onAnimationEnd clears the
			// animation.
			setRepeatCount(8);
			setInterpolator(new DecelerateInterpolator());
			setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					clearAnimation();
				}
			});
		}

	}

	private Context mContext;
	private float mIndexAnim = 0;
	private PulseAnimation mAnimation;
	private Paint mPaint;
	private boolean mAnimOn = true;
	private boolean mBeginPos = false;
	/**
	 * Counts the draws at which the progress is exactly 1; every third such draw turns the slide
	 * back on.
	 */
	private int mI = 0;

	public GuiTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public GuiTextView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mAnimation = new PulseAnimation();
		mPaint = new Paint();
	}

	public static float setIndexAnim(GuiTextView slipView, float value) {
		slipView.mIndexAnim = value;
		return value;
	}

	public void startPulse(boolean beginPos) {
		mBeginPos = beginPos;
		mI = 0;
		mAnimOn = true;
		mAnimation.setDuration(1000);
		startAnimation(mAnimation);
	}

	@Override
	public void onDraw(Canvas canvas) {
		float tranDistance = 0;
		int center = 0;

		// The decelerating interpolator reaches 1 at the end of each pass. mI then advances, and
		// the slide runs only when mI is a multiple of 3.
		if (mIndexAnim == 1) {
			mI++;
			mAnimOn = (mI % 3 == 0);
		}

		if (mAnimOn) {
			// Default layout: the text slides in from the right, with the offset going from the
			// full width at progress 0 to 0 at progress 1.
			tranDistance = getWidth() - getWidth() * mIndexAnim;
		}
		center = getHeight() / 2;

		if (mBeginPos) {
			if (mAnimOn) {
				// With mBeginPos set, the text slides in from the left instead, and the dot moves
				// to the right end, half the height in from the edge.
				tranDistance = getWidth() * mIndexAnim - getWidth();
			}
			center = getWidth() - getHeight() / 2;
		}
		canvas.translate(tranDistance, 0);
		super.onDraw(canvas);

		mPaint.setAntiAlias(true);

		// While mI is two more than a multiple of 3, this draw shows the rings at their full size
		// whatever the progress.
		if (mI % 3 == 2) {
			mIndexAnim = 1;
		}

		// Each ring clamps the shared value further. Example: progress 0.8 gives 80, so the radii
		// are 12+75/5 = 27, 12+50/5 = 22 and 12+25/5 = 17 dip, under the solid 12-dip dot.
		float scanFracton = mIndexAnim * 100;

		if (mIndexAnim > 0.5) {
			if (scanFracton > 75) {
				scanFracton = 75;
			}
			mPaint.setARGB(76, 232, 85, 77);
			canvas.drawCircle(center, getHeight() / 2,
					Util.dipToPixel(mContext, 12 + (int) scanFracton / 5), mPaint);

		}
		if (mIndexAnim > 0.25) {
			if (scanFracton > 50) {
				scanFracton = 50;
			}
			mPaint.setARGB(76, 232, 85, 77);
			canvas.drawCircle(center, getHeight() / 2,
					Util.dipToPixel(mContext, 12 + (int) scanFracton / 5), mPaint);
		}

		if (mIndexAnim > 0) {
			if (scanFracton > 25) {
				scanFracton = 25;
			}
			mPaint.setARGB(127, 232, 85, 77);
			canvas.drawCircle(center, getHeight() / 2,
					Util.dipToPixel(mContext, 12 + (int) scanFracton / 5), mPaint);
		}
		// 画固定点
		mPaint.setARGB(255, 232, 85, 77);
		canvas.drawCircle(center, getHeight() / 2,
				Util.dipToPixel(mContext, 12), mPaint);

		mPaint.setTextSize(Util.dipToPixel(mContext, 18));
	}

}
