/*
 * Holds timing and size constants for danmu display, with helpers to load an avatar icon, test
 * whether a time window has passed and build a random ordering. The pixel constants are computed
 * from the app context when the class is first loaded, so APP must already have a context then.
 */
package com.torbedor.iReader.cartoon.danmu.Util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.IconImageView;

import java.util.Random;

public class DanmuUtil {
    public static final long CACHE_EXPIRE_MS = 1000 * 60 * 5;
    public static final long DEFAULT_SHOW_DURATION_MS = 4000;
    public static final long MEDIUM_DELAY_MS = 500;
    public static final long BUBBLE_DELAY_MS = 6000;
    public static final int MAX_LINES = 12;
    public static final int AVATAR_SIZE_PX = Util.dipToPixel(APP.getAppContext(), 34);
    public static final float ROTATION_DEGREES = 360.0f;
    public static final long FRAME_INTERVAL_MS = 350;
    public static final int PADDING_PX = Util.dipToPixel(APP.getAppContext(), 5);
    public static final int MARGIN_PX = Util.dipToPixel(APP.getAppContext(), 14);
    public static final long DANMU_SHOW_DURATION_MS = 4000;
    public static final int HEIGHT_PX = Util.dipToPixel(APP.getAppContext(), 40);
    public static final long LONG_DELAY_MS = 8000;

    /**
     * Runs on the application handler: a valid cached bitmap at the icon's local path is set
     * directly; otherwise the image is downloaded as RGB_565 and set when it arrives. An empty url
     * does nothing, and download errors are ignored.
     */
    public static void setIconAsync(final IconImageView view, final String url) {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (!TextUtils.isEmpty(url)) {
                    String localPath = PluginRely.getDownloadFullIconPathHashCode(url);
                    Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(localPath);
                    if (BitmapUtil.isInvalid(bitmap)) {//bitmap 无效
                        PluginRely.volleyGetWh(new ImageListener() {
                            @Override
                            public void onResponse(final ImageContainer response, final boolean isFromCache) {
                                if (!BitmapUtil.isInvalid(response.mBitmap) && view != null) {
                                    view.setImage(response.mBitmap, true);
                                }
                            }

                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                            }
                        }, url, localPath, 0, 0, Bitmap.Config.RGB_565);
                    } else {
                        if (view != null) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                }
            }
        });
    }

    /**
     * True only strictly after start plus duration: start 1000 with duration 4000 gives false at
     * 5000 and true at 5001.
     */
    public static boolean checkTime(long startMs, long durationMs) {
        long currentMs = System.currentTimeMillis();
        long endTime = startMs + durationMs;

        return currentMs > endTime;
    }

    /**
     * Returns the numbers 0 to numItems - 1 in random order; swaps keep every value exactly once,
     * so 3 items may give [2, 0, 1]. Zero gives an empty array, and a negative count throws when
     * the array is made.
     */
    public static int[] generateRandomDelays(int numItems) {

        int[] results = new int[numItems];

        //create a list one entry for each item e.g. [0,1,2]
        for (int i = 0; i < results.length; i++) {
            results[i] = i;
        }

        //now shuffle the list in place
        Random random = new Random();
        for (int i = 0; i < numItems; i++) {
            // The loop only runs when numItems is positive, so nextInt never gets 0.
            int pos = random.nextInt(numItems);
            int tmp = results[i];
            results[i] = results[pos];
            results[pos] = tmp;
        }

        return results;
    }
}
