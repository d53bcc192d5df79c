/*
 * A drawable that paints one horizontally centered line of text, shortened at construction to fit
 * the given width and colored at draw time by whether it is selected.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Typeface;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.FontManager;
import com.torbedor.read.edu.R;

public class TextLabel extends BaseDrawable {
    private String text = null;
    private float textOffsetY;
    private Paint paint;
    private float labelWidth;
    private float labelHeight;
    private Bitmap normalBitmap = null;
    private Bitmap selectedBitmap = null;

    public TextLabel(String imgName, int resId, int width) {
        this.text = imgName;

        paint = new Paint();

        paint.setAntiAlias(true);
        paint.setTextAlign(Align.CENTER);

        Typeface ty = FontManager.getInstance().getTypeface("");
        paint.setTypeface(ty);
        paint.setTextSize(APP.getAppContext().getResources()
                .getDimension(R.dimen.font_size_large__));
        FontMetricsInt mFontMetrics = paint.getFontMetricsInt();
        // Distance from the glyph box's center to its baseline, so adding it to a vertical center
        // centers the text. Example: top -30 and bottom 8 give 38 / 2 - 8 = 11, with integer
        // division.
        textOffsetY = (mFontMetrics.bottom - mFontMetrics.top) / 2
                - mFontMetrics.bottom;

        this.colorResId = resId;
        this.labelWidth = width;

        int len = imgName.length();
        float[] widths = new float[len];
        int w = 0;
        paint.getTextWidths(imgName, widths);
        w = (int) paint.measureText(imgName);
        String ellipsis = "..";
        // Reserves the ellipsis width, sums character widths until they reach the rest, then steps
        // back one. Example: width 100, ellipsis 10, characters 20 each: sums 20 to 100 stop at
        // index 4, back to 3, giving three characters plus "..". If the first character already
        // fills the width, only ".." remains.
        if (w > width) {// 文本长度大于控件长度
            float ew = paint.measureText(ellipsis);
            width -= (int) ew;
            w = 0;
            int index = 0;
            while (index < len) {
                w += widths[index];
                if (w >= width) {
                    break;
                }
                index++;
            }
            --index;
            text = index >= 0 ? imgName.substring(0, index) + ellipsis
                    : ellipsis;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.selected) {
            paint.setColor(APP.mITheme.loadColor(this.colorResId));
        } else {
            paint.setColor(APP.mITheme.loadColor(R.color.color_common_text_secondary));
        }

        // x is half the original width because the paint aligns text to its center.
        canvas.drawText(text, labelWidth / 2, canvas.getClipBounds().bottom / 2
                + textOffsetY, paint);
    }
}
