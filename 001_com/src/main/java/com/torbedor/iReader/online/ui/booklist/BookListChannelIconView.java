/*
 * Draws a book cover on a canvas tilted 18 degrees about the vertical axis, and cross-fades from a
 * default cover to a loaded bitmap. setBitmap shows a bitmap at once, while setBitmapAnim starts
 * FadeAnimation, whose frames write the shared progress field and redraw. onDraw reads progress to
 * set the loaded bitmap's alpha over the default. The animating flag is set when a fade starts and
 * cleared when it ends, so setBitmap cannot cut a running fade short. reset goes back to showing
 * only the default cover.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.read.edu.R;

/**
 * 展示书籍封面的图标，带淡入效果
 */
public class BookListChannelIconView extends View {

	private PaintFlagsDrawFilter drawFilter;
	private Paint paint;
	private Camera camera;
	private Bitmap defaultBitmap;
	private Bitmap bitmap;
	private Matrix matrix;
	private Rect bounds;
	private FadeAnimation fadeAnimation;
	private boolean animating = false;
	/**
	 * Fade fraction from 0 to 1; at exactly 1 with a bitmap set, only the loaded bitmap is drawn.
	 */
	private float progress = 0;// 动画的进度

	public BookListChannelIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public BookListChannelIconView(Context context) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		defaultBitmap = VolleyLoader.getInstance().get(context, R.drawable.book_cover_default);
		paint = new Paint();
		paint.setAntiAlias(true);
		camera = new Camera();
		matrix = new Matrix();
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		fadeAnimation = new FadeAnimation();
	}

	public void reset() {
		// The default cover is reloaded only when BitmapUtil reports it recycled, because onDraw
		// draws it whenever the loaded bitmap is not fully shown.
		if (BitmapUtil.isRecycled(defaultBitmap)) {
			defaultBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.book_cover_default);
		}
		progress = 0.0f;
		animating = false;
		clearAnimation();
		bitmap = null;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.setDrawFilter(drawFilter);
		camera.save();
		canvas.save();
		if (Build.VERSION.SDK_INT >= 14) {
			camera.setLocation(0, 0, -5);
		}
		camera.rotateY(18);
		camera.getMatrix(matrix);
		// Pre- and post-translating by half the height moves the rotation's pivot from the
		// top-left corner to the left edge at mid-height.
		matrix.preTranslate(0, -getHeight() / 2);
		matrix.postTranslate(0, getHeight() / 2);
		canvas.concat(matrix);

		if (bitmap == null || progress != 1.0f) {
			paint.setAlpha(255);
			canvas.drawBitmap(defaultBitmap, null, bounds, paint);
		}
		if (bitmap != null && progress > 0) {
			// Example: progress 0.4 gives alpha 102, so the loaded cover shows at 40% over the
			// opaque default.
			paint.setAlpha((int) (progress * 255f));
			canvas.drawBitmap(bitmap, null, bounds, paint);
		}
		canvas.restore();
		camera.restore();
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// bounds is the destination rectangle for both bitmaps, so each cover is scaled to fill
		// the whole view.
		bounds = new Rect(0, 0, getWidth(), getHeight());
	}

	public void setBitmap(Bitmap bitmap) {
		if (bitmap == null)
			return;
		// Outside a fade the bitmap appears at full strength; during one, progress keeps following
		// the animation and only the target bitmap is swapped.
		if (!animating) {
			progress = 1.0f;
		}
		this.bitmap = bitmap;
		invalidate();
	}

	public void setBitmapAnim(Bitmap bitmap) {
		// Passing the bitmap already set returns early, so a repeated bind does not restart the
		// fade.
		if (bitmap == null || this.bitmap == bitmap) {
			return;
		}
		animating = true;
		startAnimation(fadeAnimation);
		this.bitmap = bitmap;
		invalidate();
	}

	/** 透明度变换的动画 */
	public class FadeAnimation extends Animation {
		private FadeAnimation() {
		}

		@Override
		public void applyTransformation(float interpolatedTime, Transformation t) {
			progress = interpolatedTime;
			invalidate();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The 500 ms duration and the end listener are set when the view initializes the
			// animation, not in the constructor.
			setDuration(500);
			setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					animating = false;
				}
			});
		}
	}
}
