/*
 * Builds log text by concatenation; logPairs first turns alternating name and value arguments into
 * JSON text.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public class StatLogger {
    public static PlaceholderMarker defaultSink = new PlaceholderMarker() {};
    public static PlaceholderMarker sink = defaultSink;

    public static void logStrings(String... params) {
        joinStrings(params);
    }

    public static void logPairs(String prefix, Object... pairs) {
        JSONObject object = new JSONObject();
        int length = pairs.length;
        // Each name needs a value, so an odd count such as ("a", 1, "b") throws.
        if (length % 2 != 0) throw new IllegalArgumentException();
        for (int i = 0; i < length; i += 2) {
            try {
                // Both sides go through String.valueOf, so null becomes "null" and 1 is stored as
                // "1".
                object.put(String.valueOf(pairs[i]), String.valueOf(pairs[i + 1]));
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        joinStrings(new String[]{object.toString()});
    }

    public static String joinStrings(String[] params) {
        // The capacity of 400 is only a presize; longer text still grows, and an empty array gives
        // "".
        StringBuilder sb = new StringBuilder(400);
        for (String param : params) {
            sb.append(param);
        }
        return sb.toString();
    }

}
