/*
 * Shows an image stretched to fill the view, inset on every side by a 5dp frame that holds four
 * shadow bitmaps drawn over the edges. The shadow bitmaps and padding are prepared once in the
 * constructor, and onDraw lays the shadows over the image after the normal draw. On detach, a
 * DrawableCover image is told first, before the view's own detach runs.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.read.edu.R;

public class ShadowImageView extends ImageView {

	private Rect shadowRect;
	private int shadowWidth;
	private Bitmap leftShader;
	private Bitmap rightShader;
	private Bitmap topShader;
	private Bitmap bottomShader;

	public ShadowImageView(Context context) {
		super(context);
		loadShaders(context);
	}

	public ShadowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadShaders(context);
	}

	public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadShaders(context);
	}

	/**
	 * The padding equals the shadow width, so FIT_XY stretches the image only inside the frame
	 * that the shadows cover.
	 */
	private void loadShaders(Context context) {
		leftShader = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_inner_shader_left);
		rightShader = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_inner_shader_right);
		topShader = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_inner_shader_top);
		bottomShader = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_inner_shader_bottom);
		shadowRect = new Rect();
		shadowWidth = Util.dipToPixel(APP.getAppContext(), 5);
		setPadding(shadowWidth, shadowWidth, shadowWidth, shadowWidth);
		setScaleType(ScaleType.FIT_XY);
	}

	@Override
	public void onDetachedFromWindow() {

		try {
			Drawable drawable = getDrawable();
			if (drawable instanceof DrawableCover) {

				DrawableCover coverDrawable = (DrawableCover) drawable;
				if (coverDrawable != null) {
					coverDrawable.detachFromWindow();
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		}

		super.onDetachedFromWindow();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawShadows(canvas);
	}

	/**
	 * The left and right strips run the full height, and the top and bottom strips fit between
	 * them, so the corners are drawn once. For example, with a width of 5px on a 100x140 view:
	 * left (0,0,5,140), top (5,0,95,5), right (95,0,100,140), bottom (5,135,95,140).
	 */
	public void drawShadows(Canvas canvas) {
		canvas.save();
		shadowRect.set(0, 0, shadowWidth, getHeight());
		canvas.drawBitmap(leftShader, null, shadowRect, null);
		shadowRect.set(shadowWidth, 0, getWidth() - shadowWidth, shadowWidth);
		canvas.drawBitmap(topShader, null, shadowRect, null);
		shadowRect.set(getWidth() - shadowWidth, 0, getWidth(), getHeight());
		canvas.drawBitmap(rightShader, null, shadowRect, null);
		shadowRect.set(shadowWidth, getHeight() - shadowWidth, getWidth() - shadowWidth, getHeight());
		canvas.drawBitmap(bottomShader, null, shadowRect, null);
		canvas.restore();
	}
}
