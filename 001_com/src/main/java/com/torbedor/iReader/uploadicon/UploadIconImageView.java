/*
 * Shows one bitmap with its own translation, rotation and scale over a black backdrop whose alpha
 * follows the zoom, and lets the user drag, pinch-zoom, rotate, tap or dismiss it. During layout,
 * updateImageLayout fits the image to the border rectangle (minScale), centres it on that
 * rectangle, and places it at the start centre. When the show animation is requested, onLayout
 * grows the image from the start centre and initScale to the border centre and minScale. On each
 * touch release, ImageAnimation interpolates the anim* fields toward a refit or dismiss target and
 * reports the result through StateChangeListener. setBorderRect must be called before the first
 * layout, because the layout code reads the border rectangle.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.torbedor.iReader.tools.LOG;

@SuppressLint("NewApi")
public class UploadIconImageView extends ImageView {
	/**
	 * Rectangle the image is fitted to and snapped back inside; getCenterLoc and
	 * computeBorderScale read it during layout, so it must be set before then.
	 */
	private Rect borderRect;

	/**
	 * The only drawable this view draws; getImageWidth and getImageHeight report 0 while it is
	 * null.
	 */
	private BitmapDrawable bitmap;
	/**
	 * Starts at -1, which no Configuration orientation value uses, so the first layout records the
	 * real orientation; any later change clears boundsSet and forces the fit to be recomputed.
	 */
	private int orientation = -1;
	private Rect viewRect;
	private Rect imageRect;
	private NinePatch ninePatch;
	private Paint paint;

	/**
	 * Alpha applied to the drawable itself, separate from the backdrop alpha capped by maxAlpha.
	 */
	private int alpha = 255;
	private int maxAlpha = 255;
	private ColorFilter colorFilter;
	private StateChangeListener stateListener;

	/**
	 * Upper bound on scale / minScale after a pinch; with minScale 0.75 the scale settles at 3.0
	 * at most.
	 */
	public float maxZoom = 4;

	private boolean needAnimationOnShow = false;

	private boolean boundsSet;

	/**
	 * Holds one of the MODE_* constants: DRAG from ACTION_DOWN, ZOOM from a wide enough second
	 * pointer, back to IDLE after a release.
	 */
	private int touchMode = 0;
	public ImageAnimation animation = new ImageAnimation();

	/**
	 * Half the intrinsic image size; the drawable bounds are centred on the origin, so translating
	 * the canvas by transX/transY puts the image centre there.
	 */
	private int halfHeight, halfWidth;
	private int fixedWidth = 0;
	private int fixedHeight = 0;
	private int viewHeight, viewWidth;
	private float centerX, centerY;
	private boolean centerApplied = false;
	/**
	 * Point where the show animation starts and where dismissal returns the image.
	 */
	private Float startCenterX = 0.0f;
	private Float startCenterY = 0.0f;
	/**
	 * minScale stays -1 until the first layout computes it; initScale is the scale at the start
	 * centre.
	 */
	private float minScale = -1, initScale = 1;
	private static final int MODE_IDLE = 0, MODE_DRAG = 1, MODE_SCROLL = 2, MODE_ZOOM = 3;
	private float animFromX = 0f, animToX = 0f, animFromY = 0f, animToY = 0f, animFromScale = 0f, animToScale = 0f;
	private float transX, transY, rotation, scale = 1;
	/**
	 * Copies of the border rectangle edges, filled by getCenterLoc and used when snapping a drag
	 * back.
	 */
	private float borderTop, borderLeft, borderRight, borderBottom;
	/**
	 * Factor applied to drag movement while the image is pulled off its top or bottom edge.
	 */
	private float edgeDamping = 0.5f;
	private PointF lastTouch = new PointF();
	private PointF firstPointer = new PointF();
	private PointF secondPointer = new PointF();
	/**
	 * Spacing of the two pointers when the second one went down; the current spacing divided by
	 * this gives the zoom factor.
	 */
	private float pinchDistance;
	/**
	 * Event-time limit for the vertical scroll gesture; it is pushed 300 ms past the event
	 * whenever a move arrives after it.
	 */
	private long touchDeadline;
	private boolean showAnimating = false;
	private boolean recalcInitialScale = false;
	private boolean isFirstFix = true;
	private PaintFlagsDrawFilter setfil;
	private int[] location = new int[2];
	private boolean moved = false;
	private static final int EDGE_LEFT = 1;
	private static final int EDGE_RIGHT = 2;
	private static final int EDGE_TOP = 8;
	private static final int EDGE_BOTTOM = 16;
	/**
	 * Scale at the moment the pinch began, so the zoom factor multiplies a fixed base rather than
	 * compounding on every move.
	 */
	private float baseScale = 1;

	public UploadIconImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Writes the midpoint of the first two pointers into out; the event must carry at least two
	 * pointers.
	 */
	private void midPoint(PointF out, MotionEvent e) {
		float x = e.getX(0) + e.getX(1);
		float y = e.getY(0) + e.getY(1);
		out.set(x / 2, y / 2);
	}

	private float distance(PointF x, PointF y) {
		float a = x.x - y.x;
		float b = x.y - y.y;
		return (float) Math.sqrt(a * a + b * b);
	}

	/**
	 * Straight-line distance between pointer 0 and pointer 1 of the event.
	 */
	private float getPointerSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * This and the static accessors below each set or read one field of the given view and return
	 * the value; ImageAnimation reaches the view state through them.
	 */
	public static float setDrawableRotation(UploadIconImageView view, float r) {
		view.rotation = r;
		return view.rotation;
	}

	public static float getAnimFromX(UploadIconImageView view) {
		return view.animFromX;
	}

	public static float getAnimToX(UploadIconImageView view) {
		return view.animToX;
	}

	public static float setTransX(UploadIconImageView view, float mFromX) {
		view.transX = mFromX;
		return view.transX;
	}

	public static float setTransY(UploadIconImageView view, float mFromY) {
		view.transY = mFromY;
		return view.transY;
	}

	public static float getAnimFromY(UploadIconImageView view) {
		return view.animFromY;
	}

	public static float getAnimToY(UploadIconImageView view) {
		return view.animToY;
	}

	public static float getAnimFromScale(UploadIconImageView view) {
		return view.animFromScale;
	}

	/**
	 * @return bit flags (EDGE_*) of the border sides the image has moved away from
	 */
	private int getBoundAround() {
		int boundMode = 0;
		float w = scale * getImageWidth();
		float h = scale * getImageHeight();
		getLocationInWindow(location);

		// Vertical tests compare against borderTop/borderBottom as given, while horizontal tests
		// add the view's window x position from location[0].
		if (transY - h / 2 > getPaddingTop() + borderTop) {
			boundMode |= EDGE_TOP;
		}

		if (transY + h / 2 < borderBottom - getPaddingBottom()) {
			boundMode |= EDGE_BOTTOM;
		}

		if (transX - w / 2 > location[0] + getPaddingLeft() + borderLeft) {
			boundMode |= EDGE_LEFT;
		}

		// The right-hand bound simplifies to location[0] + borderRight - paddingRight.
		if (transX + w / 2 < location[0] + viewWidth - getPaddingRight() - (viewWidth - borderRight)) {
			boundMode |= EDGE_RIGHT;
		}

		return boundMode;
	}

	/**
	 * Copies the border edges into fields and makes the border rectangle's exact centre the
	 * resting centre of the image.
	 */
	private void getCenterLoc() {
		borderTop = borderRect.top;
		borderLeft = borderRect.left;
		borderRight = borderRect.right;
		borderBottom = borderRect.bottom;
		float w = borderRect.exactCenterX();
		float h = borderRect.exactCenterY();
		centerX = w;
		centerY = h;
	}

	/**
	 * onShareShow and onShareHide fire on every draw, depending on whether the scale equals
	 * minScale; the other two fire when a show, first refit or dismiss animation ends.
	 */
	public interface StateChangeListener {
		public void onImageViewDismiss();

		public void onImageViewShow();

		public void onShareShow();

		public void onShareHide();
	}

	public static float getAnimToScale(UploadIconImageView view) {
		return view.animToScale;
	}

	public static StateChangeListener getStateListener(UploadIconImageView view) {
		return view.stateListener;
	}

	public static boolean setNeedRecalcInitScale(UploadIconImageView view, boolean value) {
		view.recalcInitialScale = value;
		return view.recalcInitialScale;
	}

	public static float getRotationOf(UploadIconImageView view) {
		return view.rotation;
	}

	public static boolean isFirstFix(UploadIconImageView view) {
		return view.isFirstFix;
	}

	public static boolean setSizeFixed(UploadIconImageView view, boolean value) {
		view.sizeFixed = value;
		return value;
	}

	public static int setFixedWidth(UploadIconImageView view, int width) {
		view.fixedWidth = width;
		return width;
	}

	public static float getCurrentScale(UploadIconImageView view) {
		return view.scale;
	}

	public static float setCurrentScale(UploadIconImageView view, float value) {
		view.scale = value;
		return value;
	}

	public static int setFixedHeight(UploadIconImageView view, int height) {
		view.fixedHeight = height;
		return height;
	}

	public static boolean setTapPending(UploadIconImageView view, boolean value) {
		view.tapPending = value;
		return value;
	}

	/**
	 * Single animation object reused for every transition; the caller fills the view's anim*
	 * fields and the type before startAnimation.
	 */
	public class ImageAnimation extends Animation {
		public static final int TYPE_SHOW = 1;
		public static final long DURATION_SHOW = 300;
		public static final int TYPE_REFIT = 2;
		public static final long DURATION_REFIT = 300;
		public static final int TYPE_DISMISS = 3;
		public static final long DURATION_DISMISS = 300;

		private int animationType = TYPE_SHOW;
		private float startRotation = 0f;
		private float endRotation = 0f;

		public static int getAnimationType(ImageAnimation anima) {
			return anima.animationType;
		}

		@Override
		public void applyTransformation(float interpolatedTime, Transformation transformation) {
			// Position and scale move linearly from the anim*From fields to the anim*To fields as
			// interpolatedTime goes from 0 to 1.
			UploadIconImageView.setTransX(UploadIconImageView.this,
					getAnimFromX(UploadIconImageView.this) + (getAnimToX(UploadIconImageView.this) - getAnimFromX(UploadIconImageView.this)) * interpolatedTime);
			UploadIconImageView.setTransY(UploadIconImageView.this,
					getAnimFromY(UploadIconImageView.this) + (getAnimToY(UploadIconImageView.this) - getAnimFromY(UploadIconImageView.this)) * interpolatedTime);
			UploadIconImageView.setCurrentScale(UploadIconImageView.this,
					getAnimFromScale(UploadIconImageView.this) + (getAnimToScale(UploadIconImageView.this) - getAnimFromScale(UploadIconImageView.this)) * interpolatedTime);
			// At time 0 this yields startRotation and at time 1 endRotation; after init()
			// endRotation is 0, so refit and dismiss straighten the image unless setEndRotation
			// keeps the angle.
			UploadIconImageView.setDrawableRotation(UploadIconImageView.this, endRotation + (startRotation - endRotation) * (1 - interpolatedTime));
			refresh();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			setInterpolator(new LinearInterpolator());
			// Records the rotation at the moment the animation initializes, so the turn starts
			// from the current angle.
			startRotation = UploadIconImageView.getRotationOf(UploadIconImageView.this);
			setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {

					// Detaches the animation from the view before notifying, so a listener may
					// start a new one.
					clearAnimation();
					if (getAnimationType(ImageAnimation.this) == TYPE_DISMISS) {
						if (getStateListener(UploadIconImageView.this) != null) {
							getStateListener(UploadIconImageView.this).onImageViewDismiss();
						}
					} else if (getAnimationType(ImageAnimation.this) == TYPE_SHOW) {
						if (getStateListener(UploadIconImageView.this) != null) {
							// Makes the next updateImageLayout recompute initScale from imageRect;
							// this happens only when a listener is set.
							UploadIconImageView.setNeedRecalcInitScale(UploadIconImageView.this, true);
							getStateListener(UploadIconImageView.this).onImageViewShow();
						}
					} else if (getAnimationType(ImageAnimation.this) == TYPE_REFIT) {
						// Only the first refit that finishes records a fixed size: for a 400x200
						// image at scale 0.75, fixedWidth becomes 300 and fixedHeight 150, and
						// computeFixedScale later turns these back into 0.75.
						if (isFirstFix(UploadIconImageView.this)) {
							UploadIconImageView.setSizeFixed(UploadIconImageView.this, true);
							int width = UploadIconImageView.this.getImageWidth();
							int height = UploadIconImageView.this.getImageHeight();
							UploadIconImageView.setFixedWidth(UploadIconImageView.this, (int) (width * getCurrentScale(UploadIconImageView.this)));
							UploadIconImageView.setFixedHeight(UploadIconImageView.this, (int) (height * getCurrentScale(UploadIconImageView.this)));
							UploadIconImageView.this.setIsFirstFix(false);
							if (getStateListener(UploadIconImageView.this) != null) {
								UploadIconImageView.setNeedRecalcInitScale(UploadIconImageView.this, true);
								getStateListener(UploadIconImageView.this).onImageViewShow();
							}
						}
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
		}

		public void setStartRotation(float rotation) {
			this.startRotation = rotation;
		}

		public void setEndRotation(float rotation) {
			this.endRotation = rotation;
		}

		public void setAnimationType(int flag) {

			this.animationType = flag;
			// every animation type runs for the same duration
			setDuration(DURATION_SHOW);
		}

		/**
		 * Resets the rotation endpoints and type before each reuse, so values from a previous run
		 * cannot leak into the next one.
		 */
		public void init() {
			startRotation = 0f;
			endRotation = 0f;
			animationType = TYPE_SHOW;
		}
	}

	/**
	 * True once the first refit has stored a fixed size; layout then uses fixedScale instead of
	 * minScale or initScale, and onLayout clears it again.
	 */
	private boolean sizeFixed = false;
	private float fixedScale = 1;
	/**
	 * True from ACTION_DOWN until 500 ms pass, the finger moves more than 10 dp, or a
	 * non-down/up/move action arrives; an ACTION_UP while it is set counts as a tap.
	 */
	private boolean tapPending = false;
	private PointF downPoint = new PointF();

	public UploadIconImageView(Context context) {
		super(context);
		init();
	}

	/**
	 * @return bit flags (EDGE_*) of the view sides the image has left while moving towards them
	 */
	private int getMoveEdges(MotionEvent e) {
		int boundMode = 0;
		float w = scale * getImageWidth();
		float h = scale * getImageHeight();
		getLocationInWindow(location);

		// An edge is flagged only when the image has left that side of the view and the finger is
		// still moving away from it, for example EDGE_TOP when the top is below the view top and
		// the finger moves down.
		if (transY - h / 2 > location[1] + getPaddingTop() && e.getY() - lastTouch.y > 0) {
			boundMode |= EDGE_TOP;
		}

		if (transY + h / 2 < location[1] + viewHeight - getPaddingBottom() && e.getY() - lastTouch.y < 0) {
			boundMode |= EDGE_BOTTOM;
		}

		if (transX - w / 2 > location[0] + getPaddingLeft() && e.getX() - lastTouch.x > 0) {
			boundMode |= EDGE_LEFT;
		}

		if ((transX + w / 2 < location[0] + viewWidth - getPaddingRight()) && e.getX() - lastTouch.x < 0) {
			boundMode |= EDGE_RIGHT;
		}
		return boundMode;
	}

	private void init() {

		paint = new Paint();
		paint.setColor(Color.BLACK);
		// Turns on anti-aliasing and bitmap filtering for the canvas while the image is drawn.
		setfil = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		applyDrawableStyle();
	}

	/**
	 * Adds 1 before the int cast truncates: 10 dp at density 2.625 gives 26.25 + 1, which becomes
	 * 27.
	 */
	public static final int dp2px(Context context, int dpValue) {
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics()) + 1);
	}

	/**
	 * Reports false when there is no drawable or it holds no bitmap.
	 */
	public boolean isBitmapRecycled() {
		if (bitmap != null && bitmap instanceof BitmapDrawable) {
			Bitmap source = bitmap.getBitmap();
			if (source != null) {
				return source.isRecycled();
			}
		}
		return false;
	}

	public void translateBy(float dX, float dY) {
		transX += dX;
		transY += dY;
	}

	/**
	 * Sets the canvas's center
	 */
	public void setTranslation(float x, float y) {
		this.transX = x;
		this.transY = y;
	}

	/**
	 * Refreshes contents of drawable
	 */
	public void refresh() {
		postInvalidate();
	}

	/**
	 * Reset drawable state to center
	 */
	public void resetToCenter() {
		this.transX = centerX;
		this.transY = centerY;
		scale = minScale;
		maxAlpha = 255;
		refresh();
	}

	public void addRotation(float delta) {
		rotation += delta;
	}

	public void setStartCenter(float transX, float transY) {
		this.startCenterX = transX;
		this.startCenterY = transY;
	}

	/**
	 * Does work only when a bitmap is present and bounds are not yet set; an orientation change, a
	 * new bitmap or detaching clears boundsSet.
	 */
	public void updateImageLayout(int w, int h, int orientation) {
		if (this.orientation != orientation) {
			boundsSet = false;
			this.orientation = orientation;
		}
		if (bitmap != null && !boundsSet) {
			int imageWidth = getImageWidth();
			int imageHeight = getImageHeight();
			halfWidth = Math.round(imageWidth / (float) 2);
			halfHeight = Math.round(imageHeight / (float) 2);
			int viewWidth = w - (getPaddingLeft() + getPaddingRight());
			int viewHeight = h - (getPaddingTop() + getPaddingBottom());
			// minScale ends up as the value computeBorderScale assigns, because computeMinScale
			// calls it after computing the view fit.
			updateMinScale(imageWidth, imageHeight, viewWidth, viewHeight);

			if (minScale <= 0) {
				computeMinScale(imageWidth, imageHeight, viewWidth, viewHeight);
			}

			// Without a show animation the image sits at the fitted scale immediately; with one,
			// onLayout animates toward minScale instead.
			if (!needAnimationOnShow && !sizeFixed)
				scale = minScale;
			if (recalcInitialScale) {
				if (!sizeFixed)
					scale = minScale;
				// Initial scale is the image rectangle width over the image width: an imageRect
				// 200 px wide and an 800 px image give 0.25.
				initScale = (float) imageRect.width() / (float) imageWidth;
				recalcInitialScale = false;
			}
			if (sizeFixed) {
				computeFixedScale(imageWidth, imageHeight, fixedWidth, fixedHeight);
			}
			getCenterLoc();
			transX = centerX;
			// The start centre replaces the border centre only on the first layout; centerApplied
			// is set in the Y branch and covers both axes afterwards.
			if (startCenterX != null && !centerApplied) {
				transX = startCenterX;
			}
			transY = centerY;
			if (startCenterY != null && !centerApplied) {
				transY = startCenterY;
				centerApplied = true;
			}

			bitmap.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);

			boundsSet = true;
		}
	}

	public boolean isMoved() {
		return moved;
	}

	public float getCenterX() {
		return centerX;
	}

	public float getCenterY() {
		return centerY;
	}

	@Override
	public Drawable getDrawable() {
		return bitmap;
	}

	public float getDrawableRotation() {
		return rotation;
	}

	public int getImageHeight() {
		if (bitmap != null)
			return bitmap.getIntrinsicHeight();
		else
			return 0;
	}

	public int getImageWidth() {
		if (bitmap != null)
			return bitmap.getIntrinsicWidth();
		else
			return 0;
	}

	/**
	 * @return Scale the image starts its show animation from and returns to when dismissed
	 */
	public float getInitalScale() {
		return initScale;
	}

	/**
	 * @return Drawable's current scale
	 */
	public float getScale() {
		return scale;
	}

	public Bitmap getVisibleRectangleBitmap() {
		if (bitmap == null) {
			return null;
		}
		// Returns the cache of the whole view, backdrop included, not only the image.
		setDrawingCacheEnabled(true);
		return getDrawingCache();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		// Forces the next layout to recompute scales and bounds after the view is reattached.
		boundsSet = false;
		super.onDetachedFromWindow();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (bitmap == null || isBitmapRecycled())
			return;
		// Compares the two scales rounded to four decimals, so tiny float drift from animations
		// still counts as the fitted scale.
		if (Math.round(minScale * 10000) / (float) 10000 == Math.round(scale * 10000) / (float) 10000) {
			if (stateListener != null)
				stateListener.onShareShow();
		} else {
			if (stateListener != null)
				stateListener.onShareHide();
		}
		if (Build.VERSION.SDK_INT >= 14) {
			int alpha = 0;
			// The backdrop is fully opaque (up to maxAlpha) at or above minScale, transparent at
			// or below initScale, and linear in between.
			if (scale >= minScale) {
				alpha = maxAlpha;
			} else {
				if (scale <= initScale) {
					alpha = 0;
				} else {
					// With initScale 0.25, minScale 0.75 and scale 0.5, the alpha is 0.25 / 0.5 *
					// 255 = 127.
					alpha = (int) (Math.abs((scale - initScale) / (minScale - initScale)) * maxAlpha);
				}
			}
			if (alpha > maxAlpha) {
				alpha = maxAlpha;
			}
			paint.setAlpha(alpha);
		}
		// The nine-patch frame is drawn into imageRect first, then the backdrop rectangle over it.
		if (ninePatch != null)
			ninePatch.draw(canvas, imageRect);
		canvas.drawRect(viewRect, paint);

		canvas.save();
		canvas.setDrawFilter(setfil);
		// Translating, then rotating, then scaling makes the rotation and the scale pivot on the
		// image centre, since the drawable is centred on the origin.
		canvas.translate(transX, transY);
		canvas.rotate(rotation);
		if (scale != 1) {
			canvas.scale(scale, scale);
		}

		// Any failure while drawing the bitmap is logged and swallowed, so canvas.restore below
		// still runs.
		try {
			bitmap.draw(canvas);
		} catch (Throwable e) {
			LOG.e(e);
		}
		canvas.restore();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Uses the size stored by onMeasure, not the layout edges.
		if (changed || !boundsSet) {
			updateImageLayout(viewWidth, viewHeight, getResources().getConfiguration().orientation);
		}
		maxAlpha = 255;
		if (needAnimationOnShow) {
			// showAnimating stops repeated layouts from restarting the show animation.
			if (showAnimating)
				return;
			showAnimating = true;
			animation.init();
			animFromX = startCenterX;
			animToX = centerX;
			animFromY = startCenterY;
			animToY = centerY;
			animFromScale = initScale;
			animToScale = minScale;
			animation.setAnimationType(ImageAnimation.TYPE_SHOW);
			startAnimation(animation);
		} else {
			// Without a show animation every layout puts the image back at the start centre and
			// initScale, or at fixedScale after a first refit, and clears rotation.
			if (!sizeFixed) {
				transX = startCenterX;
				transY = startCenterY;
				baseScale = scale = initScale;
			} else {
				baseScale = scale = fixedScale;
			}
			sizeFixed = false;
			rotation = 0;
			showAnimating = false;
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);

		// A wrap_content height follows the image aspect ratio: a 400x200 image in a 1080 px width
		// gives a height of 540.
		if (bitmap != null && (this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)) {
			this.viewHeight = Math.round((getImageHeight() / (float) getImageWidth()) * viewWidth);
		}
		this.setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Backdrop rectangle covering the whole measured view; onDraw needs it, so a size change
		// must happen before the first draw.
		viewRect = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		final int action = e.getAction();
		final int actionCode = action & MotionEvent.ACTION_MASK;
		int pointerCount = e.getPointerCount();

		// This first block only tracks whether the gesture is still a tap; the switch below
		// handles the movement itself.
		if (actionCode == MotionEvent.ACTION_DOWN) {
			tapPending = true;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					setTapPending(UploadIconImageView.this, false);
				}
			}, 500);
		} else if (actionCode == MotionEvent.ACTION_UP) {
			if (tapPending) {
				tapPending = false;
				// A tap on a zoomed-in image animates it back to the centre at minScale and
				// returns early, skipping the release handling below.
				if (scale > minScale) {
					animation.init();
					animation.setAnimationType(ImageAnimation.TYPE_REFIT);
					animFromX = transX;
					animToX = centerX;
					animFromY = transY;
					animToY = centerY;
					animFromScale = scale;
					animToScale = minScale;
					startAnimation(animation);
					return true;
				}
			}
		} else if (actionCode == MotionEvent.ACTION_MOVE) {
			// downPoint is still the ACTION_DOWN position here, so the 10 dp limit is measured
			// from where the finger first touched.
			if (distance(downPoint, new PointF(e.getX(), e.getY())) > dp2px(getContext(), 10)) {
				tapPending = false;
			}
		} else {
			tapPending = false;
		}
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downPoint.set(e.getX(), e.getY());
			lastTouch.set(e.getX(), e.getY());
			moved = false;
			touchMode = MODE_DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A pinch starts only when the pointers are more than 10 px apart; closer pointers
			// leave the mode at DRAG.
			pinchDistance = getPointerSpacing(e);
			firstPointer.set(e.getX(0), e.getY(0));
			secondPointer.set(e.getX(1), e.getY(1));
			baseScale = scale;
			if (pinchDistance > 10.0f) {
				touchMode = MODE_ZOOM;
				refresh();
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == MODE_DRAG) {
				// Dragging is active only at or above the fitted scale; a smaller image ignores
				// single-finger moves.
				if (getScale() >= minScale) {
					moved = true;
					int edges = getMoveEdges(e);
					float damp = 1f;
					// Pulling the image past its top or bottom edge halves movement on both axes
					// while edgeDamping is 0.5.
					if ((edges & EDGE_BOTTOM) == EDGE_BOTTOM || (edges & EDGE_TOP) == EDGE_TOP) {
						damp = edgeDamping;
					}
					if ((edges & EDGE_RIGHT) != EDGE_RIGHT) {
						if ((edges & EDGE_LEFT) != EDGE_LEFT) {
						}
					}
					if (getImageHeight() * scale > viewHeight - getPaddingBottom() - getPaddingTop()) {
						translateBy(damp * (e.getX() - lastTouch.x), damp * (e.getY() - lastTouch.y));
						lastTouch.set(e.getX(), e.getY());
					} else {
						translateBy(damp * (e.getX() - lastTouch.x), damp * (e.getY() - lastTouch.y));
						lastTouch.set(e.getX(), e.getY());
					}

					refresh();
					return true;
				}
			} else if (touchMode == MODE_SCROLL) {
				if (e.getEventTime() < touchDeadline) {
					moved = true;
					translateBy(0, e.getY() - lastTouch.y);
					lastTouch.set(lastTouch.x, e.getY());
					// Backdrop fades with vertical distance from the centre: in a 1200 px view,
					// 200 px away gives 0.5 and maxAlpha 127; a third of the height or more makes
					// it fully transparent.
					float alpha = (Math.abs(transY - centerY) * 3) / (float) viewHeight;
					if (alpha >= 1) {
						setMaxAlpha(0);
					} else {
						setMaxAlpha((int) (255 * (1 - alpha)));
					}
					refresh();
					return true;
				} else {
					touchDeadline = e.getEventTime() + 300;
				}
			} else if (touchMode == MODE_ZOOM || pointerCount == 2) {
				float spacing = getPointerSpacing(e);
				moved = true;
				// With a starting spacing of 200, a current spacing of 300 and baseScale 0.75, the
				// scale becomes 1.125.
				scale = spacing / pinchDistance * baseScale;

				// Both pointer pairs must differ in y, because computeRotationAngle divides by
				// their slopes.
				if (e.getY(0) - e.getY(1) != 0 && firstPointer.y - secondPointer.y != 0) {
					float angle = (float) computeRotationAngle(firstPointer.x, firstPointer.y, secondPointer.x, secondPointer.y, e.getX(0), e.getY(0), e.getX(1), e.getY(1));
					addRotation(angle);
				}

				PointF pointF = new PointF();
				pointF.set((firstPointer.x + secondPointer.x) / 2, (firstPointer.y + secondPointer.y) / 2);

				midPoint(new PointF(), e);
				refresh();

				// Storing the current pointers makes each move add only the rotation since the
				// previous move.
				firstPointer.set(e.getX(0), e.getY(0));
				secondPointer.set(e.getX(1), e.getY(1));
				return true;
			}

			break;
		default:
			// Reached for UP, POINTER_UP, CANCEL and other actions; only a single-pointer UP takes
			// the release branch.
			if (pointerCount == 1 && actionCode == MotionEvent.ACTION_UP) {
				float x;
				float y;

				// a finished drag is moved back inside the border; a tap without movement dismisses the image
				if (touchMode != MODE_SCROLL && (touchMode != MODE_DRAG || moved)) {
					if (touchMode == MODE_DRAG && moved) {
						int edge = getBoundAround();
						float w = scale * getImageWidth();
						float h = scale * getImageHeight();
						getLocationInWindow(location);

						// If the image is shorter than the border, both EDGE_TOP and EDGE_BOTTOM
						// are set, and the top assignment below overrides the bottom one.
						if ((edge & EDGE_BOTTOM) == EDGE_BOTTOM) {
							y = 0 + (borderBottom - getPaddingBottom()) - (transY + h / 2);
						} else {
							y = 0;
						}

						if ((edge & EDGE_TOP) == EDGE_TOP) {
							// With borderTop 100, no padding, transY 500 and h 600, the image top
							// is at 200, so y is -100 and the image slides up to 400.
							y = 0 + (getPaddingTop() + borderTop) - (transY - h / 2);
						}

						if ((edge & EDGE_LEFT) == EDGE_LEFT) {
							x = location[0] + getPaddingLeft() + borderLeft - (transX - w / 2);
						} else {
							x = 0;
						}

						if ((edge & EDGE_RIGHT) == EDGE_RIGHT) {
							x = (location[0] + viewWidth - getPaddingRight()) - (transX + w / 2) - (viewWidth - borderRight);
						}
						// Only a drag that ends outside the border animates; translation changes,
						// while scale and rotation stay as they are.
						if (x != 0 || y != 0) {
							animation.init();
							animation.setAnimationType(ImageAnimation.TYPE_REFIT);
							animation.setStartRotation(rotation);
							animation.setEndRotation(rotation);
							animFromX = transX;
							animToX = transX + x;
							animFromY = transY;
							animToY = transY + y;
							animFromScale = scale;
							animToScale = scale;

							startAnimation(animation);
						}
					}
				} else {
					animation.init();
					animation.setAnimationType(ImageAnimation.TYPE_DISMISS);
					animFromX = transX;
					animToX = startCenterX;
					animFromY = transY;
					animToY = startCenterY;
					animFromScale = scale;
					animToScale = initScale;
					startAnimation(animation);
				}
			}
			// after a pinch: snap back to the fitted scale, dismiss, or clamp to the maximum zoom
			if (touchMode == MODE_ZOOM) {
				// The ratio to the fitted scale picks the outcome: 0.7 to 1 refits, below 0.7
				// dismisses, above 1 recentres. With minScale 0.75, a scale of 0.6 (0.8) refits.
				if (scale / minScale >= 0.7f && scale / minScale <= 1f) {
					animation.init();
					animation.setAnimationType(ImageAnimation.TYPE_REFIT);
					animation.setStartRotation(rotation);
					animFromX = transX;
					animToX = centerX;
					animFromY = transY;
					animToY = centerY;
					animFromScale = scale;
					animToScale = minScale;
					startAnimation(animation);
				} else if (scale / minScale < 0.7) {
					animation.init();
					animation.setAnimationType(ImageAnimation.TYPE_DISMISS);
					animation.setStartRotation(rotation);
					animFromX = transX;
					animToX = startCenterX;
					animFromY = transY;
					animToY = startCenterY;
					animFromScale = scale;
					animToScale = initScale;
					startAnimation(animation);
				} else if (scale / minScale > 1) {
					animation.init();
					animation.setAnimationType(ImageAnimation.TYPE_REFIT);
					animation.setStartRotation(rotation);
					animFromX = transX;
					animToX = centerX;
					animFromY = transY;
					animToY = centerY;
					animFromScale = scale;
					// With minScale 0.75 and scale 3.6 the ratio is 4.8, so the target scale is
					// clamped to 3.0.
					if (scale / minScale > maxZoom) {
						animToScale = minScale * maxZoom;
					} else {
						animToScale = scale;
					}
					startAnimation(animation);

				}
			}
			// Every action other than DOWN, POINTER_DOWN and MOVE ends here with the mode back at
			// IDLE, pointer-up included.
			touchMode = MODE_IDLE;
			if (Math.abs(e.getX() - downPoint.x) > 10 || Math.abs(e.getY() - downPoint.y) > 10) {

			}

			return true;
		}
		return true;
	}

	public void updateMinScale(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
		computeMinScale(imageWidth, imageHeight, viewWidth, viewHeight);
	}

	public void computeFixedScale(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
		// Scale that fits the image in the stored fixed size; it reuses the view-fit formula, with
		// fixedWidth and fixedHeight passed as the view size.
		fixedScale = Math.min((float) viewHeight / imageHeight, (float) viewWidth / imageWidth);
	}

	public void computeMinScale(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
		minScale = Math.min((float) viewHeight / imageHeight, (float) viewWidth / imageWidth);
		computeBorderScale();
	}

	/**
	 * Sets the alpha of the displayed drawable.
	 */
	@Override
	public void setAlpha(int alpha) {
		// Stores the value so applyDrawableStyle can reapply it to a bitmap set later.
		this.alpha = alpha;
		if (bitmap != null) {
			bitmap.setAlpha(alpha);
		}
	}

	public void setBorderRect(Rect thumbnailRect) {
		this.borderRect = thumbnailRect;
	}

	@Override
	public void setImageBitmap(Bitmap handleBitmap) {
		// A null bitmap keeps the previous drawable but still clears boundsSet and requests a new
		// layout.
		if (handleBitmap != null)
			bitmap = new BitmapDrawable(getResources(), handleBitmap);
		this.boundsSet = false;
		applyDrawableStyle();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// Accepts only BitmapDrawable instances because of the cast; unlike setImageBitmap, it
		// neither clears boundsSet nor applies the alpha and filter settings.
		this.bitmap = (BitmapDrawable) drawable;
	}

	@Override
	public void setImageResource(int imageResource) {
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageResource);
		setImageBitmap(bitmap);
	}

	public void setImageViewBgNinePath(Bitmap mNinePathBg) {
		if (mNinePathBg != null)
			this.ninePatch = new NinePatch(mNinePathBg, mNinePathBg.getNinePatchChunk(), null);
	}

	public void setImageViewRect(Rect resultRect) {
		this.imageRect = resultRect;
	}

	public void setInitalScale(float initalScale) {
		// Sets the current scale and the pinch base scale as well, so the image is drawn at once
		// at the new initial scale.
		this.initScale = initalScale;
		scale = initalScale;
		baseScale = initalScale;
	}

	public void setIsFirstFix(boolean value) {
		this.isFirstFix = value;
	}

	public void setMaxAlpha(int maxAlpha) {
		this.maxAlpha = maxAlpha;
	}

	public void setisNeedAnimationOnShow(boolean needAnimationOnShow) {
		this.needAnimationOnShow = needAnimationOnShow;
	}

	public void setonImageViewStateChangeListener(StateChangeListener listener) {
		stateListener = listener;
	}

	/**
	 * Sends the image back to the start centre and initial scale; when it ends, the listener
	 * receives onImageViewDismiss.
	 */
	public void startDismissAnimation() {
		animation.init();
		animation.setAnimationType(ImageAnimation.TYPE_DISMISS);
		animFromX = transX;
		animToX = startCenterX;
		animFromY = transY;
		animToY = startCenterY;
		animFromScale = scale;
		animToScale = initScale;
		startAnimation(animation);
	}

	public double computeRotationAngle(double x1, double y1, double x2, double y2, double xx1, double yy1, double xx2, double yy2) {
		// Angle in degrees between the old pointer vector (x2-x1, y2-y1) and the new one (xx2-xx1,
		// yy2-yy1), from the arccosine of their normalized dot product.
		double delt1 = x2 - x1, delt2 = xx2 - xx1, delt3 = y2 - y1, delt4 = yy2 - yy1, cosAngleUp = delt2 * delt1 + delt4 * delt3, lengthDown = Math.sqrt((delt1 * delt1 + delt3 * delt3)
				* (delt2 * delt2 + delt4 * delt4)), cosAngle = cosAngleUp / lengthDown, angle = Math.toDegrees(Math.acos(cosAngle)), signA = delt4 / delt2, signB = delt3 / delt1;
		// The sign comes from comparing slopes: an old vector (100,100) with slope 1 and a new one
		// (100,110) with slope 1.1 give about +2.7 degrees, and a smaller or equal new slope gives
		// a negative angle.
		if (signA <= signB) {
			angle = -angle;
		}
		return angle;
	}

	public void applyDrawableStyle() {
		// Reapplies alpha, bitmap filtering and any color filter to the current drawable, since a
		// new BitmapDrawable starts without them.
		if (bitmap != null) {
			bitmap.setAlpha(this.alpha);
			bitmap.setFilterBitmap(true);
			if (colorFilter != null)
				bitmap.setColorFilter(colorFilter);
		}
		// While bounds are unset, this requests a layout so updateImageLayout recomputes them, and
		// then a redraw.
		if (!boundsSet) {
			requestLayout();
			refresh();
		}
	}

	public void computeBorderScale() {
		float height = borderRect.height();
		float width = borderRect.width();

		final int drawableWidth = this.getDrawable().getIntrinsicWidth();
		final int drawableHeight = this.getDrawable().getIntrinsicHeight();

		final float widthScale = height / drawableHeight;
		final float heightScale = width / drawableWidth;
		// A landscape or square image fits the border height and a portrait one fits the border
		// width: a 400x200 image in a border 150 high gives 0.75, and a 200x400 image in a border
		// 300 wide gives 1.5.
		minScale = (drawableWidth >= drawableHeight) ? widthScale : heightScale;
	}
}
