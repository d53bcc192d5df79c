// Stand-in for the libwebp JNI binding (com.google.webp.libwebpJNI): decodes through Android's own WebP decoder.
package com.google.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public final class libwebpJNI {
    private libwebpJNI() {
    }

    /** Reads width and height; returns 1 when the data could be read as an image, else 0. */
    public static int webPGetInfo(byte[] data, long length, int[] width, int[] height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, (int) length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return 0;
        }
        width[0] = options.outWidth;
        height[0] = options.outHeight;
        return 1;
    }

    /** Decodes into the given bitmap, scaled to its size; false when the data cannot be decoded. */
    public static boolean webPDecodeRGB565ToBitmap(byte[] data, long length, int[] width, int[] height, Bitmap target) {
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, (int) length);
        if (decoded == null || target == null || !target.isMutable()) {
            return false;
        }
        width[0] = decoded.getWidth();
        height[0] = decoded.getHeight();
        new Canvas(target).drawBitmap(Bitmap.createScaledBitmap(decoded, target.getWidth(), target.getHeight(), true), 0, 0, null);
        return true;
    }

    /** Decodes to ARGB pixels, row by row; null when the data cannot be decoded. */
    public static int[] webPDecodeRGBA(byte[] data, long length, int[] width, int[] height) {
        Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, (int) length);
        if (decoded == null) {
            return null;
        }
        int w = decoded.getWidth();
        int h = decoded.getHeight();
        int[] pixels = new int[w * h];
        decoded.getPixels(pixels, 0, w, 0, 0, w, h);
        width[0] = w;
        height[0] = h;
        return pixels;
    }
}
