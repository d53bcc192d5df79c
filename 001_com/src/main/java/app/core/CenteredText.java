/*
 * Draws one text label, centred horizontally in the given width and vertically in the canvas clip.
 * It takes the colour resource passed in when selected and the theme's secondary text colour
 * otherwise.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.torbedor.iReader.app.APP;
import com.torbedor.read.edu.R;

public class CenteredText extends BaseDrawable {
    private float baseline;
    private Paint paint;
    private String text;
    private float textX;

    public CenteredText(String shelfEditText, int shelfEditTextColor, int width) {
        this.text = shelfEditText;
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTextSize(APP.getAppContext().getResources().getDimension(R.dimen.font_size_large__));
        Paint.FontMetricsInt fm = this.paint.getFontMetricsInt();
        // Offset from the vertical centre down to the baseline: half the line height minus the
        // descent. For example, top -30 and bottom 8 give 19 - 8 = 11.
        this.baseline = ((fm.bottom - fm.top) >> 1) - fm.bottom;
        this.colorResId = shelfEditTextColor;
        this.textX = width;
    }

    @Override
    public void draw(Canvas canvas) {
        if (this.selected) {
            this.paint.setColor(APP.mITheme.loadColor(this.colorResId));
        } else {
            this.paint.setColor(APP.mITheme.loadColor(R.color.color_common_text_secondary));
        }
        canvas.drawText(this.text, this.textX / 2.0f, (canvas.getClipBounds().bottom >> 1) + this.baseline, this.paint);
    }
}
