/*
 * Draws a download-status icon centered in the view. For the downloading status it instead shows
 * an arrow that repeatedly drops into a tray. setStatus chooses the icon and sets the downloading
 * flag. onDraw then calls drawStatus, which either draws the still icon or starts the repeating
 * animator and draws the clipped arrow. The animator's listener moves the arrow on each frame. The
 * animator runs until setStatus with a status other than downloading, stopAnimation, or detachment
 * cancels it; the next draw while downloading starts it again.
 */
package com.torbedor.iReader.batch.ui.view;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.read.edu.R;

public class DownloadingStatusView extends View {
	/**
	 * Status codes accepted by setStatus.
	 */
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_PAUSED = 2;
	public static final int STATUS_STOPPED = 3;
	public static final int STATUS_ERROR = 4;
	public static final int STATUS_DOWNLOADED = 5;
	/**
	 * Length in milliseconds of one arrow pass; each repeat restarts from the beginning.
	 */
	private static final int ANIMATION_DURATION = 1200;
	private Bitmap stateBitmap;
	private Bitmap arrowBitmap;
	private Bitmap bottomBitmap;
	private Bitmap reserveBitmap;
	private Bitmap spareBitmap;
	private int status;
	/**
	 * Top y of the arrow, written by the animator listener and read by drawStatus.
	 */
	private int arrowOffsetY;
	private ValueAnimator animator;
	private boolean reverseDirection;
	private boolean downloading;
	private boolean pressed;

	public DownloadingStatusView(Context context) {
		super(context);
		initResources();
	}

	public DownloadingStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources();
	}

	public DownloadingStatusView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initResources() {
		// Bitmaps come from VolleyLoader using the application context, not the view's context.
		arrowBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(),R.drawable.icon_downloading_arrow);
		bottomBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(),R.drawable.icon_downloading_bottom);
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(ANIMATION_DURATION);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.RESTART);
		// The decelerate curve makes the arrow fall fast at the start of each pass and slow near
		// the tray.
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(updateListener);
		stateBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_wait);
		status = STATUS_WAITING;

	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		this.pressed = pressed;
		postInvalidate();
	}

	private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {
		@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// Both bitmaps are needed for the offset, so a frame without them changes nothing.
			if (arrowBitmap == null || stateBitmap == null) {
				return;
			}
			// The interpolated fraction of the current pass, from 0 to 1, sets the arrow position.
			float percent = animation.getAnimatedFraction();
			// The arrow moves from fully above the top edge down to the icon's bottom edge. With
			// height 100, arrow 20 and icon 40, the offset is -20 + 90 × percent: -20 at 0, and 70
			// at 1, which is 50 + 20.
			arrowOffsetY = (int) (-arrowBitmap.getHeight() + (getHeight() / 2 + arrowBitmap.getHeight() +
					stateBitmap.getHeight() / 2) * percent);
			invalidate();
		}
	};

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void drawStatus(Canvas canvas) {
		if (downloading) {
			// Starting from the draw path restarts the animator after a cancel, for example after
			// detachment, as soon as the view is drawn again while downloading.
			if (!animator.isRunning()){
				animator.start();
			}
			// The pause icon's height places the clip and the tray, replacing whatever stateBitmap
			// setStatus loaded.
			stateBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), R.drawable.icon_pause);
			canvas.save();
			// The arrow shows only from y 15 down to one eighth of the icon's height above the
			// icon bottom. It vanishes just before the tray: with height 100 and icon 40, the band
			// ends at 50 + 20 − 5 = 65.
			canvas.clipRect(0, 15, getWidth(), getHeight() / 2 + stateBitmap.getHeight() / 2 -
					stateBitmap.getHeight() / 8);
			canvas.drawBitmap(arrowBitmap, getWidth() / 2 - arrowBitmap.getWidth() / 2,
					arrowOffsetY, null);
			canvas.restore();
			// The tray's bottom lines up with the icon's bottom edge: with height 100 and icon 40,
			// it is drawn at y 70 minus the tray height.
			canvas.drawBitmap(bottomBitmap, getWidth() / 2 - bottomBitmap.getWidth() / 2,
					getHeight() / 2 + stateBitmap.getHeight() / 2 - bottomBitmap.getHeight(), null);
		} else {
			canvas.drawBitmap(stateBitmap, getWidth() / 2 - stateBitmap.getWidth() / 2,
					getHeight() / 2 - stateBitmap.getHeight() / 2, null);
		}
	}

	public void startAnimation() {
		if (null != animator) {
			animator.start();
		}
	}

	public void stopAnimation() {
		if (null != animator) {
			animator.cancel();
			// With the flag cleared, later draws show stateBitmap still instead of restarting the
			// animator.
			downloading = false;
		}
	}

	/**
	 * Values outside STATUS_* fall back to icon_wait. This method never starts the animator and
	 * cancels it for any status other than downloading.
	 */
	public void setStatus(int status) {
		this.status = status;
		// The flag is cleared first so only STATUS_DOWNLOADING sets it. That case keeps resId at
		// icon_wait, but drawStatus draws the pause icon instead while downloading.
		downloading = false;
		int resId = R.drawable.icon_wait;
		switch (status) {
			case STATUS_WAITING:
				resId = R.drawable.icon_wait;
				break;
			case STATUS_DOWNLOADING:
				downloading = true;
				break;
			case STATUS_PAUSED:
				resId = R.drawable.icon_pause_light;
				break;
			case STATUS_STOPPED:
				resId = R.drawable.icon_wait;
				break;
			case STATUS_ERROR:
				resId = R.drawable.icon_download_error;
				break;
			case STATUS_DOWNLOADED:
				resId = R.drawable.icon_downloaded;
				break;
		}

		if (!downloading) {
			animator.cancel();
		}
		stateBitmap = VolleyLoader.getInstance().get(PluginRely.getAppContext(), resId);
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
		// onDraw starts the animator again if the view is drawn while downloading.
		animator.cancel();
	}

	/**
	 * @param reverseDirection true:up false:down
	 */
	public void setAnimDirection(boolean reverseDirection) {
		this.reverseDirection = reverseDirection;
		if (this.reverseDirection) {
			animator.cancel();
			// The old animator is cancelled first so it stops moving the arrow. The new one runs
			// from 1 to 0 with the same timing and listener. Passing false leaves the current
			// animator as it is.
			animator = ValueAnimator.ofFloat(1f, 0f);
			animator.setDuration(ANIMATION_DURATION);
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setRepeatMode(ValueAnimator.RESTART);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.addUpdateListener(updateListener);
			invalidate();
		}
	}

	public void setArrowBitmap(Bitmap arrowBitmap) {
		// The setters do not invalidate; new bitmaps appear on the next draw.
		this.arrowBitmap = arrowBitmap;
	}

	public void setBottomBitmap(Bitmap bottomBitmap) {
		this.bottomBitmap = bottomBitmap;
	}

	public void setStateBitmap(Bitmap stateBitmap) {
		this.stateBitmap = stateBitmap;
	}
}
