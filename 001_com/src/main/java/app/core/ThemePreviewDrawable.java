/*
 * Paints a preview of a reading theme. It draws the background image scaled to the clip bounds, or
 * the background color when no image is used or VolleyLoader returns none. The preview text is
 * drawn centred on top in the theme's font color and family.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.FontManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

public class ThemePreviewDrawable extends BaseDrawable {
	private ThemeSettings theme;
	private Paint textPaint;
	private String text;
	private float baseline;
	private float width;
	public ThemePreviewDrawable(ThemeSettings theme,int width) {
		this.theme = theme;
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(theme.fontColor);
		textPaint.setTextSize(Util.inToPixel(APP.getAppContext(), 0.07f));
		
		textPaint.setTypeface(FontManager.getInstance().getTypeface(theme.fontFamily));
		textPaint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
		int h = metrics.bottom-metrics.top;
		// The offset puts the text's vertical centre on half the clip height. For example, top -30
		// and bottom 8 give an integer 38/2 - 8 = 11.
		baseline = h/2-metrics.bottom;
		this.width = width;
		text = theme.previewText;
	}
	
	public void setText(String text) {
		this.text = text;
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (theme.useBgImg) {
			Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), theme.imgPath);
			if (bitmap != null) {
				Rect clipRect = canvas.getClipBounds();
				Rect src = new Rect(0 ,0, bitmap.getWidth(), bitmap.getHeight());
				canvas.drawBitmap(bitmap, src, clipRect, null);
			} else {
				canvas.drawColor(theme.bgColor);
			}
		} else {
			canvas.drawColor(theme.bgColor);
		}
		
		canvas.drawText(text, width/2, canvas.getClipBounds().bottom/2+baseline, textPaint);
	}

	/**
	 * Only the font color is refreshed. Text size, typeface and preview text stay as the
	 * constructor set them.
	 */
	public void setConfig_Read_Theme(ThemeSettings theme) {
		this.theme = theme;
		textPaint.setColor(theme.fontColor);
	}
}
