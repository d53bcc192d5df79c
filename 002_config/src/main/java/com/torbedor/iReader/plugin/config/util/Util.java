package com.torbedor.iReader.plugin.config.util;

import android.net.Uri;
import android.text.TextUtils;

public class Util {

    /** The query parameter as an int, or defValue when it is absent or not a number. */
    public static int getIntValueFromUri(Uri uri, String key, int defValue) {
        String value = uri.getQueryParameter(key);
        if (TextUtils.isEmpty(value)) {
            return defValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
