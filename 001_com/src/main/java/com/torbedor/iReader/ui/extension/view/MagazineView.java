/*
 * Draws a bookshelf magazine cover that the user drags sideways, then either springs back to rest
 * or slides out by maxOffset. Touch input builds a clamped horizontal offsetX. On release,
 * startSettle picks an action and a duration and runs SettleAnimation, whose interpolated time
 * becomes progress. dispatchDraw turns offsetX, progress and animAction into one canvas shift. A
 * finished show resets the state to zero, and a finished dismiss calls the registered listener.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.tools.Util;

/**
 * 书架杂志封面
 * 
 */
public class MagazineView extends RelativeLayout {

	private static final int STATE_IDLE = 0;
	private static final int STATE_BUSY = 1;
	private static final int ACTION_SHOW = 10;
	/**
	 * animAction chooses both the translation formula in dispatchDraw and what onAnimationEnd
	 * does.
	 */
	private static final int ACTION_DISMISS = 11;
	private static final long ANIMATION_DURATION = 300;

	/**
	 * Full slide distance in pixels: the cover image width plus 40dp.
	 */
	private int maxOffset;
	private int slopPx;
	/**
	 * STATE_BUSY makes onTouchEvent swallow events and makes dismiss() do nothing until the
	 * animation ends.
	 */
	private int animState;
	private int animAction = ACTION_DISMISS;
	/** 触屏时，整个移动的offset */
	private float offsetX;
	/** 动画进度 */
	private float progress;
	private SettleAnimation animation = new SettleAnimation();
	private VelocityTracker velocityTracker;
	private float touchDownX;
	private Paint paint;
	private Point downPoint = new Point();
	private Point movePoint = new Point();

	/**
	 * Absolute horizontal travel summed over one gesture; under slopPx at release, the touch
	 * counts as a tap and dismisses.
	 */
	private float totalMoved;

	public final static int SWIPE_STEP = 2;

	public class SettleAnimation extends Animation {

