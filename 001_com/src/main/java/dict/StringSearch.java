package dict;

import java.util.Arrays;

/**
 * 字符串查找
 */
public class StringSearch {
    /**
     * Returns the index within string of the first occurrence of the
     * specified substring, starting at the specified index and it must
     * be a word ( not mixed with other characters).
     *
     * @param text       text
     * @param subString  subString
     * @param startIndex startIndex
     * @return the index within string of the first occurrence of the
     * specified substring, starting at the specified index and it must
     * be a word ( not mixed with other characters).
     * @see StringBuilder#indexOf(String)
     */
    public static int indexOfWord(String text, String subString, int startIndex) {
        int max = text.length();
        int subMax = subString.length();

        if (startIndex >= max) {
            return subMax != 0 ? -1 : max;
        }
        if (startIndex < 0) {
            startIndex = 0;
        }
        if (subMax == 0) {
            return startIndex;
        }
        char first = subString.charAt(0);
        int limit = max - subMax;

        for (int i = startIndex; i <= limit; i++) {
            /* Look for first character. */
            if (text.charAt(i) != first) {
                while (++i <= limit && text.charAt(i) != first) ;
            }

            /* Found first character, now look at the rest of subString */
            if (i <= limit) {
                int j = i + 1;
                int end = j + subMax - 1;
                for (int k = 1; j < end && text.charAt(j) == subString.charAt(k); j++, k++) ;
                if (j == end) {
                    boolean atLeftStart = false;
                    boolean atRightStart = false;
                    if (!atLeftStart) {
                        atLeftStart |= (i == 0 || !isWordChar(text.charAt(i - 1)));
                    }
                    int endPos = i + subMax;
                    if (!atRightStart) {
                        atRightStart |= (endPos >= max || !isWordChar(text.charAt(endPos)));
                    }
                    if (atLeftStart && atRightStart) {
                        /* Found whole string. */
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * returns the `subString` 's indexes in the `text` if it is in.
     * 获取{@code subString}在原文{@code text}中所有的下标集合
     *
     * @param text      原文
     * @param subString 要找的位置
     * @return {@code subString}在原文所有的下标集合
     */
    public static int[] indexesOfWord(String text, String subString) {
        if (text == null || subString == null || text.length() < subString.length()) {
            return null;
        }
        int[] indexes = new int[text.length() - subString.length() + 1];
        int index = -1;
        int i = 0;
        while ((index = indexOfWord(text, subString, ++index)) > -1) {
            indexes[i++] = index;
        }
        int[] returnI = Arrays.copyOfRange(indexes, 0, i);
        return returnI;
    }


    /**
     * Determine if {@code ch} is matched match the <tt>pattern</tt>: [A~Z]|[a~z]|-
     *
     * @param ch the character to be tested
     * @return {@code true} if {@code ch} is the A~Z a~z and -,
     */
    public static boolean isWordChar(char ch) {
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || '-' == ch;
    }
}
