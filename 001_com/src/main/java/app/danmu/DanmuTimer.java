/*
 * Acts as the clock for one DanmuController: a linear animator reports its current play time to
 * the listener's onUpdate on every frame. pause and reset detach the listener, and start or resume
 * attach one again.
 */
package app.danmu;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import cover.PausableAnimator;
import danmu.api.IDanmuController;

/**
 * 驱动弹幕滚动的计时器
 */
public class DanmuTimer {
	private IDanmuController listener;
	private static final long MAX_DURATION = Integer.MAX_VALUE;
	PausableAnimator animator;

	ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			if (listener != null) {
				listener.onUpdate(animation.getCurrentPlayTime());
			}
		}
	};

	public DanmuTimer(long startOffset) {
		animator = PausableAnimator.ofFloatValues(0, 1);
		// Integer.MAX_VALUE ms is about 24.8 days, so the animation serves as an effectively
		// endless clock.
		animator.setDuration(MAX_DURATION);
		animator.setStartDelay(startOffset);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(updateListener);
	}

	public void start(IDanmuController listener) {
		animator.cancel();
		// Restarts ignore the initial start offset. Removing the update listener before adding it
		// keeps it registered only once.
		animator.setStartDelay(0);
		if (this.listener == null) {
			this.listener = listener;
		}
		animator.removeUpdateListener(updateListener);
		animator.addUpdateListener(updateListener);
		animator.start();
	}

	public void reset() {
		animator.cancel();
		this.listener = null;
	}

	/**
	 * 暂停弹幕的滚动
	 */
	public void pause() {
		if (!animator.isPaused()) {
			animator.pause();
			// With the listener cleared, frames stop reaching the controller until start or resume
			// supplies one again.
			this.listener = null;
		}
	}

	public void cancel() {
		animator.cancel();
	}

	public void resume(IDanmuController listener) {
		if (this.listener == null) {
			this.listener = listener;
		}
		if (animator.isPaused()) {
			animator.removeUpdateListener(updateListener);
			animator.addUpdateListener(updateListener);
			animator.resume();
		} else {
			if (!animator.isStarted()) {
				animator.removeUpdateListener(updateListener);
				animator.addUpdateListener(updateListener);
				animator.start();
			}
		}
	}

	public void setListener(IDanmuController listener) {
		this.listener = listener;
	}

	public boolean isPaused() {
		return animator.isPaused();
	}

	public boolean isRunning() {
		return animator.isRunning();
	}
}
