/*
 * Shared precompiled matchers for HTML entities, title, body, charset, pre blocks, layout tags and
 * line breaks, plus a helper that trims a string and its edge line breaks. Each matcher is built
 * on an empty input, so a caller must reset it with the text before matching. The fields are
 * static, so that matcher state is shared by every caller. In titlePattern the greedy .* does not
 * cross line breaks, so a title must open and close on one line.
 */
package app.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlPatterns {

    /** Precompiled patterns for common operations. */
    public static final Matcher nbspPattern = Pattern.compile("\\&nbsp;", Pattern.CASE_INSENSITIVE).matcher("");
    public static final Matcher gtPattern = Pattern.compile("\\&gt;", Pattern.CASE_INSENSITIVE).matcher("");
    public static final Matcher ltPattern = Pattern.compile("\\&lt;", Pattern.CASE_INSENSITIVE).matcher("");
    public static final Matcher quotPattern = Pattern.compile("\\&quot;", Pattern.CASE_INSENSITIVE).matcher("");
    /**
     * Matches only the numeric form "&#39;".
     */
    public static final Matcher aposPattern = Pattern.compile("\\&\\#39;", Pattern.CASE_INSENSITIVE).matcher("");

    // Look for title tags
    public static final Matcher titlePattern = Pattern.compile("<\\s*title\\s*>.*<\\s*/title\\s*>", Pattern.CASE_INSENSITIVE).matcher("");
    // Look for the start of the body
    public static final Matcher bodyTagPattern = Pattern.compile("<\\s*body\\s*", Pattern.CASE_INSENSITIVE).matcher("");
    // Look for character encoding
    public static final Matcher charsetPattern = Pattern.compile("charset\\s*=(\\s*|\")", Pattern.CASE_INSENSITIVE).matcher("");

    // Try to find a pre block
    public static final Matcher preOpenPattern = Pattern.compile("<\\s*pre\\s*>", Pattern.CASE_INSENSITIVE).matcher("");
    /**
     * The greedy .*> runs to the last > on the line, so text after the closing tag on that line is
     * part of the match.
     */
    public static final Matcher preClosePattern = Pattern.compile("<\\s*\\/pre\\s*.*>", Pattern.CASE_INSENSITIVE).matcher("");
    public static final Matcher leadingSpacePattern = Pattern.compile("^\\s+").matcher("");
    public static final Matcher spaceOrTabPattern = Pattern.compile("( |\t)").matcher("");

    /**
     * Whitespace is required after the tag name, so a bare <td> with no attributes does not match
     * while <td class=x> does.
     */
    public static final Matcher layoutTagPattern = Pattern.compile("<\\s*(table|td|div)\\s", Pattern.CASE_INSENSITIVE).matcher("");
    /**
     * Width must have a non-word character on each side: " width=" matches, but "maxwidth=" does
     * not.
     */
    public static final Matcher widthAttrPattern = Pattern.compile("\\Wwidth\\W", Pattern.CASE_INSENSITIVE).matcher("");
    public static final Matcher newlinePattern = Pattern.compile("(\\r\\n|\\r|\\n)", Pattern.CASE_INSENSITIVE).matcher("");

    // Trim, then strip leading and trailing line breaks
    public static String trimNewlines(String content) {
        // A null content throws here. For " \nabc\r\n" the result is "abc".
        content = content.trim();

        int i = 0;
        int l = content.length();
        while (i < l) {
            char c = content.charAt(i);
            if ('\r' != c && '\n' != c) {
                break;
            }
            i++;
        }
        if (i >= l) {
            return "";
        }
        if (i > 0) {
            content = content.substring(i);
        }
        // trim end
        i = content.length() - 1;
        while (i >= 0) {
            char c = content.charAt(i);
            if ('\r' != c && '\n' != c) {
                break;
            }
            i--;
        }
        if (i < 0) {
            return "";
        }
        return content.substring(0, i + 1);
    }
}
