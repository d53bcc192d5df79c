/*
 * Image span that shows an EmotDrawable inside text, bottom-aligned with one dip of padding on
 * each side. The parent gets a color drawable from ZyEditorHelper plus the image info string,
 * while getDrawable returns the EmotDrawable built from the same string, so drawing and sizing use
 * the emoticon. setMaxSize scales that drawable's bounds to fit the parent's limit.
 * setEmotImgSpanCallback passes an invalidation callback through to the drawable, so a late
 * network load can trigger a redraw.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.core.PaddedImageSpan;

public class EmotImgSpan extends PaddedImageSpan {
    /**
     * Computed once when the class is loaded, and shared by all spans.
     */
    private static final int paddingPx = Util.dipToPixel(APP.getAppContext(), 1);
    private EmotDrawable emotDrawable;

    public EmotImgSpan(String imgInfo) {
        super(ZyEditorHelper.getEmotColorDrawable(), imgInfo, ALIGN_BOTTOM);
        emotDrawable = new EmotDrawable(imgInfo);
        setPadding(paddingPx, paddingPx);
    }

    @Override
    public Drawable getDrawable() {
        return emotDrawable;
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            Rect bounds = drawable.getBounds();
            // For example, with x 1000, a drawable 60 px wide and 1 px of padding, wholeWidth is
            // 1062; on a 1050 px canvas nothing is drawn.
            float wholeWidth = x + bounds.width() + paddingPx * 2;
            float canvasWidth = canvas.getWidth();
            if (x > canvasWidth || wholeWidth > canvasWidth) {//过于靠近最右边的情况直接不刷新（要换行再刷新）
                return;
            }
        }
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
        // Sizing is left entirely to the parent.
        return super.getSize(paint, text, start, end, fm);
    }

    public void setEmotImgSpanCallback(EmotImgSpan.EmotImgSpanCallback emotImgSpanCallback) {
        emotDrawable.setEmotImgSpanCallback(emotImgSpanCallback);
    }

    /**
     * Implemented by whatever hosts the span; EmotDrawable calls it once a loaded bitmap has been
     * applied.
     */
    public interface EmotImgSpanCallback {
        void invalidateDrawable(@NonNull Drawable drawable);
    }

    @Override
    public void setMaxSize(int maxSize) {
        super.setMaxSize(maxSize);
        if (emotDrawable != null) {
            Rect rect = emotDrawable.getBounds();
            // A zero width is skipped because the scaling divides by width or height; the bounds
            // stay zero when the format was not parsed.
            if (rect.width() != 0) {
                int targetRectWidth, targetRectHeight;
                // 按父类保存的最大尺寸等比缩放
                if (rect.width() >= rect.height()) {
                    // The longer side is capped at maxSize and the other side keeps the ratio; for
                    // example, bounds of 120×60 with maxSize 80 become 80×40, and bounds of 60×120
                    // become 40×80.
                    targetRectWidth = Math.min(rect.width(), this.maxSize);
                    targetRectHeight = (int) (targetRectWidth * rect.height() / rect.width());
                } else {
                    targetRectHeight = Math.min(rect.height(), this.maxSize);
                    targetRectWidth = (int) (targetRectHeight * rect.width() / rect.height());
                }
                emotDrawable.setBounds(0, 0, targetRectWidth, targetRectHeight);
            }
        }
    }
}
