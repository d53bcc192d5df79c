/*
 * Lays out a fixed-width slot in a text line as a ReplacementSpan, draws the subclass content
 * centered horizontally in it, then a close bitmap at the content's top-right and a translucent
 * overlay while selected. getSize reports spanWidth as the advance and stretches the line's font
 * metrics to fit getHeight plus padding. draw then records the content rectangle in bounds, which
 * the click tests read, so hit tests reflect the most recent draw. Subclasses supply the size and
 * close-icon margins, and Callback receives close clicks and selection changes.
 */
package com.torbedor.iReader.ui.view.widget.editor.extItem;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.EmotLayout;

/**
 * ReplacementSpan that draws the content of a subclass, a close icon in its top-right corner
 * and a highlight when selected.
 */
public abstract class CloseableSpan extends ReplacementSpan {
    private final static int paddingTop = Util.dipToPixel2(6);
    private final static int bottomPadding = Util.dipToPixel2(4);
    public final static int sideMargin = Util.dipToPixel2(20);
    public final static int closeMargin = Util.dipToPixel2(3);
    public final static int edgePadding = Util.dipToPixel2(5);

    /**
     * Slot width is the display width minus sideMargin on each side minus one pixel; a 1080 px
     * display with a 60 px margin gives 1080 - 120 - 1 = 959.
     */
    public int spanWidth = EmotLayout.getDisplayWidth() - sideMargin * 2 - 1;
    public Rect bounds;
    private int offsetX;
    private boolean selected;
    private Paint selectedPaint;

    public Callback callback;

    private Paint.FontMetricsInt fontMetrics;

    private Bitmap closeIcon;

    public interface Callback {
        void onCloseClick(CloseableSpan span);

        void onSelectionChanged(CloseableSpan span);
    }

    public CloseableSpan() {
        updateOffset();
        bounds = new Rect();
        selectedPaint = new Paint();
        selectedPaint.setColor(APP.getResources().getColor(R.color.color_264a90e2));
        closeIcon = VolleyLoader.getInstance().get(APP.getAppContext(), R.drawable.zyeditor_span_close);
    }

    public abstract void drawContent(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract int getCloseMarginTop();

    public abstract int getCloseMarginRight();

    /**
     * The hot area runs left from the bounds' right edge by the icon width plus twice the right
     * margin, and down from the top by the icon height plus twice the top margin, so touches near
     * the icon count; edges are exclusive and a missing icon never hits.
     */
    private boolean isInCloseArea(int x, int y) {
        return closeIcon != null &&
                x > (bounds.right - getCloseMarginRight() * 2 - closeIcon.getWidth()) &&
                x < bounds.right &&
                y > bounds.top &&
                y < (bounds.top + getCloseMarginTop() * 2 + closeIcon.getHeight());
    }

    public boolean hitCloseArea(int x, int y) {
        return callback != null && isInCloseArea(x, y);
    }

    /**
     * Centers the content in the slot; spanWidth 959 and width 300 give offsetX 329. The
     * constructor's call runs before subclass constructor bodies set their sizes, so a subclass
     * sized later calls it again, as EditorImageSpan's init does.
     */
    public void updateOffset() {
        if (spanWidth > getWidth()) {
            offsetX = (spanWidth - getWidth()) / 2;
        } else {
            offsetX = 0;
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        if (fontMetrics == null) {
            fontMetrics = paint.getFontMetricsInt();
        }
        //Make the span always bottom align with the TextView.
        int drawTop = y - (getHeight() - fontMetrics.descent);
        // Clamping keeps content that is taller than the space above the baseline from starting
        // above the line top.
        if (drawTop < top) {
            drawTop = top;
        }
        drawTop += paddingTop;

        // Translating lets drawContent, the icon and the overlay draw with (0,0) at the content's
        // top-left, while bounds holds the same rectangle in outer canvas coordinates for hit
        // tests.
        canvas.save();
        canvas.translate(x + offsetX, drawTop);
        bounds.left = (int) (x + offsetX);
        bounds.top = drawTop;
        bounds.right = bounds.left + getWidth();
        bounds.bottom = bounds.top + getHeight();
        drawContent(canvas, text, start, end, x, top, y, bottom, paint);

        if (closeIcon != null && !closeIcon.isRecycled()) {
            canvas.drawBitmap(closeIcon, getWidth() - getCloseMarginRight() - closeIcon.getWidth(), getCloseMarginTop(), paint);
        }

        if (selected) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), selectedPaint);
        }

        canvas.restore();
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, @IntRange(from = 0) int start, @IntRange(from = 0) int end, @Nullable Paint.FontMetricsInt fm) {
        // Line ascent becomes -(h/2 + paddingTop) and descent h/2 + paddingTop - bottomPadding;
        // with h 200, paddingTop 18 and bottomPadding 12 that is -118 and 106, a 224 px line.
        fontMetrics = paint.getFontMetricsInt();
        if (fm != null) {
            int halfHeight = getHeight() / 2;
            int bottom = getHeight() / 2 + paddingTop - bottomPadding;
            int top = -(halfHeight + paddingTop);

            fm.top = top;
            fm.ascent = top;
            fm.bottom = bottom;
            fm.descent = bottom;
        }
        return spanWidth;
    }

    public boolean handleClick(int x, int y) {
        boolean hit = false;
        if (callback != null && isInCloseArea(x, y)) {
            hit = true;
            callback.onCloseClick(this);
        }
        return hit;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            if (callback != null) {
                callback.onSelectionChanged(this);
            }
        }
    }

}
