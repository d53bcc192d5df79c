/*
 * Draws a bitmap inside the view's padding that fades in over a placeholder logo, with four
 * edge-shader bitmaps filling the padding, a dark cover while pressed and an optional radial
 * gradient on top. setBitmap stores the bitmap, cancels any running fade and, if asked, starts a
 * 300 ms FadeAnimation whose updates write the shared alpha field and request a redraw. onDraw
 * advances that animation and uses alpha to weigh the placeholder against the bitmap.
 * onSizeChanged must run before drawing, because it fills logoRect and bitmapRect. onMeasure
 * derives the height from the width through hwRatio.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.BaseAnimation;

public class AnimImageView extends View {
	private Bitmap bitmap, logoBitmap;
	private Rect bitmapRect, logoRect;
	private Paint bitmapPaint, overlayPaint, coverPaint;
	private FadeAnimation animator;
	/**
	 * alpha is fade progress from 0 (placeholder only) to 1 (bitmap only). hwRatio is the
	 * height-to-width ratio of the content area inside the padding.
	 */
	private float alpha, hwRatio = 0.5f;
	/**
	 * Pixel sizes for the shadow padding, computed once when the class loads.
	 */
	public static final int SHADOW_PADDING_H = Util.dipToPixel2(APP.getAppContext(), 4);
	public static final int SHADOW_PADDING_TOP = Util.dipToPixel2(APP.getAppContext(), 4);
	public static final int SHADOW_PADDING_BOTTOM = Util.dipToPixel2(APP.getAppContext(), 5);
	private boolean drawCoverShadow = false;
	private boolean drawAroundShadow = false;
	private Paint gradientPaint;
	private float gradientX;
	private int gradientStartColor;
	private int gradientEndColor;
	private RadialGradient gradient;
	private float gradientY;
	private float gradientRadius;
	private boolean pressed = false;
	private Bitmap topShader;
	private Bitmap bottomShader;
	private Bitmap leftShader;
	private Bitmap rightShader;
	private Rect topRect;
	private Rect bottomRect;
	private Rect leftRect;
	private Rect rightRect;

	public AnimImageView(Context context) {
		super(context);
		init();
	}

	public AnimImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnimImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * The logo and the four shader bitmaps come from VolleyLoader by resource id. The overlay and
	 * cover colours are translucent dark greys.
	 */
	private void init() {
		bitmapRect = new Rect();
		logoRect = new Rect();
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		bitmapPaint.setStyle(Paint.Style.FILL);
		overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		overlayPaint.setColor(0x19222222);
		overlayPaint.setStyle(Paint.Style.FILL);
		coverPaint = new Paint();
		coverPaint.setColor(0x28000000);
		logoBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.logo);
		gradientPaint = new Paint();
		gradientStartColor = 0X00000000;
		gradientEndColor = 0X1E000000;
		
		
		leftShader = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_left);
		rightShader = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_right);
		topShader = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_top);
		bottomShader = VolleyLoader.getInstance().get(getContext(), R.drawable.bookshelf_shader_bottom);
	}

	public class FadeAnimation extends BaseAnimation {
		/**
		 * The constructor is private, so only setBitmap creates the animation.
		 */
		private FadeAnimation() {
		}

		@Override
		public void start() {
			super.start();
		}

		@Override
		public void reset() {
			super.reset();
			// A reset drops the fade back to fully showing the placeholder.
			AnimImageView.setAlpha(AnimImageView.this, 0f);
		}

		@Override
		public void onUpdate(float alpha) {
			super.onUpdate(alpha);
			// The value written here is what onDraw reads. postInvalidate requests another draw,
			// and that draw advances the animation again.
			AnimImageView.setAlpha(AnimImageView.this, alpha);
			AnimImageView.this.postInvalidate();
		}
	}

	public static float setAlpha(AnimImageView obj, float alpha) {
		obj.alpha = alpha;
		return alpha;
	}

	public boolean isBitmapInvalid() {
		return bitmap == null || bitmap.isRecycled();
	}

	/**
	 * alpha is zeroed even when no animation exists, so the next onDraw starts from the
	 * placeholder until its bitmap check raises alpha to 1.
	 */
	public void cancelAnimation() {
		if (animator != null) {
			animator.reset();
			animator = null;
		}
		alpha = 0f;
	}

	/**
	 * When doAnimation is false, animator stays null, so the next onDraw shows a valid bitmap at
	 * full opacity at once. When the bitmap is null or recycled, only the placeholder is drawn.
	 */
	public void setBitmap(Bitmap b, boolean doAnimation) {
		bitmap = b;
		cancelAnimation();
		if (doAnimation) {
			animator = new FadeAnimation();
			animator.setDuration(300L);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.resetStartTime();
		}
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (animator != null)
			animator.animate(this);
		// Once there is no fade or it has ended, a valid bitmap is forced fully opaque.
		if (!isBitmapInvalid() && (animator == null || animator.hasEnded()))
			alpha = 1f;

		// The padding-strip rects are built only once, from the size at the first draw.
		if (leftRect == null) {
			leftRect = new Rect(0, getPaddingTop(), getPaddingLeft(), getHeight() - getPaddingBottom());
		}
		if (rightRect == null) {
			rightRect = new Rect(getWidth() - getPaddingRight(), getPaddingTop(), getWidth(), getHeight() - getPaddingBottom());
		}
		if (topRect == null) {
			topRect = new Rect(0, 0, getWidth(), getPaddingTop());
		}
		if (bottomRect == null) {
			bottomRect = new Rect(0, getHeight() - getPaddingBottom(), getWidth(), getHeight());
		}
		canvas.drawBitmap(leftShader, null, leftRect, null);
		canvas.drawBitmap(rightShader, null, rightRect, null);
		canvas.drawBitmap(topShader, null, topRect, null);
		canvas.drawBitmap(bottomShader, null, bottomRect, null);

		
		
		if (alpha < 1f) {// 没有加载完成时用默认图覆盖
			// The overlay alpha runs from 25 at alpha 0 down to 0 at alpha 1. For example, alpha
			// 0.4 gives (0.6 × 25.5) = 15.3, truncated to 15. The logo itself stays fully opaque
			// while alpha is below 1.
			overlayPaint.setAlpha((int) ((1 - alpha) * 25.5f));
			canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), overlayPaint);
			canvas.drawBitmap(logoBitmap, null, logoRect, null);

		}
		if (alpha > 0f && !isBitmapInvalid()) {
			// For example, alpha 0.5 gives (int) 127.5 = 127.
			bitmapPaint.setAlpha((int) (alpha * 0xff));
			canvas.drawBitmap(bitmap, null, bitmapRect, bitmapPaint);
		}
		// The pressed cover is drawn only for clickable views, over the bitmap.
		if (isClickable() && pressed) {
			canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), coverPaint);
		}
		if (drawCoverShadow) {
			drawGradientBackground(canvas);
		}
	}

	/**
	 * The centre is at (0.3w, 0.275w) and the radius reaches the bottom-right corner. For w=200
	 * and h=100, the centre is (60, 55) and the radius is sqrt(140² + 45²) ≈ 147.1. The shader is
	 * created on the first call and reused afterwards.
	 */
	private void drawGradientBackground(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		gradientX = width * 0.3f;
		gradientY = width * 0.275f;
		gradientRadius = (float) Math.sqrt((width - gradientX) * (width - gradientX) + (height - gradientY) * (height - gradientY));

		if (gradientRadius > 0) {
			if (gradient == null) {
				gradient = new RadialGradient(gradientX, gradientY, gradientRadius, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP);
				gradientPaint.setShader(gradient);
			}
			canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), gradientPaint);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is ignored. Height = content width × hwRatio + vertical padding. For
		// example, width 300 with horizontal padding 8+8, ratio 0.5 and vertical padding 8+10
		// gives 284 × 0.5 + 18 = 160.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, (int) ((width - getPaddingLeft() - getPaddingRight()) * hwRatio) + getPaddingTop() + getPaddingBottom());
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		int cvDx = getWidth() - getPaddingLeft() - getPaddingRight();
		int cvDy = getHeight() - getPaddingTop() - getPaddingBottom();
		// The logo is centred in the content area. If the logo is larger than that area, the
		// negative offset is clamped to 0, so logoRect equals the content area and the logo is
		// scaled into it.
		cvDx = (cvDx - logoBitmap.getWidth()) / 2;
		cvDy = (cvDy - logoBitmap.getHeight()) / 2;

		int l = getPaddingLeft() + (cvDx > 0 ? cvDx : 0);
		int t = getPaddingTop() + (cvDy > 0 ? cvDy : 0);
		int r = getPaddingRight() + (cvDx > 0 ? cvDx : 0);
		int b = getPaddingBottom() + (cvDy > 0 ? cvDy : 0);

		logoRect.set(l, t, getWidth() - r, getHeight() - b);
		bitmapRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The press state feeds the cover drawing, and View still handles clicks afterwards.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			break;
		}
		return super.onTouchEvent(event);
	}

	public void setDefBitmap(int d) {
		// The new placeholder is drawn into logoRect as last computed. That rect is recalculated
		// only on a size change.
		logoBitmap = VolleyLoader.getInstance().get(getContext(), d);
	}

	public void setHWRatio(float hwr) {
		// The new ratio takes effect at the next measure pass. No relayout is requested here.
		hwRatio = hwr;
	}

	public void setIsDrawAroundShadow(boolean b) {
		drawAroundShadow = b;
		// The padding moves the content inwards, and the shader strips are drawn inside it.
		if (b) {
			int h = SHADOW_PADDING_H;
			setPadding(h, SHADOW_PADDING_TOP, h, SHADOW_PADDING_BOTTOM);
		} else {
			setPadding(0, 0, 0, 0);
		}
	}

	public void setIsDrawCoverShadow(boolean b) {
		drawCoverShadow = b;
	}

	@Override
	public void setPressed(boolean pressed) {
		// The local flag mirrors the pressed state for onDraw, and invalidate redraws the cover.
		super.setPressed(pressed);
		this.pressed = pressed;
		invalidate();
	}
}
