/*
 * Decodes, reshapes and converts Android bitmaps for the rest of the app through a lazily created
 * singleton plus two static rounding helpers. Sampled decoding runs in two passes: a bounds-only
 * decode fills the options' outWidth and outHeight, calculateInSampleSize turns those into an
 * integer downscale factor, and a second decode with inJustDecodeBounds cleared produces the
 * pixels. Strings beginning with the raw or assets prefix are read from the app's assets, other
 * strings as file paths. Failures, including out-of-memory errors caught as Throwable, are
 * swallowed: most methods request a GC and return null, while toRoundCorners hands back its input.
 */
package app.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.FileInputStream;
import java.io.InputStream;

public class BitmapLoader {

    /**
     * Its nine characters are what substring(9) strips in readBounds and decodeFromPathOrResource;
     * the remainder is opened from the app's assets, not from resources.
     */
    public static final String RAW_PREFIX = "/res/raw/";
    /**
     * Eight characters long, matching the substring(8) in decodeFromPathOrResource.
     */
    public static final String ASSETS_PREFIX = "/assets/";

    private static volatile BitmapLoader instance;

    private BitmapLoader() {

    }

    /**
     * Double-checked locking: the volatile field makes the constructed instance visible to other
     * threads, and copying it once into a local avoids a second volatile read on the common path
     * where it already exists.
     */
    public static BitmapLoader getInstance() {
        BitmapLoader current = instance;
        if (current == null) {
            synchronized (BitmapLoader.class) {
                if (instance == null) {
                    instance = new BitmapLoader();
                }
                return instance;
            }
        }
        return current;
    }

    /**
     * 将一个位图生成圆角图
     *
     * @param bitmap 原位图
     * @param radius 圆角半径
     * @return 圆角位图
     */
    public static Bitmap toRoundCorners(Bitmap bitmap, float radius) {
        try {
            Bitmap result = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            int color = 0xffffffff;
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // Clear to fully transparent so pixels outside the rounded rectangle stay empty.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, radius, radius, paint);

            // SRC_IN keeps each source pixel only where the destination already has alpha, so the
            // bitmap shows through the white rounded shape and the corners stay transparent; the
            // white itself never appears in the result.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return result;
        } catch (Throwable e) {
            LOG.e(e);
        }

        // Reached only after a failure: the caller gets the unmodified input back, not null,
        // unlike getRoundedViewBitmap.
        return bitmap;
    }

    /**
     * 将一个view变成圆角位图
     *
     * @param view   要处理的View
     * @param radius 圆角半径
     * @return 圆角位图
     */
    public static Bitmap getRoundedViewBitmap(View view, float radius) {
        if (view == null) {
            return null;
        }

        int height = view.getHeight();
        int width = view.getWidth();

        // A view that has not been laid out reports zero size; return null early instead of
        // rendering an empty cache.
        if (height == 0 || width == 0) {
            return null;
        }

        // The drawing cache supplies a snapshot of the view's current pixels, which is then masked
        // the same way as in toRoundCorners.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        try {
            Bitmap bitmap = view.getDrawingCache();
            Bitmap result;
            result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            int color = 0xffffffff;
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, radius, radius, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            // Release the drawing cache once its pixels have been copied into result.
            view.setDrawingCacheEnabled(false);
            return result;
        } catch (Throwable e) {
            LOG.e(e);
        }

