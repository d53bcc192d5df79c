/*
 * Static entry point that forwards each call to one DictSearch shared across the process. Call
 * initDict first so lookups use the data folder rather than the external-storage defaults.
 */
package com.torbedor.iReader.dict;

import app.core.WordLookupCallback;

public class DictWrapper {
    private static WordLookupCallback lookup = new DictSearch();

    public static void pronounceWord(String text) {
        lookup.showWordCard(text);
    }

    public static void initDict(String dataDir, boolean isInternal) {
        lookup.initDict(dataDir, isInternal);
    }

    public static void translateWord(String word, TranslateWordListener listener) {
        lookup.translateWord(word, listener);
    }

    public static String generateBaikeSearchUrl(String word) {
        return lookup.generateBaikeSearchUrl(word);
    }

    public static String generateIcibaSearchUrl(String word) {
        return lookup.generateIcibaSearchUrl(word);
    }
}
