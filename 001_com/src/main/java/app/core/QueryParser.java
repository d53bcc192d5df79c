package app.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps scan state (input, position, token bounds) in fields, so one instance must run only one
 * parse at a time.
 */
public class QueryParser {

    private char[] input;

    /**
     * Current position.
     */
    private int position;

    /**
     * Maximum position after which scanning is not performed.
     */
    private int limit;

    /**
     * Start position of a token currently being scanned.
     */
    private int tokenStart;

    /**
     * End position of a token currently being scanned.
     */
    private int tokenEnd;

    /**
     * Flag indicating if the parser should transform characters of parsed
     * parameters' names to lower case. The default is <code>false</code>.
     */
    private boolean lowerCaseNames;

    /**
     * Checks if a character is within the passed array of separating
     * characters.
     *
     * @param ch         a character to be checked.
     * @param separators array of separating characters.
     * @return true if a character is within the separating characters, false
     * otherwise.
     */
    private boolean containsChar(char ch, final char[] separators) {
        boolean result = false;
        for (char separator : separators) {
            if (ch == separator) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A separator inside double quotes does not end the value, and a backslash stops the next
     * quote from toggling. With ';' as separator, a="x;y";b=1 gives a -> x;y. The backslash itself
     * is kept in the result.
     */
    private String readQuotedValue(final char[] separators) {
        tokenStart = position;
        tokenEnd = position;
        boolean quoted = false;
        boolean escaped = false;
        while (hasMoreChars()) {
            char ch = input[position];
            if (!quoted && containsChar(ch, separators)) {
                break;
            } else if (!escaped && ch == '"') {
                quoted = !quoted;
            }
            // Escaping lasts for exactly one character, so in \\" the second backslash is literal
            // and the quote still toggles.
            if (!escaped && ch == '\\') {
                escaped = true;
            } else {
                escaped = false;
            }
            tokenEnd++;
            position++;

        }

        // Trim white space and quotes
        return extractToken(true);
    }

    private String readToken(final char[] separators) {
        tokenStart = position;
        tokenEnd = position;
        while (hasMoreChars()) {
            char ch = input[position];
            if (containsChar(ch, separators)) {
                break;
            }
            tokenEnd++;
            position++;
        }

        // Trim white space
        return extractToken(false);
    }

    /**
     * Tells if there is more characters from given input to check.
     *
     * @return true if there are more characters.
     */
    private boolean hasMoreChars() {
        return position < limit;
    }

    /**
     * Returns null for an empty or all-whitespace token. Quotes are removed only when the token
     * starts and ends with one and has at least two characters: "a" becomes a, while a lone " is
     * kept.
     */
    private String extractToken(boolean trimQuotes) {
        // trim leading and trailing white space
        while (tokenStart < tokenEnd && Character.isWhitespace(input[tokenStart])) {
            tokenStart++;
        }
        while (tokenEnd > tokenStart && Character.isWhitespace(input[tokenEnd - 1])) {
            tokenEnd--;
        }

        if (trimQuotes) {
            // trim quotes
            if (tokenEnd - tokenStart >= 2
                    && input[tokenStart] == '"'
                    && input[tokenEnd - 1] == '"'
            ) {
                tokenStart++;
                tokenEnd--;
            }
        }

        // extract token
        return tokenEnd > tokenStart ? new String(input, tokenStart, tokenEnd - tokenStart) : null;
    }

    public Map<String, String> parse(final String str, char separator) {
        // Null input yields a new empty map, never null.
        if (str == null) {
            return new HashMap<>();
        }
        return parse(str.toCharArray(), separator);
    }

    /**
     * Uses whichever separator appears earliest in str. If none appear, or str is null, the first
     * array entry is used. With {';','&'}, "a=1&b=2;c" is split on '&'.
     */
    public Map<String, String> parseWithAnyDelimiter(String str, char[] separators) {
        if (separators == null || separators.length == 0) {
            return new HashMap<>();
        }
        char separator = separators[0];
        if (str != null) {
            // Find the first separator
            int min = str.length();
            for (char separatorChar : separators) {
                int i = str.indexOf(separatorChar);
                if (i != -1 && i < min) {
                    min = i;
                    separator = separatorChar;
                }
            }
        }
        return parse(str, separator);
    }

    public boolean isLowerCaseNames() {
        return lowerCaseNames;
    }

    public Map<String, String> parse(final char[] str, char separator) {
        if (str == null) {
            return new HashMap<>();
        }
        return parseRange(str, 0, str.length, separator);
    }

    public Map<String, String> parseRange(final char[] str, int offset, int length, char separator) {
        if (str == null) {
            return new HashMap<>();
        }
        HashMap<String, String> params = new HashMap<>();
        this.input = str;
        this.position = offset;
        this.limit = offset + length;

        while (hasMoreChars()) {
            // A name ends at '=' or at the separator. A name with no '=' maps to null, so "a&b=1"
            // gives {a=null, b=1}.
            String name = readToken(new char[]{'=', separator});
            String value = null;
            if (hasMoreChars() && input[position] == '=') {
                position++;
                value = readQuotedValue(new char[]{separator});
                if (value != null) {
                    try {
                        // Decoding happens after the quotes are trimmed. If decoding throws, the
                        // undecoded value is kept.
                        value = UrlCodec.decode(value);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            // Consumes the separator so the next pass starts at the following name.
            if (hasMoreChars() && input[position] == separator) {
                position++;
            }
            // Empty names are dropped. For a repeated name, the last value wins.
            if (name != null && name.length() > 0) {
                if (this.lowerCaseNames) {
                    // Uses a fixed locale so the result does not depend on the device language;
                    // Turkish dotted/dotless i is the usual case.
                    name = name.toLowerCase(Locale.ENGLISH);
                }
                params.put(name, value);
            }
        }
        return params;
    }

    public void setLowerCaseNames(boolean lowerCaseNames) {
        this.lowerCaseNames = lowerCaseNames;
    }

}
