/*
 * Shows an emoticon source string inside text as its simple-format text. The constructor converts
 * it once through ZyEditorHelper, getSize measures that converted text with the span's paint so
 * layout reserves its width, and draw paints the same text at the baseline.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

public class EmotSpan extends ReplacementSpan {

    private String emot;
    private String simpleFormat;

    public EmotSpan(String emot) {
        this.emot = emot;
        simpleFormat = ZyEditorHelper.getEmotSimpleFormat(emot);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The font metrics are left untouched, so line height comes from the surrounding text.
        float w = paint.measureText(simpleFormat, 0, simpleFormat.length());
        return Math.round(w);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        canvas.drawText(simpleFormat, 0, simpleFormat.length(), x, y, paint);
    }

    /**
     * Returns the original emoticon string, not the text that is drawn.
     */
    public String getSource() {
        return emot;
    }

}