		@Override
		public void applyTransformation(float interpolatedTime, Transformation t) {
			// invalidate makes dispatchDraw reapply the translation with the new progress on each
			// frame.
			progress = interpolatedTime;
			invalidate();

		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The listener is set again on each initialize, replacing the earlier one.
			setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					animState = STATE_IDLE;
					if (animAction == ACTION_SHOW) {
						clearAnimation();
						offsetX = 0;
						totalMoved = 0;
						progress = 0;
					}

					if (animAction == ACTION_DISMISS) {

						if (touchCallBackListener != null) {

							// Posting runs the callback on a later message-loop pass, after this
							// end handling returns.
							post(new Runnable() {

								@Override
								public void run() {

									touchCallBackListener.OnTouchCallBack();

								}
							});
						}

					}

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {}

			});

		}

	}

	/** 松手后根据位移和速度决定弹回显示还是滑出消失 */
	private void startSettle(int initialVelocityX) {

		animState = STATE_BUSY;
		int minVel = (ViewConfiguration.get(getContext())).getScaledMinimumFlingVelocity();
		if (offsetX > slopPx) {
			animation.setInterpolator(new OvershootInterpolator(1.5f));
			animAction = ACTION_SHOW;
			animation.setDuration((long) (ANIMATION_DURATION * Math.abs(offsetX) / maxOffset));

		} else {
			animation.setInterpolator(new LinearInterpolator());

			// Dismiss on a tap, past half the slide, or on a rightward fling faster than twice the
			// minimum fling velocity. Example: maxOffset 200 and offsetX -150 dismiss over
			// 300*50/200 = 75 ms for the remaining 50 px.
			if (totalMoved < slopPx || Math.abs(offsetX) > maxOffset / 2 || (initialVelocityX > (minVel << 1) && offsetX < 0)) {
				animAction = ACTION_DISMISS;
				animation.setDuration((long) (ANIMATION_DURATION * (maxOffset - Math.abs(offsetX)) / maxOffset));
			} else {

				animAction = ACTION_SHOW;
				// Return time scales with the distance already dragged: offsetX -50 with maxOffset
				// 200 gives 75 ms.
				animation.setDuration((long) (ANIMATION_DURATION * Math.abs(offsetX) / maxOffset));
			}

		}
		startAnimation(animation);

		return;
	}

	/**
	 * Starts shifted by maxOffset and animates to rest. The state stays idle, so touches are still
	 * handled, and the last interpolator set is reused.
	 */
	public void enter() {
		animAction = ACTION_SHOW;

		animState = STATE_IDLE;
		clearAnimation();
		offsetX = -maxOffset;
		progress = 1f;
		animation.setDuration(ANIMATION_DURATION);
		startAnimation(animation);
	}

	public void dismiss() {

		// Slides from rest out to maxOffset and ends with the listener callback.
		if (animState != STATE_BUSY) {
			animAction = ACTION_DISMISS;
			animState = STATE_BUSY;
			offsetX = 0;
			progress = 0f;
			animation.setDuration(ANIMATION_DURATION);
			startAnimation(animation);
		}

	}

	/**
	 * 回调接口
	 * 
	 * 
	 */
	public interface IOnTouchCallBackListener {
		public void OnTouchCallBack();
	}

	private IOnTouchCallBackListener touchCallBackListener;

	public void setOnTouchCallBackListener(IOnTouchCallBackListener IOnTouchCallBackListener) {
		touchCallBackListener = IOnTouchCallBackListener;
	}

	public MagazineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MagazineView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		slopPx = Util.dipToPixel(context, 5);
		maxOffset = BookImageView.VIEW_WIDTH + Util.dipToPixel(context, 40);
		paint = new Paint();
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		float tx;

		if (animAction == ACTION_DISMISS) {
			// Example: offsetX -150 and maxOffset 200 move from 150 at progress 0 to 200 at
			// progress 1; the show branch scales -offsetX down to 0.
			tx = -offsetX + (maxOffset - Math.abs(offsetX)) * progress;
		} else {
			tx = -offsetX * (1 - progress);
		}

		// Only drawing shifts; the children's layout bounds and touch areas stay where they are.
		canvas.translate(tx, 0);
		super.dispatchDraw(canvas);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		int action = ev.getAction();
		float x = ev.getX();
		float y = ev.getY();

		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				// Kept here because once a move is intercepted, onTouchEvent never sees
				// ACTION_DOWN and uses this value instead.
				touchDownX = x;

				downPoint.x = (int) x;
				downPoint.y = (int) y;

				break;
			}

			case MotionEvent.ACTION_MOVE: {

				movePoint.x = (int) x;
				movePoint.y = (int) ev.getY();

				int moveDis = Util.calculateA2B(downPoint, movePoint);

				float moveGradient = Util.calculateGradient(downPoint, movePoint);

				// Returning true sends the rest of the gesture to onTouchEvent instead of the
				// child.
				if (moveDis >= slopPx && Math.abs(moveGradient) > SWIPE_STEP) {
					return true;
				}

				break;
			}

		}

		return super.onInterceptTouchEvent(ev);

	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret;
		ret = true;
		// While settling, every event is consumed and ignored.
		if (animState == STATE_BUSY)
			return ret;

		float x = ev.getX();
		float dx;

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				clearAnimation();
				offsetX = 0;
				totalMoved = 0;
				touchDownX = x;

				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(ev);
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// dx is the step since the previous event, because touchDownX moves to x after
				// each move; a finger moving right makes offsetX more negative.
				dx = touchDownX - x;

				totalMoved += Math.abs(dx);

				if (offsetX > 0) {
					offsetX += (dx / 2);
				} else {
					offsetX += dx;
				}
				// Clamping keeps the drawn shift between 0 and maxOffset.
				if (offsetX > 0)
					offsetX = 0;
				if (offsetX < -maxOffset) {
					offsetX = -maxOffset;
				}

				// Needed when the gesture was intercepted after ACTION_DOWN had gone to a child.
				if (velocityTracker == null) {
					velocityTracker = VelocityTracker.obtain();
				}
				velocityTracker.addMovement(ev);
				touchDownX = x;

				invalidate();

				break;
			}
			case MotionEvent.ACTION_UP: {

				int xvel = 0;
				if (velocityTracker != null) {
					velocityTracker.addMovement(ev);
					// Units of 1000 give pixels per second, the unit of the fling threshold in
					// startSettle.
					velocityTracker.computeCurrentVelocity(1000);
					xvel = (int) velocityTracker.getXVelocity();
					velocityTracker.recycle();
					velocityTracker = null;
				}

				startSettle(xvel);

				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				// 手势被取消时弹回显示位置
				animState = STATE_BUSY;
				animAction = ACTION_SHOW;
				animation.setInterpolator(new LinearInterpolator());
				// As in startSettle, the duration scales with the current offset.
				animation.setDuration((long) (ANIMATION_DURATION * Math.abs(offsetX) / maxOffset));
				startAnimation(animation);
				break;
			}
			default:
				break;

		}

		return ret;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Frees the tracker if the view leaves the window during a gesture.
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
		super.onDetachedFromWindow();
	}

}
