/*
 * Image view that paints two optional layers over its normal image. The layers are a fill drawable
 * and then a cover drawable, each stretched to the canvas clip bounds on every draw. The fill
 * comes from a theme bitmap or from a color, depending on the constructor. The cover is loaded
 * lazily by setCover, first from the app theme and then from resources.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.widget.ImageView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.read.edu.R;

@SuppressLint("ViewConstructor")

public class CoverImageView extends ImageView {
	private Drawable fillDrawable;
	private Paint rectPaint;
	public int coverThemeId = -1;
	private Drawable coverDrawable;
	private int rectColor;

	public CoverImageView(Context context, int bgThemeId, int coverThemeId) {
		super(context);
		this.coverThemeId = coverThemeId;
		rectPaint = new Paint();
		rectPaint.setColor(getResources().getColor(R.color.transparent));
		rectPaint.setStyle(Paint.Style.STROKE);
		setFillBitmap(bgThemeId);
		rectColor = 0;
	}
	
	/**
	 * -1 means no fill, and the previous fillDrawable is kept. A bitmap with a nine-patch chunk
	 * becomes a NinePatchDrawable, so its borders keep their size when stretched; otherwise it is
	 * scaled whole.
	 */
	public void setFillBitmap(int bgThemeId) {
		if (bgThemeId != -1) {
			Bitmap bmpFillSrc = VolleyLoader.getInstance().get(APP.getAppContext(), bgThemeId);
			byte[] chunk = bmpFillSrc.getNinePatchChunk();
			if (chunk != null) {
				fillDrawable = new NinePatchDrawable(bmpFillSrc, chunk, new Rect(), "XML 9-patch");
			} else {
				fillDrawable = new BitmapDrawable(bmpFillSrc);
			}

		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Layers are drawn after the base image, so the fill and cover sit on top of it.
		super.onDraw(canvas);
		final Rect rect = canvas.getClipBounds();
		if(fillDrawable != null) {
			fillDrawable.setBounds(rect);
			fillDrawable.draw(canvas);
		}
		if(coverDrawable != null) {
			coverDrawable.setBounds(rect);
			coverDrawable.draw(canvas);
		}
	}
	
	/**
	 * Sends bgThemeId to setFillColor, which uses it as a raw color value rather than a resource
	 * id.
	 */
	public CoverImageView(Context context, int bgThemeId, int coverThemeId, boolean isColor) {
		super(context);
		this.coverThemeId = coverThemeId;
		rectPaint = new Paint();
		rectPaint.setColor(getResources().getColor(R.color.transparent));
		rectPaint.setStyle(Paint.Style.STROKE);
		setFillColor(bgThemeId);
		rectColor = 0;
	}

	public void setFillColor(int bgThemeId) {
		// 0 means no fill. Any nonzero int is a color, e.g. 0xFF000000 gives opaque black.
		if (bgThemeId != 0) {
			fillDrawable = new ColorDrawable(bgThemeId);
		}
	}
	
	public void setCover(boolean addCover) {
		if(addCover) {
			// The cover is loaded once and then reused. A -1 id leaves no cover. A theme lookup
			// that returns null falls back to the drawable resource of the same id.
			if(coverDrawable == null && coverThemeId != -1) {
				coverDrawable = APP.mITheme.theme(coverThemeId);
				if(coverDrawable == null) {
					coverDrawable = getResources().getDrawable(coverThemeId);
				}
			}
		} else {
			coverDrawable = null;
		}
		// Repaints so the cover change appears at once.
		invalidate();
	}
	
	public void setRectColor(int color) {
		rectColor = color;
		// The alpha is set after the color, so the color's own alpha is always replaced by 100 out
		// of 255.
		rectPaint.setColor(color);
		rectPaint.setAlpha(100);
	}

}
