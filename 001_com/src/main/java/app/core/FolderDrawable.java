/*
 * Draws a folder tile by filling the bounds with a themed background colour, then centring the
 * folder name in 12sp text, cut to what fits. Paints are built once in the constructor, so colours
 * reflect the theme at creation unless initPaints runs again.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class FolderDrawable extends BitmapDrawable {
	/**
	 * Computed once at class load from the app context, so that context must exist before this
	 * class is first used.
	 */
	public static final int TEXT_PADDING = Util.dipToPixel2(APP.getAppContext(), 6);
    private int textX;
    private int textY;
    public static final int MARGIN = Util.dipToPixel2(APP.getAppContext(), 20);
	private Paint bgPaint;
	private TextPaint textPaint;
    private String folderName;
	public FolderDrawable(){
		initPaints();
	}
	
	
	@Override
	public void draw(Canvas canvas) {
		canvas.drawRect(getBounds(), bgPaint);
		if (!TextUtils.isEmpty(folderName)) {
            int len = folderName.length();
            float[] widths = new float[len];
            textPaint.getTextWidths(folderName, widths);
            float w = 0;
            int padding = TEXT_PADDING;
            // count the characters that fit into the width minus the padding
            int i;
            for (i = 0; i < len; i++) {
                w += widths[i];
                // The loop stops at the first character that overflows, so i counts only the
                // characters that fit. For example, with width 100, padding 6 and glyphs 30 wide,
                // the sums are 30, 60, 90, then 120 > 94, so three characters are drawn.
                if (w > getBounds().width() - padding) {
                    break;
                }
            }
            String str = folderName.substring(0, i);
            
            Rect tempRect = new Rect();
            textPaint.getTextBounds(str, 0, str.length(), tempRect);
            
            textX =(getBounds().width() - (tempRect.right - tempRect.left)) / 2;
            textY = (getBounds().height() - (int) (textPaint.descent() - textPaint.ascent())) / 2;
            // textY is the top of the text box centred vertically; subtracting the negative ascent
            // moves it down to the baseline.
            canvas.drawText(str, textX, textY - textPaint.ascent(), textPaint);
	    }
	}
	
	public void initPaints(){
		bgPaint=new Paint();
		bgPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_bookshelf_floder_color));
		textPaint=new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(APP.getAppContext().getResources().getColor(R.color.colorPrimary));
		textPaint.setTextSize(Util.sp2px(APP.getAppContext(),12));
	}
	
    /**
     * There is no invalidateSelf call here, so the new name appears on the next draw.
     */
    public void setFoldlerName(String name) {
    	this.folderName=name;
    }
}
