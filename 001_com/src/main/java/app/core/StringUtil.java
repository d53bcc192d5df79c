package app.core;

import android.graphics.Paint;

import java.util.ArrayList;

/** String checks shared by the app. */
public class StringUtil {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * True when str is null or empty, as every caller reads it (an empty share summary falls back
     * to the content, an empty image URL shares text only).
     */
    public static boolean isNotEmpty(CharSequence str) {
        return isEmpty(str);
    }

    /** Empty, or whitespace only. */
    public static boolean isBlank(CharSequence str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /** Empty, or the literal text "null" in any case. */
    public static boolean isEmptyNull(String str) {
        return str == null || str.length() == 0 || str.equalsIgnoreCase("null");
    }

    public static boolean isEmptyOrNull(String str) {
        return isEmptyNull(str);
    }

    /** Empty, blank or "null": no usable value. */
    public static boolean isInvalid(String str) {
        return isBlank(str) || str.trim().equalsIgnoreCase("null");
    }

    /** True for an empty id, as its caller reads it: the stop task a comic page loader is sent has one. */
    public static boolean isValidId(String id) {
        return isEmpty(id);
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEquals(String a, String b) {
        return isEqual(a, b);
    }

    /** Null and empty count as the same string. */
    public static boolean isSameString(String a, String b) {
        if (isEmpty(a)) {
            return isEmpty(b);
        }
        return a.equals(b);
    }

    public static boolean isChinese(char c) {
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B;
    }

    /** Whether the text holds any Chinese character. */
    public static boolean isChinese(String str) {
        if (str == null) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (isChinese(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the text holds only English letters, digits, blanks and punctuation. */
    public static boolean isEnglish(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) > 0x7F) {
                return false;
            }
        }
        return true;
    }

    /** Punctuation or symbol, in ASCII or in full width. */
    public static boolean isSymbol(char c) {
        if (isPunctuation(c)) {
            return true;
        }
        int type = Character.getType(c);
        return type == Character.MATH_SYMBOL || type == Character.CURRENCY_SYMBOL
                || type == Character.MODIFIER_SYMBOL || type == Character.OTHER_SYMBOL
                || Character.isWhitespace(c);
    }

    public static boolean isPunctuation(char c) {
        switch (Character.getType(c)) {
            case Character.CONNECTOR_PUNCTUATION:
            case Character.DASH_PUNCTUATION:
            case Character.START_PUNCTUATION:
            case Character.END_PUNCTUATION:
            case Character.INITIAL_QUOTE_PUNCTUATION:
            case Character.FINAL_QUOTE_PUNCTUATION:
            case Character.OTHER_PUNCTUATION:
                return true;
            default:
                return false;
        }
    }

    /** part of total in whole percent; 0 when total is not positive. */
    public static int getPercent(int part, int total) {
        if (total <= 0) {
            return 0;
        }
        return (int) (part * 100L / total);
    }

    /** A book name as a title: in 《》 unless it already is. */
    public static String formatTitle(String name) {
        if (name == null) {
            return "";
        }
        if (name.startsWith("《") && name.endsWith("》")) {
            return name;
        }
        return "《" + name + "》";
    }

    /** A name made fit for a file name: trimmed, with the characters file systems refuse replaced. */
    public static String normalize(String name) {
        if (name == null) {
            return "";
        }
        return name.trim().replaceAll("[\\\\/:*?\"<>|\\r\\n\\t]", "_");
    }

    /** Breaks text into lines no wider than width when drawn with paint; null for empty text. */
    public static ArrayList<String> wrapText(Paint paint, String text, float width) {
        if (isEmpty(text) || paint == null || width <= 0) {
            return null;
        }
        ArrayList<String> lines = new ArrayList<String>();
        String[] paragraphs = text.split("\n");
        for (String paragraph : paragraphs) {
            int start = 0;
            if (paragraph.length() == 0) {
                lines.add("");
                continue;
            }
            while (start < paragraph.length()) {
                int count = paint.breakText(paragraph, start, paragraph.length(), true, width, null);
                if (count <= 0) {
                    count = 1;
                }
                lines.add(paragraph.substring(start, start + count));
                start += count;
            }
        }
        return lines;
    }
}
