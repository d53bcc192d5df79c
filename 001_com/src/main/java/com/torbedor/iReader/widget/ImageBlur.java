/*
 * Blurs bitmaps through a native library that is loaded when the class is initialized. Each helper
 * prepares a bitmap, either by decoding a file or resource at reduced size or by scaling, and then
 * passes it to the native blurBitMap, which blurs it in place. Some helpers then darken the result
 * with a translucent black layer.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import app.core.BitmapLoader;

public class ImageBlur {

    static {
        System.loadLibrary("JNI_ImageBlur");
    }

    public native static void blurIntArray(int[] colors, int w, int h, int blurRadius);

    public native static void blurBitMap(Bitmap bitmap, int blurRadius);

    public static Bitmap blur(Context context, Bitmap source, int blurRadius) {
        // A radius below 1 returns null; otherwise source is blurred in place and returned, not
        // copied.
        if (blurRadius < 1) {
            return null;
        }
        blurBitMap(source, blurRadius);
        return source;
    }

    /**
     * Shared decode options; the static block below runs after these fields are set, so
     * inSampleSize is 16 and images decode at one sixteenth of their width and height.
     */
    public static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    public static int sampleSize = 16;

    static {
        decodeOptions.inSampleSize = sampleSize;
    }

    public static Bitmap loadBlurredBitmap(Context context, String path, int radius) {
        if (radius < 1) {
            return null;
        }
        Bitmap bitmap = BitmapLoader.getInstance().decodeFromPathOrResource(path, decodeOptions);
        blurBitMap(bitmap, radius);
        // The blurred pixels are copied into a new ARGB_8888 bitmap so the darkening layer can be
        // drawn on it.
        Bitmap blurBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(blurBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawColor(Color.parseColor("#33000000"));
        return blurBitmap;
    }

    /**
     * Returns the decoded bitmap itself, blurred but not darkened.
     */
    public static Bitmap loadBlurredResource(Context context, int res, int radius) {
        if (radius < 1) {
            return null;
        }
        Bitmap bitmap = BitmapLoader.getInstance().decodeResourceWithOptionsFromContext(context, res, decodeOptions);
        blurBitMap(bitmap, radius);
        return bitmap;
    }

    public static Bitmap scaleAndBlur(Bitmap bitmap, int size, int radius) {
        // Scales to a size-by-size square without filtering, then blurs the scaled copy in place.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
        blurBitMap(scaledBitmap, radius);
        return scaledBitmap;
    }

    public static Bitmap blurScaled(Bitmap bitmap, int size, int offset, int radius) {
        // size is the target width and offset the target height.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, size, offset, false);
        Bitmap mOverlay = Bitmap.createBitmap(scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mOverlay);
        // Filling with black first turns transparent areas black before the blur.
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(scaledBitmap, 0, 0, null);
        blurBitMap(mOverlay, radius);
        new Canvas(mOverlay).drawColor(Color.parseColor("#44000000"));
        return mOverlay;
    }

    public static Bitmap blurSquare(Bitmap bitmap, int size, int radius) {
        return blurScaled(bitmap, size, size, radius);
    }
}
