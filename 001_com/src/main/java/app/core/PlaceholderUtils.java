/*
 * Substitutes values for keys wrapped in a delimiter, $$ by default, inside a string. Keys are
 * either given by the caller or found by scanning the text, and each is then replaced literally
 * wherever it occurs.
 */
package app.core;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class PlaceholderUtils {
    public static final String DELIMITER = "$$";

    public static String replaceKeys(String content, Map<String, String> keysMap, Set<String> keys) {
        String result = content;
        for (String key : keys) {
            if (keysMap.containsKey(key)) {
                String value = keysMap.get(key);
                if (value == null) {
                    value = "";
                }
                // \Q..\E makes the delimiter and key literal in the pattern and quoteReplacement
                // keeps $ and \ in the value literal; keys missing from the map stay untouched and
                // a null value becomes empty.
                result = result.replaceAll("\\Q$$" + key + "$$\\E", Matcher.quoteReplacement(value));
            }
        }
        return result;
    }

    public static String replacePlaceholders(String content, Map<String, String> keysMap) {
        String delimiter = "$$";
        return replaceWithDelimiter(content, delimiter, keysMap);
    }

    public static String replaceWithDelimiter(String content, String delimiter, Map<String, String> keysMap) {
        String result = content;
        for (String key : extractKeys(result, delimiter)) {
            if (keysMap.containsKey(key)) {
                String value = keysMap.get(key);
                if (value == null) {
                    value = "";
                }
                result = result.replaceAll("\\Q" + delimiter + key + delimiter + "\\E", Matcher.quoteReplacement(value));
            }
        }
        return result;
    }

    public static Set<String> extractKeys(String content, String delimiter) {
        Set<String> keys = new HashSet();
        int fromIndex;
        // Pairs delimiters left to right: for "a$$x$$b$$y$$" the scan finds x between positions 3
        // and 4, resumes at 6 and finds y, while b, lying between two pairs, is not taken as a
        // key.
        for (int i = 0; i < content.length(); i = (fromIndex + delimiter.length())) {
            int indexOf = content.indexOf(delimiter, i);
            int start = indexOf;
            if (indexOf == -1) {
                break;
            }
            indexOf = content.indexOf(delimiter, start + delimiter.length());
            fromIndex = indexOf;
            // An unmatched opening delimiter ends the scan; "$$$$" yields an empty key.
            if (indexOf == -1) {
                break;
            }
            keys.add(content.substring(start + delimiter.length(), fromIndex));
        }
        return keys;
    }
}
