/*
 * Stacks pages so the top child can be dragged or animated sideways to reveal the page beneath it.
 * The top child is never moved as a view; its content is scrolled, and a negative scrollX means
 * the page has slid right. Touch handling decides whether a gesture is a page drag, moves the top
 * child's scrollX while dragging, and on release settleScroll picks a resting point and starts the
 * Scroller. dispatchDraw advances that Scroller every frame and draws the shadows. When an
 * animation ends at a full page width, it removes the top child. Pages that addView pushes out of
 * the layout are kept in cachedViews, and removeView puts them back at index 0.
 */
package com.torbedor.iReader.online.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.core.view.ViewCompat;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class OnlineCoverViewContainer extends FrameLayout {

	/**
	 * Static, so one setIsEnable call affects every container; while it is false both touch
	 * handlers defer to FrameLayout until a later DOWN, CANCEL or UP turns it back on.
	 */
	private static boolean isEnable          = true;
	/**
	 * Tag key that removeView resets to null on each view it takes out.
	 */
	private static final int VIEW_TAG_KEY    = 3 << 24;
	private static final int BASE_DURATION   = 256;
	private static final int MAX_DURATION    = 400;
	private static final int MIN_API_LEVEL   = 14;
	private static final int MIN_VELOCITY_DP = 40;
	/**
	 * Values for dragState; any non-idle value makes onInterceptTouchEvent claim every later MOVE
	 * of the gesture.
	 */
	public static final int STATE_IDLE       = 0;
	public static final int STATE_DRAGGING   = 1;
	public static final int STATE_ANIMATING  = 4;
	public int dragState;
	public float lastX;
	public boolean touchEnabled = true;
	public boolean shadowVisible = true;
	public Scroller scroller;
	/**
	 * Pages taken out of the layout by addView, in the order they left; removeView restores the
	 * last entry first.
	 */
	public ArrayList<View> cachedViews = new ArrayList<View>();
	private OnViewStateListener listener;
	/**
	 * Page width in pixels, taken from the measured width on every onMeasure, or from the screen
	 * width in addPage before the first measure.
	 */
	private int pageWidth;
	private float viewWidth;
	private float fullWidth;
	private float shadowAlpha = 0.4f;
	private int shadowWidth;
	private Drawable frontShadow;
	private GradientDrawable leftShadow;
	private GradientDrawable rightShadow;
	/**
	 * Left edge of the clip used in dispatchDraw; 0 or below, such as the default -1, means no
	 * clip.
	 */
	private int clipLeft = -1;
	private boolean canScrollLeft = true;
	private boolean canScrollRight = true;
	private VelocityTracker velocityTracker;
	private int touchSlop;
	private float minVelocity;
	private float maxVelocity;
	/**
	 * Hash of the top child when the drag was claimed; onTouchEvent compares it with the current
	 * top child to see whether a new page arrived mid-gesture.
	 */
	private int targetHash = -1;
	private boolean needsDownDispatch;
	private Point downPoint;
	private Point movePoint;
	/**
	 * Set once a gesture is judged vertical; it blocks interception until the next DOWN.
	 */
	private boolean verticalScroll = false;
	private boolean childDispatched = false;

	/**
	 * Picks where the top page rests after a release. A fling faster than twice the platform
	 * minimum follows its direction; otherwise distance decides. For example, with pageWidth 1080
	 * and x = -400, 400 exceeds 324 (30%), so deltaX = -(1080 - 400) = -680 and the page ends at
	 * -1080, where dispatchDraw removes it.
	 */
	private void settleScroll(int velocityX, int velocityY) {
		// Recycles the velocity tracker first, so callers must read velocities before calling
		// this.
		resetTouch();
		if (getChildCount() <= 0) {
			return;
		}
		View lastView = getChildAt(getChildCount() - 1);
		int x = lastView.getScrollX();
		int minVelocity2 = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity() << 1;
		if (Math.abs(velocityX) > minVelocity2) {
			if (velocityX > 0) {
				if (x < 0) {
					// A rightward fling on a page already slid right finishes the slide to
					// -pageWidth, dismissing the page.
					startScrollAnimation(x, -(pageWidth + x), velocityX, velocityY);
				} else {
					startScrollAnimation(x, -x, velocityX, velocityY);
				}
			} else if (velocityX < 0) {
				if (x > 0) {
					startScrollAnimation(x, pageWidth - x, velocityX, velocityY);
				} else {
					startScrollAnimation(x, -x, velocityX, velocityY);
				}
			}
		} else {
			int absX = Math.abs(x);

			if (x > 0) {
				// A page slid left snaps on to +pageWidth only past half the measured width, while
				// rightward slides need only 30% of pageWidth.
				if (x > getMeasuredWidth() * 0.5) {
					startScrollAnimation(x, pageWidth - x, velocityX, velocityY);
				} else {
					startScrollAnimation(x, -x, velocityX, velocityY);
				}
			} else if (x < 0) {
				if (absX > pageWidth * 0.3) {
					startScrollAnimation(x, -(pageWidth + x), velocityX, velocityY);
				} else {
					// Adding |x| to the negative x brings the page back to 0.
					startScrollAnimation(x, absX, velocityX, velocityY);
				}
			} else {
				if (absX > pageWidth * 0.3) {
					if (absX - pageWidth > 0) {
						startScrollAnimation(x, absX - pageWidth, velocityX, velocityY);
					} else if (absX - pageWidth < 0) {
						startScrollAnimation(x, absX - pageWidth, velocityX, velocityY);
					}
				}
			}
		}
	}

	/**
	 * True when the touch x lies right of the gap the top page has uncovered, i.e. on the page
	 * itself while it is slid right; only |scrollX| is compared.
	 */
	private boolean isPastScrollEdge(float x, float y) {
		View lastView = getChildAt(getChildCount() - 1);
		float scrollX = Math.abs(lastView.getScrollX());
		if (x > scrollX) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 0 below minAbs and caps speeds above maxAbs, keeping the sign; with bounds 80 and
	 * 1600, -2500 becomes -1600 and 50 becomes 0.
	 */
	private int clampVelocity(int velocity, int minAbs, int maxAbs) {
		int absVelocity = Math.abs(velocity);
		if (absVelocity < minAbs) {
			return 0;
		}
		if (absVelocity > maxAbs) {
			return velocity <= 0 ? -maxAbs : maxAbs;
		}
		return velocity;
	}

	/**
	 * With a speed, the eased distance (half a page plus half a page times distanceInfluence) over
	 * that speed is scaled by 4000; without one the result is (|totalDelta| / halfScreen + 1) *
	 * 256. Both are capped at 400. For example, pageWidth 1080, delta 1080 and speed 2000 give a
	 * distance of about 666, then 4 * 333 = 1332, capped to 400.
	 */
	private int computeDuration(int totalDelta, int initialVelocity, int halfScreen) {
		if (totalDelta == 0) {
			return 0;
		}
		final int halfpageWidth = pageWidth / 2;
		final float distance = halfpageWidth + halfpageWidth * distanceInfluence(Math.min(1.0f, (float) Math.abs(totalDelta) / pageWidth));
		int duration = 0;
		initialVelocity = Math.abs(initialVelocity);
		if (initialVelocity > 0) {
			duration = 4 * Math.round(1000 * Math.abs(distance / initialVelocity));
		} else {
			final float pageDelta = (float) Math.abs(totalDelta) / halfScreen;
			duration = (int) ((pageDelta + 1) * BASE_DURATION);
		}
		duration = Math.min(duration, MAX_DURATION);
		return duration;
	}

	/**
	 * Blends the x and y durations by each axis's share of the clamped speed, or of the distance
	 * when that axis has no speed; speeds 0 and 0 with dx 300 and dy 100 give weights 0.75 and
	 * 0.25.
	 */
	private int computeSettleDuration(int dx, int dy, int xvel, int yvel) {
		xvel = clampVelocity(xvel, (int) minVelocity, (int) maxVelocity);
		yvel = clampVelocity(yvel, (int) minVelocity, (int) maxVelocity);
		final int absDx = Math.abs(dx);
		final int absDy = Math.abs(dy);
		final int absXVel = Math.abs(xvel);
		final int absYVel = Math.abs(yvel);
		final int velocitySum = absXVel + absYVel;
		final int distanceSum = absDx + absDy;
		final float xweight = xvel != 0 ? (float) absXVel / velocitySum : (float) absDx / distanceSum;
		final float yweight = yvel != 0 ? (float) absYVel / velocitySum : (float) absDy / distanceSum;
		final int xduration = computeDuration(dx, xvel, 2);
		final int yduration = computeDuration(dy, yvel, 2);
		return (int) (xduration * xweight + yduration * yweight);
	}

	/**
	 * Returns sin((x - 0.5) * 0.15π), about -0.23 at 0, 0 at 0.5 and 0.23 at 1, so longer moves
	 * count as slightly longer distances.
	 */
	private float distanceInfluence(float x) {
		x = (float) ((x - 0.5f) * 0.3f * Math.PI / 2.0f);
		return (float) Math.sin(x);
	}

	public OnlineCoverViewContainer(Context context) {
		super(context);
		init(context);
	}

	public OnlineCoverViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OnlineCoverViewContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Velocity limits scale with density; at density 2, minVelocity is 80 px/s and maxVelocity
	 * 1600 px/s.
	 */
	private void init(Context context) {
		shadowWidth = Util.dipToPixel2(getContext(), 5);
		leftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] { 0x00000000, 0x55333333 });
		rightShadow = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
				new int[] { 0x00000000, 0x55333333 });
		// frontShadow stays null below API 14; dispatchDraw makes the same check before using it.
		if (Build.VERSION.SDK_INT >= MIN_API_LEVEL) {
			frontShadow = getResources().getDrawable(R.drawable.main_right_frontground);
		}
		final ViewConfiguration configuration = ViewConfiguration.get(context);
		final float density = getResources().getDisplayMetrics().density;
		minVelocity = density * MIN_VELOCITY_DP;
		maxVelocity = minVelocity * 20.0f;
		scroller = new Scroller(context, AnimationUtils.loadInterpolator(context, R.anim.interpolator_decelerate));
		dragState = STATE_IDLE;
		touchSlop = configuration.getScaledTouchSlop();
		downPoint = new Point();
		movePoint = new Point();
		setAlwaysDrawnWithCacheEnabled(false);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
		setDrawingCacheEnabled(false);
		setWillNotCacheDrawing(false);
	}

	/**
	 * Reloads only a web view that has an original URL, stopping any load in progress first.
	 */
	private void reloadIfUrl(CustomWebView webView) {
		if (!TextUtils.isEmpty(webView.getOriginalUrl())) {
			webView.stopLoading();
			webView.reload();
		}
	}

	/**
	 * Starts the Scroller from x by deltaX and schedules a frame; dispatchDraw then moves the top
	 * child. A zero delta starts nothing. Only a positive velocityX shortens the duration below
	 * the cap.
	 */
	private void startScrollAnimation(int x, int deltaX, int velocityX, int velocityY) {
		if (deltaX != 0) {
			int maxDuration = MAX_DURATION;
			int width = getMeasuredWidth();
			if (x > 0) {
				width = getWidth();
			} else if (x + deltaX == viewWidth || x + deltaX == 0) {
				width = (int) viewWidth;
				maxDuration = (int) (getWidth() * MAX_DURATION / viewWidth);
			} else {
				width = getWidth();
			}
			final int halfpageWidth = width / 2;
			final float distance = halfpageWidth + halfpageWidth * Util.distanceInfluenceForSnapDuration(Math.min(1.0f, 1.0f * Math.abs(deltaX) / width));
			int duration = maxDuration;
			if (velocityX > 0) {
				duration = 4 * Math.round(1000 * Math.abs(distance / velocityX));
			}
			duration = Math.min(duration, maxDuration);
			scroller.startScroll(x, 0, deltaX, 0, duration);
			ViewCompat.postInvalidateOnAnimation(OnlineCoverViewContainer.this);
		}
	}

	/**
	 * Disables touch handling until either handler sees a gesture boundary.
	 */
	public static void setIsEnable(boolean enable){
		isEnable = enable;
	}

	/**
	 * Runs only while no scroll is animating and a page lies beneath the top one. Touch stays off
	 * until dispatchDraw sees the slide settle and removes the top view.
	 */
	public void dismissTopView() {
		// With no page beneath to reveal, the top page stays, as in onTouchEvent.
		if ((cachedViews == null || cachedViews.size() == 0)
				&& (!APP.is2Web || getChildCount() <= 1)) {
			return;
		}
		// Runs only while idle. The slide ends at exactly -pageWidth, outside the range
		// dispatchDraw keeps, so the top child is removed once it settles.
		if (scroller != null && scroller.isFinished()) {

			((Activity) getContext()).getParent();
			touchEnabled = false;
			// 缓存view被清除，取回上个页面的缓存view

			if (cachedViews != null && cachedViews.size() > 0 && getChildCount() > 0) {
				try {
					View cacheView = cachedViews.get(0);
					// With two web pages attached, the bottom one is swapped for the cached page,
					// so the cached page shows beneath as the top page slides away.
					if (APP.is2Web && getChildCount() > 1) {
						super.removeView(getChildAt(0));
						addViewInLayout(cacheView, 0, cacheView.getLayoutParams());
						cachedViews.clear();
					} else {
						// Otherwise the bottom child gets a snapshot of the first cached page as
						// its background, and only that page stays cached.
						getChildAt(0).setBackgroundDrawable(captureViewAsDrawable(cacheView));
						cachedViews.clear();
						cachedViews.add(cacheView);
					}
				} catch (Throwable e) {
					LOG.e(e);
				}
			}
			startScrollAnimation(0, -pageWidth, 0, 0);
		}
	}

	@Override
	public void addView(View child, int index) {
		// Adding a page turns touch back on, overriding any earlier disable.
		touchEnabled = true;
		super.addView(child, index);
		// Keeps at most one attached page, or two when APP.is2Web; the extra bottom page moves to
		// the cache.
		if (getChildCount() > (APP.is2Web ? 2 : 1)) {
			View bottomCoverView = getChildAt(0);
			//增加回退的缓存机制
			if (!APP.is2Web) {
				try {
					// Backgrounds do not follow scrollX, so this snapshot of the covered page
					// shows through as the new page's content slides.
					child.setBackgroundDrawable(captureViewAsDrawable(bottomCoverView));
				} catch (Throwable e) {
					LOG.e(e);
				}
				try {
					// The covered page's snapshot bitmap is recycled and cleared before it is
					// cached.
					if (bottomCoverView.getBackground() != null) {
						((BitmapDrawable) bottomCoverView.getBackground()).getBitmap().recycle();;
					}
				} catch (Throwable e) {
					LOG.e(e);
				}
				bottomCoverView.setBackgroundDrawable(null);
			}
			cachedViews.add(bottomCoverView);
			// removeViewInLayout skips the overridden removeView and its listener callback.
			removeViewInLayout(bottomCoverView);
		}
	}

	@Override
	public boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
		return super.addViewInLayout(child, index, params);
	}

	/**
	 * When isAnimation is false, the page starts shifted right by pageWidth - 1 and slides in to
	 * 0. Touch and shadows stay off until dispatchDraw sees that slide end.
	 */
	public void addPage(final View view, boolean isAnimation) {
		if (pageWidth == 0) {
			pageWidth = getContext().getResources().getDisplayMetrics().widthPixels;
		}
		if (!isAnimation) {
			view.scrollTo( -pageWidth + 1, 0);
		}
		addView(view);
		if (!isAnimation) {
			startScrollAnimation( -pageWidth + 1, pageWidth - 1, 0, 0);
		}
		// Cleared after addView, which turns touch back on.
		touchEnabled = false;
		shadowVisible = false;
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		// Applied before the children draw, so everything left of clipLeft is hidden, shadows
		// included.
		if (clipLeft > 0) {
			canvas.clipRect(clipLeft, 0, getRight(), getHeight());
		}
		if (getChildCount() <= 0) {
			super.dispatchDraw(canvas);
			return;
		}
		final View topCoverView = getChildAt(getChildCount() - 1);
		float rescrollX = topCoverView.getScrollX();
		float scrollX = Math.abs(rescrollX);
		// With two web pages attached, the bottom page is hidden while the top rests at 0, and
		// shown again once it moves.
		if (APP.is2Web && getChildCount() > 1) {
			if (rescrollX == 0) {
					// Posted rather than changed mid-draw, and rechecked when it runs because the
					// top page may have moved by then.
					post(new Runnable() {
						@Override
						public void run() {
							if (getChildAt(getChildCount() - 1).getScrollX() == 0 && getChildAt(0).isShown()) {
								getChildAt(0).setVisibility(View.INVISIBLE);
							}
						};
					});
			} else {
				if (!getChildAt(0).isShown()) {
					getChildAt(0).setVisibility(View.VISIBLE);
				}
			}
		}
		super.dispatchDraw(canvas);
		if (shadowVisible) {
			canvas.save();
			float shadowOffset = 0;
			canvas.translate(shadowOffset, 0);
			// Shadows appear only while the top page is slid right: a 5dp gradient just left of
			// its edge and a front shadow over the uncovered area.
			if (rescrollX < 0) {
				leftShadow.setBounds((int) scrollX - shadowWidth, 0, (int) scrollX, getHeight());
				leftShadow.draw(canvas);
				if (Build.VERSION.SDK_INT >= MIN_API_LEVEL) {
					frontShadow.setBounds(0, 0, (int) scrollX, getHeight());
					// The front shadow fades as the slide grows; with scrollX 540 and viewWidth
					// 1080, alpha is (0.4 - 0.5 * 0.4) * 255 = 51.
					float alpha = scrollX / viewWidth;
					frontShadow.setAlpha((int) ((shadowAlpha - alpha * shadowAlpha) * 0xFF));
					frontShadow.draw(canvas);
				}
			}
			canvas.restore();
		}
		// The Scroller is stepped from draw; each frame scrolls the top child and posts the next
		// frame until the animation ends.
		if (scroller.computeScrollOffset()) {
			int newX = scroller.getCurrX();
			int newY = scroller.getCurrY();
			topCoverView.scrollTo(newX, newY);
			if (scroller.isFinished()) {
				// Ends strictly inside ±pageWidth keep the page and restore touch and shadows;
				// ends at a full width remove it through the overridden removeView.
				if (newX > -pageWidth && newX < pageWidth) {
					touchEnabled = true;
					shadowVisible = true;
				} else {
					removeView(topCoverView);
				}
			}
			ViewCompat.postInvalidateOnAnimation(this);
		}

	}

	/**
	 * The tracker is recycled and nulled so the next gesture obtains a fresh one.
	 */
	public void resetTouch() {
		dragState = STATE_IDLE;
		if (velocityTracker != null) {
			velocityTracker.recycle();
		}
		velocityTracker = null;
	}

	public void clearCachedViews() {
		if(cachedViews != null){
			cachedViews.clear();
		}
	}

	/** 获取缓存中最底层的view */
	public OnlineCoverView getBottomOnlineCoverView() {
		// Returns the most recently cached page, or the bottom attached child when nothing is
		// cached.
		if (cachedViews.size() > 0) {
			return (OnlineCoverView) cachedViews.get(cachedViews.size() - 1);
		} else {
			return (OnlineCoverView) getChildAt(0);
		}
	}

	/** 获取UI中最顶层的view */
	public OnlineCoverView getTopOnlineCoverView() {
		if (getChildCount() > 0) {
			return (OnlineCoverView) getChildAt(getChildCount() - 1);
		} else {
			return null;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public BitmapDrawable captureViewAsDrawable(View view) {
		// The snapshot takes the view's current size; a zero width or height makes createBitmap
		// throw, which each caller here catches and logs.
		final Bitmap snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
				Bitmap.Config.ARGB_8888);
		snapshot.setHasAlpha(false);
		final Canvas bitmapCanvas = new Canvas(snapshot);
		view.draw(bitmapCanvas);
		return new BitmapDrawable(snapshot);
	}

	/**
	 * A page slid left finishes its slide to +pageWidth, and anything else returns to 0; unlike
	 * settleLeft, this replaces a running animation.
	 */
	public void settleRight() {
		if (getChildCount() <= 0) {
			return;
		}
		View lastView = getChildAt(getChildCount() - 1);
		int x = lastView.getScrollX();
		if (x > 0) {
			startScrollAnimation(x, pageWidth - x, 0, 0);
		} else {
			startScrollAnimation(x, -x, 0, 0);
		}
	}

	/**
	 * Runs only while idle. From rest or a rightward slide, the page goes on to -pageWidth and is
	 * removed when it ends there; a page slid left returns to 0.
	 */
	public void settleLeft() {
		if (!isScrollFinished()) {
			return;
		}
		if (getChildCount() <= 0) {
			return;
		}
		View lastView = getChildAt(getChildCount() - 1);
		int x = lastView.getScrollX();
		if (x <= 0) {

			startScrollAnimation(x, -(pageWidth + x), 0, 0);
		} else {
			startScrollAnimation(x, -x, 0, 0);
		}
		shadowVisible = false;
	}

	/**
	 * Also true once the current position equals the final one, before the Scroller marks itself
	 * finished.
	 */
	public boolean isScrollFinished() {
		return scroller.isFinished() || scroller.getFinalX() == scroller.getCurrX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Each DOWN clears the vertical and forwarding flags for the new gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			verticalScroll = false;
			childDispatched = false;
		}
		if (!touchEnabled) {
			return super.onInterceptTouchEvent(event);
		}
		if (!isEnable) {
			if (event.getAction() == MotionEvent.ACTION_DOWN
					|| event.getAction() == MotionEvent.ACTION_UP) {
				isEnable = true;
			}
			return super.onInterceptTouchEvent(event);
		}
		final int action = event.getAction();
		boolean result = false;
		if (action == MotionEvent.ACTION_MOVE && dragState != STATE_IDLE) {
			return true;
		}
		final float x = event.getX();
		final float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastX = x;
			downPoint.x = (int) x;
			downPoint.y = (int) y;
			// A DOWN during an animation claims the gesture at once so the moving page can be
			// caught.
			if (scroller.isFinished()) {
				dragState = STATE_IDLE;
			} else {
				View coverView = getChildAt(getChildCount() - 1);
				targetHash = coverView.hashCode();
				needsDownDispatch = true;
				dragState = STATE_DRAGGING;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dragState = STATE_IDLE;
			break;
		case MotionEvent.ACTION_MOVE:
			movePoint.x = (int) x;
			movePoint.y = (int) event.getY();
			int distance = Util.calculateA2B(downPoint, movePoint);
			float gradient = Util.calculateGradient(downPoint, movePoint);
			// Classifies only after the finger moves touchSlop from the DOWN point. A gradient
			// magnitude above 4 claims a drag, below 2 marks the gesture vertical, and values in
			// between leave it undecided.
			if (!verticalScroll && distance >= touchSlop) {
				if (Math.abs(gradient) > 4) {
					lastX = x;
					final View coverView = getChildAt(getChildCount() - 1);
					targetHash = coverView.hashCode();
					needsDownDispatch = true;
					dragState = STATE_DRAGGING;
				} else if (dragState != STATE_DRAGGING && Math.abs(gradient) < 2) {
					verticalScroll = true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			dragState = STATE_IDLE;
			break;
		}
		if (dragState != STATE_IDLE && !verticalScroll) {
			result = true;
		}
		return result;
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// viewWidth and fullWidth copy the page width on every measure.
		pageWidth = getMeasuredWidth();
		viewWidth = pageWidth;
		fullWidth = pageWidth;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchEnabled) {
			return super.onTouchEvent(event);
		}
		// With no cached page and no second web page there is nothing to reveal, so no drag
		// starts.
		if ((cachedViews == null || cachedViews.size() == 0)
				&& (!APP.is2Web || getChildCount() <= 1)) {
			return super.onTouchEvent(event);
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			verticalScroll = false;
			childDispatched = false;
		}
		if (!isEnable) {
			if (event.getAction() == MotionEvent.ACTION_CANCEL
					|| event.getAction() == MotionEvent.ACTION_UP) {
				isEnable = true;
			}
			return super.onTouchEvent(event);
		}
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A DOWN on the moving page ends the Scroller, so dispatchDraw stops moving the page
			// where it is; a DOWN in the uncovered gap lets the animation run.
			if (!scroller.isFinished() && isPastScrollEdge(x, y)) {
				abortScroll();
			}
			lastX = x;
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			movePoint.x = (int) event.getX();
			movePoint.y = (int) event.getY();
			View coverView = getChildAt(getChildCount() - 1);
			// While an animation runs, moves inside the uncovered gap are swallowed.
			if (!scroller.isFinished() && !isPastScrollEdge(x, y)) {
				return true;
			}
			if (dragState != STATE_IDLE) {
				// If the top page changed since the drag was claimed and rests at 0, a move past
				// touchSlop with gradient under 2, or any move once forwarding began, goes to that
				// page. It first gets a synthetic DOWN shifted right by touchSlop, since it never
				// saw the real one.
				if (coverView.hashCode() != targetHash) {
					int distance = Util.calculateA2B(downPoint, movePoint);
					float gradient = Util.calculateGradient(downPoint, movePoint);
					if (distance < touchSlop) {
						return true;
					}
					if ((childDispatched || Math.abs(gradient) < 2) && coverView.getScrollX() == 0) {
						childDispatched = true;
						lastX = x;
						if (needsDownDispatch) {
							needsDownDispatch = false;
							MotionEvent cancel = MotionEvent.obtain(event);
							cancel.setLocation(cancel.getX() + touchSlop, cancel.getY());
							cancel.setAction(MotionEvent.ACTION_DOWN);
							coverView.dispatchTouchEvent(cancel);
							cancel.recycle();
						}
						return coverView.dispatchTouchEvent(event);
					}
				} else {
					needsDownDispatch = false;
				}
			}
			// A finger moving right gives a negative delta, lowering scrollX and sliding the page
			// right.
			final float deltaX = lastX - x;
			lastX = x;
			if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(event);
			float scrollX = coverView.getScrollX();
			float toX = scrollX + deltaX;
			// 左右边界判定
			if (!canScrollLeft && toX > 0 || toX < 0 && !canScrollRight) {
				return false;
			}
			// Scrolls only while the target stays within one page on the current side; with
			// pageWidth 1080, scrollX -1000 and delta -100, toX is -1100 and the move is dropped.
			if (scrollX >= 0 && toX <= pageWidth || scrollX <= 0 && toX >= -pageWidth) {
				coverView.scrollBy((int) deltaX, 0);
				ViewCompat.postInvalidateOnAnimation(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE:
			coverView = getChildAt(getChildCount() - 1);
			int velocityX = 0;
			int velcoityY = 0;
			if (velocityTracker != null) {
				velocityTracker.addMovement(event);
				// Velocities are in pixels per second and are read before settleScroll recycles
				// the tracker.
				velocityTracker.computeCurrentVelocity(1000);
				velocityX = (int) velocityTracker.getXVelocity();
				velcoityY = (int) velocityTracker.getYVelocity();
			}
			settleScroll(velocityX, velcoityY);
			dragState = STATE_IDLE;
			break;
		}
		return true;
	}

	/**
	 * The same slide-in as addPage, for a page that is already attached.
	 */
	public void slideInPage(View view) {
		view.scrollTo( -pageWidth + 1, 0);
		startScrollAnimation( -pageWidth + 1, pageWidth - 1, 0, 0);
		touchEnabled = false;
		shadowVisible = false;
	}

	/**
	 * abortAnimation marks the Scroller finished, so dispatchDraw stops moving the top child at
	 * its last drawn position.
	 */
	public void abortScroll() {
		if (scroller != null && !scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}

	@Override
	public void removeView(final View view) {
		// With two web pages, the view leaves at once and the newest cached page returns at index
		// 0, made visible in case it was hidden.
		if (APP.is2Web) {
			super.removeView(view);
			view.setTag(VIEW_TAG_KEY, null);
			view.scrollTo(0, 0);
			if (listener != null) {
				listener.onViewRemoved(view);
			}
			touchEnabled = true;
			shadowVisible = true;
			if (cachedViews != null && cachedViews.size() > 0) {
				View cacheView = cachedViews.get(cachedViews.size() - 1);
				cacheView.setVisibility(View.VISIBLE);
				addViewInLayout(cacheView, 0, cacheView.getLayoutParams());
				cachedViews.remove(cacheView);
			}
		} else {
			// Otherwise removal happens only with one child attached and a page cached. That page
			// returns beneath with a snapshot of the page cached before it, and the old page is
			// detached 200 ms later, with touch off until then.
			if (getChildCount() < 2) {
				final int size = cachedViews != null ? cachedViews.size() : 0;
				if (size > 0) {
					final View cacheView = cachedViews.get(cachedViews.size() - 1);
					try {
						if (cachedViews.size() >= 2) {
							cacheView.setBackgroundDrawable(captureViewAsDrawable(cachedViews
									.get(cachedViews.size() - 2)));
						}
					} catch (Throwable e) {
						LOG.e(e);
					}
					addViewInLayout(cacheView, 0, cacheView.getLayoutParams());
					cachedViews.remove(cacheView);
					touchEnabled = false;
					shadowVisible = false;
					this.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								if (view.getBackground() != null) {
									((BitmapDrawable) view.getBackground()).getBitmap().recycle();;
								}
							} catch (Throwable e) {
								LOG.e(e);
							}
							view.setBackgroundDrawable(null);
							OnlineCoverViewContainer.super.removeView(view);
							view.setTag(VIEW_TAG_KEY, null);
							view.scrollTo(0, 0);
							if (listener != null) {
								listener.onViewRemoved(view);
							}
							touchEnabled = true;
							shadowVisible = true;
						}
					}, 200);
				}
			}
		}
	}

	public void setCanScrollLeft(boolean canScrollLeft) {
		this.canScrollLeft = canScrollLeft;
	}

	public void setCanScrollRight(boolean canScrollRight) {
		this.canScrollRight = canScrollRight;
	}

	public void setClipRet(int left) {
		this.clipLeft = left;
	}

	public void setOnViewStateChangeListener(OnViewStateListener listener) {
		this.listener = listener;
	}

	/**
	 * onViewRemoved runs after a page is detached and scrolled back to 0.
	 */
	public interface OnViewStateListener {
		void onViewRemoved(View view);

		void setActivityGestureEnable(boolean enable);
	}
}
