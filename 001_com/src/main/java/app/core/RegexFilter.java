/*
 * Pairs a compiled pattern with an inverted flag. matcher only delegates to the pattern and
 * ignores inverted, so callers must apply the inversion themselves.
 */
package app.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexFilter
{
     public Pattern pattern;
     public boolean inverted;

    public RegexFilter(Pattern pattern, boolean inverted)
    {
        this.pattern = pattern;
        this.inverted = inverted;
    }

    public Matcher matcher(CharSequence input){
        return pattern.matcher(input);
    }

}
