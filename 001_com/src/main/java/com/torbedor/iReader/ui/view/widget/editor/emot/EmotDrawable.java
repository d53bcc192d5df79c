/*
 * Draws an emoticon image described by a format string, sized from that format and filled from the
 * image cache or, failing that, from a network load. The constructor parses the format, then
 * loadInitialBitmap sets the bounds and either wraps a cached bitmap or installs an empty
 * BitmapDrawable and starts loadEmotImage. The load runs from a post to the application handler.
 * Its response swaps in the bitmap and asks the registered span callback to invalidate this
 * drawable. draw paints the inner drawable with the stored color filter and this drawable's
 * current bounds.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.lang.ref.SoftReference;

public class EmotDrawable extends BitmapDrawable {
    private BitmapDrawable bitmapDrawable;
    private ColorFilter colorFilter;
    private ZyEditorHelper.EmotSaveFormat saveFormat;
    /**
     * Held through a SoftReference, so the referent can be cleared at any time; each use checks
     * get() for null first.
     */
    private SoftReference<EmotImgSpan.EmotImgSpanCallback> callbackRef;

    public EmotDrawable(String format) {
        saveFormat = ZyEditorHelper.getEmotSaveFormat(format);
        loadInitialBitmap();
    }

    private void loadEmotImage() {
        // The url and the local path are both derived from emotId, and the path is also the cache
        // key that the response is checked against.
        final String url = URL.appendURLParam(URL.URL_EDITOR_EMOT_IMG + saveFormat.emotId);
        final String path = ZyEditorHelper.getEmotIconPath(saveFormat.emotId);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                VolleyLoader.getInstance().get(url, path, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        Bitmap bitmap = response.mBitmap;
                        // Responses whose cache key is another path, or whose bitmap is null or
                        // recycled, are ignored, so the empty placeholder stays in place.
                        if (bitmap != null &&
                                !bitmap.isRecycled() &&
                                response.mCacheKey.equalsIgnoreCase(path)) {
                            applyBitmap(response.mBitmap);
                            // Without a live callback only the invalidateSelf in applyBitmap runs,
                            // and the hosting text may not redraw the span.
                            if (callbackRef != null && callbackRef.get() != null)
                                callbackRef.get().invalidateDrawable(EmotDrawable.this);
                        }
                    }

                    // A failed load does nothing, so the drawable keeps its empty placeholder and
                    // draws nothing of its own.
                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }
                });
            }
        });
    }

    private void applyBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmapDrawable = new BitmapDrawable(bitmap);
            invalidateSelf();
        } else {
            bitmapDrawable = null;
        }
    }

    private void loadInitialBitmap() {
        // With no parsed format the bounds and inner drawable stay unset, and draw only runs
        // super.draw.
        if (saveFormat == null) return;
        // The stored size is divided by three with integer division before the dip conversion; for
        // example, a width of 100 gives 33 dip.
        int w = Util.dipToPixel2(APP.getAppContext(), saveFormat.width / 3);
        int h = Util.dipToPixel2(APP.getAppContext(), saveFormat.height / 3);
        setBounds(0, 0, w, h);
        Bitmap cacheBitmap = VolleyLoader.getInstance().get(APP.getAppContext(), ZyEditorHelper.getEmotIconPath(saveFormat.emotId));
        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
            bitmapDrawable = new BitmapDrawable(cacheBitmap);
        } else {
            // An empty BitmapDrawable keeps the field non-null until the load finishes; draw skips
            // it because its bitmap is null.
            bitmapDrawable = new BitmapDrawable();
            loadEmotImage();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled()) {
            bitmapDrawable.setColorFilter(colorFilter);
            // The bounds are copied on every draw, so a later setBounds, such as the scaling in
            // EmotImgSpan.setMaxSize, takes effect at the next draw.
            bitmapDrawable.setBounds(getBounds());
            bitmapDrawable.draw(canvas);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The filter is only stored, not passed to super; draw applies it to the inner drawable.
        colorFilter = cf;
    }

    public void setEmotImgSpanCallback(EmotImgSpan.EmotImgSpanCallback emotImgSpanCallback) {
        // A null callback is ignored and any earlier callback is kept.
        if (emotImgSpanCallback != null)
            callbackRef = new SoftReference<EmotImgSpan.EmotImgSpanCallback>(emotImgSpanCallback);
    }
}
