/*
 * Declares a single lookup of a string result from a key and a list of string pairs.
 */
package app.core;

import android.util.Pair;

import java.util.List;

public interface PairLookup {
    String lookup(String key, List<Pair<String, String>> value);
}
