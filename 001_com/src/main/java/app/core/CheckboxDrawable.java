/*
 * Bitmap drawable for a bookshelf checkbox. reset loads the "off" picture, takes its size as the
 * bounds and picks a themed paint colour. drawState then draws whatever state resource the caller
 * passes, fetched from ThemeManager, into those same bounds. reset must run before drawState,
 * which the constructor does, so that bounds and paint exist.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class CheckboxDrawable extends BitmapDrawable {

	public Paint paint;
	public TextPaint textPaint;
	public Bitmap bitmap;
	public static final int OFF_RES = R.drawable.ic_shelf_checkbox_off;
	public static final int ON_RES = R.drawable.ic_shelf_checkbox_on;
	/**
	 * Default 24dp. width and height are static, so the size of the bitmap loaded by any reset
	 * call becomes the bounds every later instance gets.
	 */
	public static int width = Util.dipToPixel2(APP.getAppContext(), 24);
	public static int height = Util.dipToPixel2(APP.getAppContext(), 24);

	private int resId;

	public CheckboxDrawable() {
		reset();
	}

	public void reset() {
		resId = OFF_RES;
		paint = new Paint();
		int color = ThemeManager.getInstance().getColor(R.color.bookshelf_download_cicle);
		paint.setColor(color);
		bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), resId);
		if (bitmap != null) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
		setBounds(0, 0, width, height);
	}

	/**
	 * Bitmap drawables are drawn scaled into this drawable's bounds with the themed paint. Other
	 * drawables get the bounds and draw themselves. A null drawable draws nothing.
	 */
	public void drawState(Canvas canvas, int resId) {
		this.resId = resId;
		Drawable drawable = ThemeManager.getInstance().getDrawable(this.resId);
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
			canvas.drawBitmap(bitmap, null, this.getBounds(), paint);
		} else if (drawable != null) {
			drawable.setBounds(this.getBounds());
			drawable.draw(canvas);
		}
	}
}
