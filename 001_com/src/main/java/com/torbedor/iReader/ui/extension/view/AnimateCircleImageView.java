/*
 * Draws a round avatar that fades from a circular placeholder into the loaded image. setDefBitmap
 * and setupDefaultBitmap build the circle-clipped placeholder. setImageBitmap and setImageResource
 * restart an AlphaAnimator before handing the image to the parent view. drawImage, run while
 * drawing, advances that animator, draws the placeholder while alpha is below 1 and paints the
 * real bitmap over it with paint alpha alpha*255. A non-zero maskColor tints the frame, the
 * placeholder and the image.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.uploadicon.AvatartFrameView;

import app.core.BaseAnimation;

/**
 * 带alpha渐变效果的圆形ImageView 
 *
 */
public class AnimateCircleImageView extends AvatartFrameView {

	public Bitmap circleBitmap;
	public Paint bitmapPaint;
	/**
	 * Set by the first requestLayout; later requests are dropped, and nothing here clears the
	 * flag.
	 */
	private boolean layoutRequested = false;
	/**
	 * Fade fraction of the loaded bitmap, from 0 to 1. The animator writes it, resetAnimation sets
	 * it to 0, and drawImage forces it to 1 once the fade is over.
	 */
	public float alpha;
	public AlphaAnimator animator;
	/**
	 * Zero means no tint; any other color is applied with SRC_ATOP, which keeps the image's own
	 * transparency.
	 */
	public int maskColor = 0;
	
	/**
	 * 透明度渐变类
	 *
	 */
	public class AlphaAnimator extends BaseAnimation {
		private AlphaAnimator() {
		}

		@Override
		public void start() {
			super.start();
		}
		
		@Override
		public void reset() {
			super.reset();
			alpha = 0f;
		}
		
		@Override
		public void onUpdate(float value) {
			super.onUpdate(value);
			// Each tick stores the eased value and schedules a redraw, which is how drawImage sees
			// the new alpha.
			alpha = value;
			postInvalidate();
		}
	}
	

	public AnimateCircleImageView(Context context) {
		super(context);
	}

	public AnimateCircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AnimateCircleImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setMaskColor(int color) {
		this.maskColor = color;
	}
	
	private void startAlphaAnimation(boolean animated) {
		// Any running fade is cancelled and alpha set to 0. With animated false, animator stays
		// null, so drawImage jumps alpha to 1 on the next frame if mBitmap is usable.
		resetAnimation();
		if (animated) {
			animator = new AlphaAnimator();
			animator.setDuration(300);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.resetStartTime();
		}
	}
		
	@Override
	public void drawFrame(Canvas canvas) {
		if(maskColor != 0) {
			mPaint.setColorFilter(new PorterDuffColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP));
		} else {
			mPaint.setColorFilter(null);
		}
		super.drawFrame(canvas);
	}
	
	@Override
	public boolean drawImage(Canvas canvas) {
		if (mBitmap == null && circleBitmap == null) {
			return false;
		}
		
		boolean isTransparent = false;
		if(animator != null) {
			animator.animate(this);
		}
		// With no animation, or once it has ended, a usable bitmap is shown fully opaque.
		if (!isRecycled(mBitmap)
				&& (animator == null || animator.hasEnded())) {
			alpha = 1f;
		}
		
		// 返回值表示是否绘制了图片
		boolean drawn = true;
		// While the fade is incomplete the placeholder is drawn underneath. For example, at alpha
		// 0.5 both are drawn and the image gets paint alpha 127.
		if (alpha < 1 && !isRecycled(circleBitmap)) {
			canvas.drawBitmap(circleBitmap, null, mRect, null);
			isTransparent = true;
		}
		if (alpha >= 0 && !isRecycled(mBitmap)) {
			if(maskColor != 0) {
				bitmapPaint.setColorFilter(new PorterDuffColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP));
			} else {
				bitmapPaint.setColorFilter(null);
			}
			bitmapPaint.setAlpha((int) (alpha * 255));
			canvas.drawBitmap(mBitmap, null, mRect, bitmapPaint);
		} else {
			// With no usable image, the result is true only if the placeholder was drawn.
			drawn = isTransparent;
		}
		
		return drawn;
	}

	@Override
	public void init() {
		super.init();
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public void requestLayout() {
		if (!layoutRequested) {
			super.requestLayout();
			layoutRequested = true;
		}
	}

	public void setupDefaultBitmap(Bitmap src) {
		if (src == null) {
			return;
		}
		
		if (circleBitmap != null && !circleBitmap.isRecycled()) {
			circleBitmap.recycle();
			circleBitmap = null;
		}
		try {
			circleBitmap = Bitmap.createBitmap(src.getWidth(),
					src.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			paint.setAntiAlias(true);

			Canvas canvas = new Canvas(circleBitmap);
			// An opaque circle is centred on the source, with a diameter equal to its shorter
			// side; a 100x80 source gives radius 40 at (50,40). SRC_IN then keeps source pixels
			// only inside that circle.
			canvas.drawCircle(src.getWidth() / 2, src.getHeight() / 2,
					Math.min(src.getWidth(), src.getHeight()) / 2, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			if(maskColor != 0) {
				paint.setColorFilter(new PorterDuffColorFilter(maskColor, PorterDuff.Mode.SRC_ATOP));
			}
			canvas.drawBitmap(src, null, new RectF(0, 0, src.getWidth(), src
					.getHeight()), paint);
		} catch (Throwable e) {
			// If allocation or drawing fails, the source itself is used, unclipped.
			circleBitmap = src;
		}
	}

	public void resetAnimation() {
		if (animator != null) {
			animator.reset();
			animator = null;
		}
		alpha = 0f;
	}
	
	/**
	 * 设置默认图片
	 * @param redId
	 */
	public void setDefBitmap(int redId) {
		Bitmap bmp = VolleyLoader.getInstance().get(getContext(), redId);
		setupDefaultBitmap(bmp);
	}

	/**
	 * @param bitmap
	 * @param animated 是否需要alpha显示动画
	 */
	public void setImageBitmap(Bitmap bitmap, boolean animated) {
		startAlphaAnimation(animated);
		super.setImageBitmap(bitmap);
	}

    public void setImageResource(int resId, boolean animated) {
		startAlphaAnimation(animated);
		super.setImageResource(resId);
	}

}
