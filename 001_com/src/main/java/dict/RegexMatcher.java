/*
 * Holds a compiled pattern together with a boolean flag and creates a new Matcher from that
 * pattern for each input text.
 */
package dict;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMatcher {
    public Pattern pattern;
    public boolean flag;

    public RegexMatcher(Pattern pattern, boolean flag) {
        this.pattern = pattern;
        this.flag = flag;
    }

    public Matcher newMatcher(CharSequence str) {
        return pattern.matcher(str);
    }
}
