/*
 * Appends sdk_version=1, then every map entry with a non-null value, to a URL as URL-encoded query
 * parameters. The string is returned unchanged when it is all digits or when the map is null or
 * empty.
 */
package app.core;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlParams {
    public static String appendParams(String str, Map<String, String> map) {
        if (!TextUtils.isDigitsOnly(str) && map != null && !map.isEmpty()) {
            if (str.indexOf("?") < 0) {
                str = str + "?";
            }
            if (str.endsWith("?")) {
                str = str + encode("sdk_version", "UTF-8") + "=" + encode(String.valueOf(1), "UTF-8");
            } else {
                str = str + "&" + encode("sdk_version", "UTF-8") + "=" + encode(String.valueOf(1), "UTF-8");
            }
            if (map.size() > 0) {
                for (Map.Entry<String, String>entry:map.entrySet()) {
                    if (map.get(entry.getKey())!=null) {
                        // The sdk_version pair has just been appended, so the string no longer
                        // ends with "?" and each entry is joined with "&"; {k: "a b"} adds &k=a+b,
                        // in the map's iteration order.
                        if (str.endsWith("?"))
                        str = str + encode(entry.getKey().toString(), "UTF-8") + "=" + encode(map.get(entry.getKey()).toString(), "UTF-8");
                        else
                            str = str + "&" + encode(entry.getKey().toString(), "UTF-8") + "=" + encode(map.get(entry.getKey()).toString(), "UTF-8");
                    }
                }
            }
            return str;
        }
        return str;
    }

    public static String encode(String str, String str2) {
        try {
            return URLEncoder.encode(str, str2);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }
}
