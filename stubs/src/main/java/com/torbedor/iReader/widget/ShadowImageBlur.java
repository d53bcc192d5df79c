// Stands in for the native image blur library behind widget/ImageBlur (libJNI_ImageBlur, absent): a box blur in Java.
package com.torbedor.iReader.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric shadow of ImageBlur: the natives blur the pixels with a box of the given radius. */
@Implements(ImageBlur.class)
public class ShadowImageBlur {

    /** The class's own static setup, without loading the native library. */
    @Implementation
    protected static void __staticInitializer__() {
        ImageBlur.decodeOptions = new BitmapFactory.Options();
        ImageBlur.sampleSize = 16;
        ImageBlur.decodeOptions.inSampleSize = ImageBlur.sampleSize;
    }

    @Implementation
    protected static void blurBitMap(Bitmap bitmap, int blurRadius) {
        if (bitmap == null || !bitmap.isMutable()) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] colors = new int[w * h];
        bitmap.getPixels(colors, 0, w, 0, 0, w, h);
        blurIntArray(colors, w, h, blurRadius);
        bitmap.setPixels(colors, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected static void blurIntArray(int[] colors, int w, int h, int blurRadius) {
        int[] out = new int[colors.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = Math.max(0, y - blurRadius); dy <= Math.min(h - 1, y + blurRadius); dy++) {
                    for (int dx = Math.max(0, x - blurRadius); dx <= Math.min(w - 1, x + blurRadius); dx++) {
                        int c = colors[dy * w + dx];
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        n++;
                    }
                }
                out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        System.arraycopy(out, 0, colors, 0, colors.length);
    }
}
