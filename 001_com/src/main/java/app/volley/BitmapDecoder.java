/*
 * Decodes bitmaps from streams, byte arrays and file paths, optionally shrunk to fit a target box.
 * If either target dimension is zero, the image is decoded once at full size with the requested
 * config. Otherwise a bounds-only pass reads the source size, and computeTargetSize fits the box
 * to the source aspect ratio. computeSampleSize then picks a power-of-two subsampling, and
 * createScaledBitmap trims any remaining excess. decodeStream buffers the stream and hands the
 * bytes to decodeByteArray, and caught errors, out-of-memory included, produce null after a GC
 * request.
 */
package app.volley;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {

    /**
     * Reads the whole stream into memory before decoding, so the box rules of decodeByteArray
     * apply. The stream is closed on every path, and an IOException while closing turns the result
     * into null even after a successful decode.
     */
    public static Bitmap decodeStream(InputStream is, Bitmap.Config config, int tagWidth, int tagHeight) {
        Bitmap image = null;
        try {
            byte[] data = readBytes(is, is.available());
            image = decodeByteArray(data, config, tagWidth, tagHeight);
        } catch (Throwable error) {
            // Any error, OutOfMemoryError included, leaves image null; System.gc only asks the VM
            // to reclaim memory.
            System.gc();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    image = null;
                }
            }
        }

        return image;
    }

    private static byte[] readBytes(InputStream is, int sizeHint) throws IOException {
        // available() is only a sizing hint, and the loop reads to end of stream whatever it
        // reports; the floor of 32 covers a report of 0.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(sizeHint, 32));
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static Bitmap decodeFile(String path, Bitmap.Config config, int tagWidth, int tagHeight) {
        Bitmap image = null;
        try {
            if (path == null || path.equals("")) {
                return image;
            }

            File file = new File(path);
            if (!file.exists()) return image;

            if (tagWidth == 0 || tagHeight == 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPreferredConfig = config;
                image = BitmapFactory.decodeFile(path, opts);
                return image;
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds-only pass: no pixels are allocated and only outWidth and outHeight are filled
            // in, and the same options object is reused for the real decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);

            int srcWidth = opts.outWidth;
            int srcHeight = opts.outHeight;
            // The height call swaps the argument pairs so one routine fits both axes; for example,
            // a 400x200 source into a 100x100 box gives width 100 and height 50.
            final int newWidth = computeTargetSize(tagWidth, tagHeight, srcWidth, srcHeight);
            final int newHeight = computeTargetSize(tagHeight, tagWidth, srcHeight, srcWidth);

            opts.inJustDecodeBounds = false;
            // For the example above, 400/100 and 200/50 are both 4, so inSampleSize becomes 4.
            opts.inSampleSize = computeSampleSize(srcWidth, srcHeight, newWidth, newHeight);
            image = BitmapFactory.decodeFile(path, opts);

            int tWidth = newWidth != 0 ? newWidth : tagWidth;
            int tHeight = newHeight != 0 ? newHeight : tagHeight;
            // Sampling only divides by powers of two, so a bitmap still larger than the box on
            // either axis is rescaled to exactly tWidth by tHeight, and the larger copy is
            // recycled.
            if (image != null && (image.getWidth() > tWidth || image.getHeight() > tHeight)) {
                Bitmap tmImage = Bitmap.createScaledBitmap(image, tWidth, tHeight, true);
                image.recycle();
                image = tmImage;
            }
            return image;
        } catch (Throwable e) {
            System.gc();
        }
        return null;
    }

    public static Bitmap decodeByteArray(byte[] data, Bitmap.Config config, int tagWidth, int tagHeight) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap image = null;
        try {
            if (tagWidth == 0 || tagHeight == 0) {
                opts.inPreferredConfig = config;
                image = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                return image;
            }

            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int srcWidth = opts.outWidth;
            int srcHeight = opts.outHeight;
            final int newWidth = computeTargetSize(tagWidth, tagHeight, srcWidth, srcHeight);
            final int newHeight = computeTargetSize(tagHeight, tagWidth, srcHeight, srcWidth);

            opts.inJustDecodeBounds = false;
            opts.inSampleSize = computeSampleSize(srcWidth, srcHeight, newWidth, newHeight);
            image = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

            int tWidth = newWidth != 0 ? newWidth : tagWidth;
            int tHeight = newHeight != 0 ? newHeight : tagHeight;
            if (image != null && (image.getWidth() > tWidth || image.getHeight() > tHeight)) {
                Bitmap tmImage = Bitmap.createScaledBitmap(image, tWidth, tHeight, true);
                image.recycle();
                image = tmImage;
            }
        } catch (Throwable error) {
            System.gc();
            image = null;
        }

        return image;
    }

    /**
     * Returns the largest power of two not above the smaller ratio, so neither axis falls below
     * its target. For example, 1000x600 into 300x100 gives ratios 3.33 and 6; the minimum is 3.33,
     * so the loop stops at 2. Ratios below 2 give 1.
     */
    public static int computeSampleSize(int srcWidth, int srcHeight, int targetWidth, int targetHeight) {
        // Using doubles here for the math ensures that we don't lose precision, even on sampling
        // dimensions that aren't powers of two.
        double widthSample = (double) srcWidth / (double) targetWidth;
        double heightSample = (double) srcHeight / (double) targetHeight;
        float sample = 1.0f;
        double maxSample = Math.min(widthSample, heightSample);
        while ((sample * 2.0f) <= maxSample) {
            sample *= 2.0f;
        }

        return (int) sample;
    }

    /**
     * Fits the first axis while keeping the source aspect ratio. Both targets zero keep the source
     * size, and a zero width is derived from tagHeight. A zero height keeps tagWidth, and
     * otherwise the width shrinks only when the box is too short for it.
     */
    public static int computeTargetSize(int tagWidth, int tagHeight, int srcWidth, int srcHeight) {
        int newWidth = tagWidth;
        if (tagWidth == 0 && tagHeight == 0) {
            newWidth = srcWidth;
        } else if (tagWidth == 0) {
            newWidth = (int) (srcWidth * (tagHeight / (double) srcHeight));
        } else if (tagHeight != 0) {
            double scale = srcHeight / (double) srcWidth;
            // Example: a 100x100 box with a 200x400 source gives scale 2; 100*2 = 200 exceeds 100,
            // so the width becomes 100/2 = 50.
            if (tagWidth * scale > tagHeight) {
                newWidth = (int) (tagHeight / scale);
            }
        }
        return newWidth;
    }
}
