/*
 * ExclusionFilter whose checks are exact, case-sensitive lookups of the whole URL string in hash
 * sets.
 */
package app.core;

import java.util.HashMap;
import java.util.HashSet;

public class RuleSetFilter extends ExclusionFilter {

    public RuleSetFilter(HashSet<String> allowedSet, HashMap<String, HashSet<String>> map) {
        super(allowedSet, map);
    }

    @Override
    public boolean isAllowedIn(HashSet<String> set, String url) {
        return set.contains(url);
    }

    @Override
    public boolean isAllowed(String url) {
        // allowedSet is the set passed to the constructor and stored by the superclass.
        return allowedSet.contains(url);
    }
}
