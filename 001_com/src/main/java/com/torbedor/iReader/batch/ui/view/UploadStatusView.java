/*
 * Draws a centered upload-status icon and, while an upload runs, an arrow that keeps sliding
 * upward inside a clip above a fixed background image. setStatus picks the icon and the running
 * flag and requests a redraw. onDraw hands off to drawStatus, which starts the shared
 * ValueAnimator when running. The animator's update listener turns each frame's fraction into
 * offsetY and invalidates, so the arrow position and drawing advance together. Nothing is drawn
 * until setStatus has loaded a status bitmap.
 */
package com.torbedor.iReader.batch.ui.view;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.read.edu.R;

public class UploadStatusView extends View {

	/**
	 * One upward pass of the arrow in milliseconds; the animator restarts it endlessly.
	 */
	private static final int ANIMATION_DURATION = 1200;

	private ValueAnimator animator;

	private Bitmap statusBitmap;
	private Bitmap arrowBitmap;
	private Bitmap backgroundBitmap;
	private Bitmap shadowBitmap;
	private boolean hidden;
	private int offsetY;

	private int status;
	private boolean running;
	private Bitmap tipBitmap;
	private boolean pressed;

	public UploadStatusView(Context context) {
		super(context);
		init();
	}

	public UploadStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UploadStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	@TargetApi(11) 
	private void drawStatus(Canvas canvas) {
		if (running) {
			if (!animator.isRunning()) {
				animator.start();
			}
			// While running, the pause icon replaces the status bitmap on every draw, and its
			// height sets both the clip bottom and the background position.
			statusBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_pause);
			
			canvas.save();
			// Example with view height 100 and a 40-pixel icon: the clip spans y 15 to 65 (50 + 20
			// - 5), and the background's bottom sits at y 70, the bottom edge of a centered icon.
			canvas.clipRect(0, 15, getWidth(), getHeight() / 2 + statusBitmap.getHeight() / 2 - statusBitmap.getHeight()/8);
			canvas.drawBitmap(arrowBitmap, getWidth() / 2 - arrowBitmap.getWidth() / 2, offsetY, null);
			canvas.restore();
			canvas.drawBitmap(backgroundBitmap, getWidth() / 2 - backgroundBitmap.getWidth() / 2, getHeight() / 2 + statusBitmap.getHeight() / 2 - backgroundBitmap.getHeight(), null);
		} else if (statusBitmap != null) {
			canvas.drawBitmap(statusBitmap, getWidth() / 2 - statusBitmap.getWidth() / 2, getHeight() / 2 - statusBitmap.getHeight() / 2, null);
		}

	}

	@TargetApi(11) 
	private void init() {
		arrowBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.upload_run_arrow);
		backgroundBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.upload_run_bg);
		animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(ANIMATION_DURATION);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(updateListener);
		status = 0;

	}

	private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

		@TargetApi(12) 
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			if (arrowBitmap == null || statusBitmap == null) {
				return;
			}
			float value = animation.getAnimatedFraction();
			// offsetY runs from +arrowHeight at fraction 0 to -(height/2 + iconHeight/2) at
			// fraction 1, above the top edge. With height 100, icon 40 and arrow 20 it goes from
			// 20 to -70, slowing toward the end under the interpolator.
			offsetY = -(int) ((getHeight()/2 + statusBitmap.getHeight()/2 +arrowBitmap.getHeight() )* value + (-arrowBitmap.getHeight()));
			invalidate();
		}
	};

	public void startAnimation() {
		if (animator != null) {
			animator.start();
		}
	}

	public void stopAnimation() {
		if (animator != null) {
			animator.cancel();
			// Clearing running makes the next draw show the static status bitmap instead of the
			// arrow.
			running = false;
		}
	}

	public void setStatus(int status) {
		this.status = status;
		running = false;
		// Statuses 0, 3 and any unlisted value show the wait icon; 1 loads it too, but drawStatus
		// swaps in the pause icon.
		int iconId = R.drawable.icon_wait;
		switch (status) {
		case 0:
			break;
		case 1:
			running = true;
			break;
		case 3:
			break;
		case 4:
			iconId = R.drawable.upload_error;
			break;
		case 5:
			iconId = R.drawable.upload_finish;
			break;
		}
		if (!running) {
			// A running status leaves the animator alone for drawStatus to start.
			animator.cancel();
		}
		statusBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), iconId);
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
			drawStatus(canvas);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// drawStatus starts the animator again if the view is drawn while running.
		animator.cancel();
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		this.pressed = pressed;
		// postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
		postInvalidate();
	}
}
