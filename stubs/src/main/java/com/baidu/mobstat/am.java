// Stand-in for the Baidu statistics Base64 helper (com.baidu.mobstat.am, a shrunk name).
package com.baidu.mobstat;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class am {
    private am() {
    }

    public static String a(byte[] bytes, boolean urlSafe) {
        return Base64.encodeToString(bytes, urlSafe ? Base64.URL_SAFE | Base64.NO_WRAP : Base64.NO_WRAP);
    }

    public static String a(byte[] bytes, String charset, boolean urlSafe) {
        byte[] encoded = Base64.encode(bytes, urlSafe ? Base64.URL_SAFE | Base64.NO_WRAP : Base64.NO_WRAP);
        try {
            return new String(encoded, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(encoded);
        }
    }
}
