/*
 * Parses a URL's query and fragment into a Bundle of decoded string pairs, returning an empty
 * Bundle for a malformed URL.
 */
package app.core;

import android.os.Bundle;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class UrlBundleParser {
    public static Bundle parse(String url) {
        try {
            URL mURL = new URL(url);
            Bundle mBundle = parseQuery(mURL.getQuery());
            // Fragment pairs are added last, so they override query keys of the same name:
            // ?a=1#a=2 yields a=2.
            mBundle.putAll(parseQuery(mURL.getRef()));
            return mBundle;
        } catch (MalformedURLException e) {
            return new Bundle();
        }
    }

    public static Bundle parseQuery(String str) {
        Bundle params = new Bundle();
        if (str != null) {
            for (String split : str.split("&")) {
                // Limit -1 keeps empty parts, so a bare key "b" maps to "", and in "a=b=c" only
                // "b" is kept as the value.
                String[] split2 = split.split("=", -1);
                params.putString(URLDecoder.decode(split2[0]),
                        split2.length > 1 ? URLDecoder.decode(split2[1]) : "");
            }
        }
        return params;
    }
}