        return null;
    }

    /**
     * Two-pass decode: readBounds fills outWidth and outHeight without allocating pixels, the
     * sample size is derived from them, then the file is decoded for real. For example a 4000x3000
     * image requested at 800x600 is decoded with inSampleSize 5.
     */
    public Bitmap decodeSampledFile(String file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        options = readBounds(file, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return decodeFileWithOptions(file, options);
    }

    /**
     * Opens fileName as a plain file path; null opts decodes at full size with defaults. Any
     * error, including a missing file or an OutOfMemoryError, requests a GC, closes the stream if
     * it was opened and yields null.
     */
    public Bitmap decodeFileWithOptions(String fileName, BitmapFactory.Options opts) {
        InputStream is = null;
        Bitmap obj;
        try {
            is = new FileInputStream(fileName);
            obj = BitmapFactory.decodeStream(is, null, opts);
        } catch (Throwable e) {
            try {
                System.gc();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
                }
            }
            return null;
        }
        // Success path closes the stream here; close errors are ignored because the bitmap is
        // already decoded.
        try {
            is.close();
        } catch (Exception e) {
        }
        return obj;
    }

    /**
     * Bounds-only pass: forces inJustDecodeBounds so only the out fields are filled, then returns
     * the same options object. Any failure is swallowed after a GC request, so the return value
     * alone cannot tell a failed read from a good one.
     */
    public BitmapFactory.Options readBounds(String fileName, BitmapFactory.Options opts) {
        InputStream is = null;
        try {
            opts.inJustDecodeBounds = true;
            // Raw-prefixed names are looked up in the app's assets after the nine-character prefix
            // is removed; everything else is treated as a file path.
            if (fileName.startsWith(RAW_PREFIX)) {
                is = APP.getAppContext().getAssets().open(fileName.substring(9));
            } else {
                is = new FileInputStream(fileName);
            }
            BitmapFactory.decodeStream(is, null, opts);
            is.close();
        } catch (Throwable e) {
            System.gc();
        }
        return opts;
    }

    /**
     * Full-size decode: null options select BitmapFactory defaults.
     */
    public Bitmap decodeFile(String fileName) {
        return decodeFileWithOptions(fileName, null);
    }

    public Bitmap decodeResourceFromContext(Context context, int id) {
        return decodeResource(context.getResources(), id);
    }

    public Bitmap decodeSampledResourceFromContext(Context context, int id, int reqWidth, int reqHeight) {
        return decodeSampledResource(context.getResources(), id, reqWidth, reqHeight);
    }

    public Bitmap decodeResourceWithOptionsFromContext(Context context, int id, BitmapFactory.Options opts) {
        return decodeResourceWithOptions(context.getResources(), id, opts);
    }

    public Bitmap decodeResource(Resources res, int id) {
        return decodeResourceWithOptions(res, id, null);
    }

    /**
     * Same two-pass scheme as decodeSampledFile, but for a resource id: the first decodeResource
     * call only measures. Clearing inJustDecodeBounds before calculateInSampleSize is harmless
     * because the out fields are already set.
     */
    public Bitmap decodeSampledResource(Resources res, int id, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            BitmapFactory.decodeResource(res, id, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            return decodeResourceWithOptions(res, id, options);
        } catch (Throwable e) {
            System.gc();
            return null;
        }
    }

    /**
     * Single-pass resource decode; any Throwable, including running out of memory, becomes null
     * after a GC request.
     */
    public Bitmap decodeResourceWithOptions(Resources res, int id, BitmapFactory.Options opts) {
        try {
            return BitmapFactory.decodeResource(res, id, opts);
        } catch (Throwable e) {
            System.gc();
            return null;
        }
    }

    /**
     * Takes ownership of the stream: it is closed in every case, so callers must not reuse it.
     * Returns null when decoding throws or yields nothing.
     */
    public Bitmap decodeStream(InputStream is, BitmapFactory.Options opts) {
        Bitmap result = null;
        try {
            result = BitmapFactory.decodeStream(is, null, opts);
        } catch (Throwable e) {
            System.gc();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable e) {
                }
            }
        }
        return result;
    }


    /**
     * 从sd卡图片或资源里的图片按给定参数解码
     *
     * @param url 资源路径
     * @return 返回解码的图片
     */
    public Bitmap decodeFromPathOrResource(String url, BitmapFactory.Options opts) {
        Bitmap result = null;

        InputStream in = null;
        try {
            // An existing file wins over the prefixes. An empty url falls to the prefix checks,
            // which match nothing, so the result stays null; a null url throws inside startsWith
            // and ends in the catch block.
            if (!TextUtils.isEmpty(url) && FILE.isExist(url)) {
                return decodeFileWithOptions(url, opts);
            } else {
                // Raw and assets prefixes both resolve into the app's assets, stripped by 9 and 8
                // characters respectively; any other string leaves in null and the method returns
                // null.
                if (url.startsWith(RAW_PREFIX)) {
                    in = APP.getAppContext().getAssets().open(url.substring(9));
                } else if (url.startsWith(ASSETS_PREFIX)) {
                    in = APP.getAppContext().getAssets().open(url.substring(8));
                }
            }

            if (in != null) {
                result = BitmapFactory.decodeStream(in, null, opts);
            }
            return result;
        } catch (Throwable e) {
            System.gc();
            LOG.E("LOG", "decodeSampledBitmapFromResource内存溢出，如果频繁出现这个情况 可以尝试配置增加内存缓存大小");

        } finally {
            // Runs on every exit, including the early file return, where in is still null.
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
        return null;
    }

    /**
     * Renders the drawable at its intrinsic size; drawables without one report -1, which makes
     * createBitmap throw and the method return null.
     */
    public Bitmap drawableToBitmap(Drawable d) {
        try {
            int w = d.getIntrinsicWidth();
            int h = d.getIntrinsicHeight();

            // Non-opaque drawables need the alpha channel of ARGB_8888; fully opaque ones use the
            // smaller RGB_565 format.
            Bitmap bitmap = Bitmap.createBitmap(w, h, d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // setBounds must precede draw so the drawable fills exactly the new bitmap.
            d.setBounds(0, 0, w, h);
            d.draw(canvas);
            return bitmap;
        } catch (Exception ex) {

        }

        return null;
    }

    /**
     * The output is the bounding box of the rotated image, so a 100x50 bitmap turned by 90 degrees
     * comes back 50x100; filtering is on for smoother edges. Returns null on failure.
     */
    public Bitmap rotateBitmap(Bitmap bm, float degrees) {
        try {
            int width = bm.getWidth();
            int height = bm.getHeight();
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * 缩放图片
     *
     * @param oldBitmap 原图
     * @param newWidth  新宽度
     * @param newHigth  新高度
     * @return 缩放后的图
     */
    public Bitmap scaleBitmap(Bitmap oldBitmap, int newWidth, int newHigth) {
        // Scale factors come from float division so shrinking works: 200x100 to 100x100 gives
        // scaleX 0.5 and scaleY 1.0. Returns null if the bitmap is null or creation fails.
        try {
            int oldWidth = oldBitmap.getWidth();
            int oldHeight = oldBitmap.getHeight();
            float scaleX =  (float)newWidth / oldWidth;
            float scaleY =  (float)newHigth / oldHeight;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleX, scaleY);
            return Bitmap.createBitmap(oldBitmap, 0, 0, oldWidth, oldHeight, matrix, true);

        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Chooses the integer downscale factor from the bounds already in options. Images within the
     * requested size keep 1; otherwise a rounded side ratio is the start, raised until the sampled
     * pixel count is at most twice the requested area.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 图片原始高
        int outHeight = options.outHeight;
        //图片原始宽
        int outWidth = options.outWidth;
        int inSampleSize = 1;

        if (outHeight > reqHeight || outWidth > reqWidth) {

            // The axes are crossed: a landscape image is sized by its height ratio, a portrait or
            // square one by its width ratio.
            if (outWidth > outHeight) {
                inSampleSize = Math.round(outHeight / (float) reqHeight);
            } else {
                inSampleSize = Math.round(outWidth / (float) reqWidth);
            }

            //像素总数除以压缩比的平方不应超过请求面积的2倍
            final float totalPixels = outWidth * outHeight;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // Example: 4000x1000 requested at 1000x1000 starts at round(1000/1000) = 1; 4,000,000
            // pixels exceed the 2,000,000 cap, so it becomes 2, and 4,000,000 / 4 = 1,000,000 ends
            // the loop.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }
}
