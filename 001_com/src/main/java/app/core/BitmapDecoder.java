/*
 * Decodes bitmaps from byte arrays, files or streams, optionally fitting them into a requested box
 * with the aspect ratio kept. A bounds-only pass reads the source size. computeTargetDimension
 * then derives each target side, and calculateInSampleSize picks a power-of-two subsampling for
 * the real decode. A final createScaledBitmap runs only if the decoded image still exceeds the
 * target. Decode failures, including errors such as OutOfMemoryError, trigger System.gc and yield
 * null.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torbedor.iReader.cache.CacheUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {


    /**
     * Returns the target size for the "expected" side. A zero expectation on one side means it
     * follows the source aspect ratio. For a box of 200x200 with a 400x800 source, the width call
     * gets ratio 800/400=2; 2*200=400 exceeds 200, so it returns 200/2=100. The swapped height
     * call gets ratio 0.5 and returns 200, giving 100x200.
     */
    private static int computeTargetDimension(int expectedWidth, int expectedHeight, int actualWidth, int actualHeight) {
        if (expectedWidth == 0 && expectedHeight == 0) {
            return actualWidth;
        }
        return expectedWidth == 0 ? (int) (actualWidth * ((double) expectedHeight / actualHeight)) : expectedHeight == 0 ? expectedWidth : ((double) actualHeight / actualWidth) * expectedWidth > expectedHeight ? (int) (expectedHeight / ((double) actualHeight / actualWidth)) : expectedWidth;
    }


    /**
     * Returns the largest power of two not above the smaller of the two source/target ratios, and
     * never less than 1. For 400x800 to 100x200 the ratio is 4: the loop goes 1, 2, 4, and stops
     * at 8, returning 4. For 300x600 to 100x200 the ratio is 3, which gives 2.
     */
    public static int calculateInSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        double ratio = Math.min(((double) srcWidth) / ((double) dstWidth), ((double) srcHeight) / ((double) dstHeight));
        float sampleSize = 1.0f;
        while (true) {
            float doubled = 2.0f * sampleSize;
            if (doubled <= ratio) {
                sampleSize = doubled;
            } else {
                return (int) sampleSize;
            }
        }
    }


    /**
     * A zero width or height skips resizing and decodes at full size; only that path applies the
     * requested Bitmap.Config.
     */
    public static Bitmap decodeByteArray(byte[] data, Bitmap.Config config, int width, int height) {
        Bitmap bitmap;
        Bitmap scaledBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            if (width == 0 || height == 0) {
                options.inPreferredConfig = config;
                return BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
            // The bounds-only decode returns no bitmap but fills outWidth and outHeight, which the
            // sizing below needs.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int outWidth = options.outWidth;
            int outHeight = options.outHeight;
            int computeTargetDimension = computeTargetDimension(width, height, outWidth, outHeight);
            // The arguments are swapped so the same helper yields the height for the same
            // aspect-preserving box.
            int computeTargetDimension2 = computeTargetDimension(height, width, outHeight, outWidth);
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(outWidth, outHeight, computeTargetDimension, computeTargetDimension2);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (computeTargetDimension != 0) {
                width = computeTargetDimension;
            }
            if (computeTargetDimension2 != 0) {
                height = computeTargetDimension2;
            }
            // Subsampling by a power of two can overshoot the target. For example, 300x600 at
            // sample size 2 decodes to 150x300, which is still above 100x200 and so gets scaled.
            // An exact fit, such as 400x800 at size 4 giving 100x200, is returned as is.
            if (bitmap == null || (bitmap.getWidth() <= width && bitmap.getHeight() <= height)) {
                return bitmap;
            }
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // The intermediate bitmap is recycled once the scaled copy exists, so only the copy is
            // returned.
            bitmap.recycle();
        } catch (Throwable th) {
            System.gc();
        }
        // Stays null if the Throwable came before createScaledBitmap returned.
        return scaledBitmap;
    }


    public static Bitmap decodeFile(String path, Bitmap.Config config, int width, int height) {
        try {
            Bitmap bitmap;
            // A null, empty or nonexistent path returns null before any decoding.
            if (path == null || path.equals("") || !new File(path).exists()) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (width == 0 || height == 0) {
                options.inPreferredConfig = config;
                bitmap = BitmapFactory.decodeFile(path, options);
            } else {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int outWidth = options.outWidth;
                int outHeight = options.outHeight;
                int computeTargetDimension = computeTargetDimension(width, height, outWidth, outHeight);
                int computeTargetDimension2 = computeTargetDimension(height, width, outHeight, outWidth);
                options.inJustDecodeBounds = false;
                options.inSampleSize = calculateInSampleSize(outWidth, outHeight, computeTargetDimension, computeTargetDimension2);
                bitmap = BitmapFactory.decodeFile(path, options);
                Bitmap decoded = bitmap;
                if (computeTargetDimension != 0) {
                    width = computeTargetDimension;
                }
                if (computeTargetDimension2 != 0) {
                    height = computeTargetDimension2;
                }
                // Same rule as decodeByteArray: the image is scaled only when the decoded size
                // exceeds the target on either side.
                if (decoded != null && (decoded.getWidth() > width || decoded.getHeight() > height)) {
                    bitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
                    decoded.recycle();
                }
            }
            return bitmap;
        } catch (Throwable th) {
            System.gc();
            return null;
        }
    }

    /**
     * A null stream throws inside the try, is caught, and yields null. On every path the stream is
     * closed here.
     */
    public static Bitmap decodeStream(InputStream inputStream, Bitmap.Config config, int width, int height) {
        Bitmap bitmap;
        try {
            // available() serves only as the length passed to readFully.
            bitmap = decodeByteArray(CacheUtils.readFully(inputStream, inputStream.available()), config, width, height);
        } catch (Throwable th) {
            try {
                System.gc();
            } catch (Throwable gcError) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        return null;
                    }
                }
                throw gcError;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            return null;
        }
        try {
            inputStream.close();
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }
}
