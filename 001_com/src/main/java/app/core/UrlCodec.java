/*
 * Percent-encodes and decodes strings as UTF-8 with URLEncoder and URLDecoder, then adjusts
 * encoder output with a fixed replacement table. Null input throws IllegalArgumentException, and
 * an unsupported charset yields an empty string.
 */
package app.core;

import androidx.collection.ArrayMap;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

public class UrlCodec {
    private static String CHARSET = "UTF-8";

    /**
     * Turns form-style encoder output into stricter percent-encoding: * becomes %2A, + (an encoded
     * space) becomes %20, and %7E becomes ~.
     */
    private static final Map<String, String> REPLACEMENTS;

    static {
        Map<String, String> replacements = new ArrayMap<>();
        replacements.put("*", "%2A");
        replacements.put("+", "%20");
        replacements.put("%7E", "~");
        REPLACEMENTS = Collections.unmodifiableMap(replacements);
    }

    private UrlCodec() {
    }

    public static String encode(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Cannot encode null object");
        }

        String encoded = "";
        try {
            encoded = URLEncoder.encode(value, CHARSET);

            // Example: "a b*~" encodes to "a+b*%7E", and the loop turns it into "a%20b%2A~". No
            // replacement creates another's key, so ArrayMap order does not matter.
            for (Map.Entry<String, String> replace : REPLACEMENTS.entrySet()) {
                encoded = replaceLiteral(encoded, replace.getKey(), replace.getValue());
            }
        } catch (UnsupportedEncodingException e) {
        }

        return encoded;
    }

    public static String decode(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Cannot decode null object");
        }

        String decoded = "";
        try {
            decoded = URLDecoder.decode(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
        }

        return decoded;
    }

    private static String replaceLiteral(String orig, String target, String replacement) {
        // Pattern.quote makes * and + match literally, not as regex operators.
        return orig.replaceAll(Pattern.quote(target), replacement);
    }
}
