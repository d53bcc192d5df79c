/*
 * Finds matches of a word that stand alone as whole words, where only ASCII letters and hyphens
 * count as word characters. indexOfWord scans forward from a start index, skips to each occurrence
 * of the word's first character, and checks both neighbours of a full match. findAllWords calls it
 * again one past each hit and collects the offsets.
 */
package app.core;

import java.util.Arrays;

public class WordSearch {

    /**
     * Returns null for null input or a word longer than the text. For example, "a cat-dog cat"
     * with "cat" gives [10], because the hit at 2 is followed by a hyphen.
     */
    public static int[] findAllWords(String str, String word) {
        if (str == null || word == null) {
            return null;
        } else if (str.length() < word.length()) {
            return null;
        }
        int wordLength = word.length();

        // Sized to the number of possible start offsets, which also caps the count when an empty
        // word matches at every position.
        int[] indexes = new int[str.length() - wordLength + 1];
        int lastIndex = 0;
        int count = 0;
        lastIndex = indexOfWord(str, word, lastIndex);
        while (lastIndex > -1 && count < indexes.length) {
            indexes[count] = lastIndex;
            ++count;

            lastIndex = indexOfWord(str, word, lastIndex + 1);
        }
        return Arrays.copyOfRange(indexes, 0, count);
    }

    public static int indexOfWord(String str, String word, int fromIndex) {
        int str_len = str.length();
        int word_len = word.length();
        // Past the end of the text only an empty word matches, and it matches at str_len.
        if (fromIndex >= str_len) {
            return (word_len == 0 ? str_len : -1);
        }
        if (fromIndex < 0) {
            fromIndex = 0;
        }
        if (word_len == 0) {
            return fromIndex;
        }
        char first = word.charAt(0);

        int max = str_len - word_len;
        for (int i = fromIndex; i <= max; i++) {
            if (str.charAt(i) != first) {
                while (++i <= max && str.charAt(i) != first) {
                    ;
                }
            }
            if (i <= max) {
                int j = i + 1;
                int end = j + word_len - 1;
                for (int k = 1; j < end && str.charAt(j) == word.charAt(k); j++, k++) {
                }
                if (j == end) {
                    // Only whole words count: the characters around the match must not be word characters.
                    boolean cleft = i == 0;
                    if (!cleft) {
                        cleft |= (!isWordChar(str.charAt(i - 1)));
                    }
                    boolean cright = (i + word_len) >= str_len;
                    if (!cright) {
                        cright |= (!isWordChar(str.charAt(i + word_len)));
                    }
                    if (cleft && cright) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Digits, underscores and non-ASCII letters are not word characters, so they count as
     * boundaries: "cat" is found in "cat1".
     */
    private static boolean isWordChar(char code){
        return (code >= 'A' && code <='Z') || (code >='a' && code <='z') || ('-'==code);
    }
}
