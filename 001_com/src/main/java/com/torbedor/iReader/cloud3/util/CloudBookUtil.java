package com.torbedor.iReader.cloud3.util;

import android.app.Activity;

/**
 * The cloud-book open helper under the name its callers use.
 */
public class CloudBookUtil extends OpenBookUtil {

    public static boolean interceptOpen(Activity activity, int bookId, String appName, int format, String filePath) {
        return reAddToShelf(activity, bookId, appName, format, filePath);
    }
}
