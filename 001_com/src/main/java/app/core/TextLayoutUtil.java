/*
 * Wraps text to a pixel width character by character, measuring growing prefixes with a TextPaint.
 * fitLength finds how far a prefix fits, splitLines and countLines cut each newline-separated
 * segment into fitting pieces, and drawLines draws those pieces one under another on a Canvas.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

public class TextLayoutUtil {
    public static List<String> splitLines(String text, int maxWidth, TextPaint textPaint) {
        List<String> result = new ArrayList<>();
        String[] array;
        // String.split drops trailing empty strings, so trailing newlines add no lines, while an
        // empty segment between two newlines becomes one empty line.
        if (text.indexOf("\n") != -1) {
            array = text.split("\n");
        } else {
            array = new String[]{text};
        }
        for (int i = 0; i < array.length; i++) {
            String currStr = array[i];
            while (true) {
                // Clamping to 0 keeps at least one character per line even when a single character
                // is too wide, so the loop always advances.
                int fitLength = Math.max(fitLength(currStr, maxWidth, textPaint), 0);
                if (currStr.isEmpty()) {
                    result.add(currStr);
                } else if (fitLength == currStr.length() - 1) {
                    result.add(currStr);
                } else {
                    result.add(currStr.substring(0, fitLength + 1));
                }
                // After the increment, fitLength is the number of characters consumed; the segment
                // ends once that covers its whole length.
                if (currStr.length() <= ++fitLength) {
                    break;
                }
                currStr = currStr.substring(fitLength);
            }
        }
        return result;
    }

    public static float measureWidth(String text, TextPaint paint) {
        return paint.measureText(text);
    }

    /**
     * Returns the index of the last character that fits, not a count: 0 for empty text, length-1
     * when all of it fits, and -1 when even the first character is wider than maxWidth. Example:
     * three 10px characters with maxWidth 25 measure 10, 20, then 30, so it returns 1 and two
     * characters fit.
     */
    public static int fitLength(String text, int maxWidth, TextPaint textPaint) {
        int fitLength = 0;
        if (StringUtil.isEmpty(text)) {
            return 0;
        }
        int i = 0;
        while (true) {
            if (i >= text.length()) {
                break;
            } else if (textPaint.measureText(text.substring(0, i + 1)) > ((float) maxWidth)) {
                fitLength = i - 1;
                break;
            } else if (textPaint.measureText(text.substring(0, i + 1)) == ((float) maxWidth)) {
                fitLength = i;
                break;
            } else {
                i++;
            }
        }
        return i >= text.length() ? text.length() - 1 : fitLength;
    }

    /**
     * Repeats the splitLines wrapping and returns only the number of lines.
     */
    public static int countLines(String text, int maxWidth, TextPaint textPaint) {
        String[] dripStrings;
        if (text.indexOf("\n") != -1) {
            dripStrings = text.split("\n");
        } else {
            dripStrings = new String[]{text};
        }
        List<String> result = new ArrayList<>();
        for (int i = 0; i < dripStrings.length; i++) {
            String currStr = dripStrings[i];
            while (true) {
                int fitLength = Math.max(fitLength(currStr, maxWidth, textPaint), 0);
                if (currStr.isEmpty()) {
                    result.add(currStr);
                } else if (fitLength == currStr.length() - 1) {
                    result.add(currStr);
                } else {
                    result.add(currStr.substring(0, fitLength + 1));
                }
                if (currStr.length() <= ++fitLength) {
                    break;
                }
                currStr = currStr.substring(fitLength);
            }
        }
        return result.size();
    }

    public static float desiredWidth(String text, TextPaint paint) {
        return Layout.getDesiredWidth(text, paint);
    }

    public static int drawLines(Canvas canvas, String text, int maxWidth, TextPaint textPaint, int offx, int offy) {
        // Empty text draws nothing but still reports one line.
        if (StringUtil.isEmpty(text)) {
            return 1;
        }
        List<String> items = splitLines(text, maxWidth, textPaint);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int fontHeight = ((int) Math.ceil((double) (fontMetrics.descent - fontMetrics.ascent))) + 2;
        for (int i = 0; i < items.size(); i++) {
            canvas.drawText(items.get(i), (float) offx, (float) ((fontHeight / 2) + offy + (fontHeight * i)), textPaint);
        }
        return items.size();
    }
}
