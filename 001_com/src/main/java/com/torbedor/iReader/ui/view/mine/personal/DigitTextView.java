/*
 * Shows a string with its digit runs and non-digit runs styled apart, each kind with its own size
 * and color from XML attributes and a monospace font. setDigistText splits the text with two
 * regexes into a list of digit runs and a list of non-digit runs. It then rebuilds the text by
 * appending styled runs in turn, starting with whichever kind opens the string. The run lists are
 * fields that the append methods read by index. A change of enabled state takes the state color
 * and reruns the whole split through setNonTextColor.
 */
package com.torbedor.iReader.ui.view.mine.personal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigitTextView extends TextView {

    private static final String NON_DIGIT_PATTERN = "[^0-9]+";
    private static final String DIGIT_PATTERN = "[0-9]+";

    private String typeface;
    private boolean needsSpacer;

    private int digitTextSize;
    private int spacerTextSize;

    private int nonDigitColor;

    private int nonDigitTextSize;

    private ArrayList<String> nonDigitParts;

    private ArrayList<String> digitParts;

    private int digitColor;

    public DigitTextView(Context context) {
        this(context, null);
    }

    public DigitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read by index, each with 0 as the default. Sizes come back as whole
        // pixels, and a missing color gives 0, which as an ARGB int is fully transparent.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.T, 0, 0);

        typeface = a.getString(3);
        digitTextSize = a.getDimensionPixelOffset(1, 0);
        spacerTextSize = a.getDimensionPixelOffset(2, 0);
        digitColor = a.getColor(0, 0);

        nonDigitTextSize = a.getDimensionPixelOffset(5, 0);
        nonDigitColor = a.getColor(4, 0);
        a.recycle();

        // Set initial text if we have it.
        setDigistText((String) getText());

    }

    /**
     * Search regexp pattern in the given input string.
     *
     * @param str     Input string
     * @param pattern Regexp pattern
     * @return Returns all matches as an ArrayList, or null when the input is empty
     */
    private ArrayList<String> findAll(String str, String pattern) {
        // Empty or null input returns null rather than an empty list, so setDigistText checks each
        // list for null.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        ArrayList<String> result = new ArrayList<String>();

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(str);
        StringBuffer buf = new StringBuffer();
        // Collects every match in order. For "ab12cd3" the digit pattern gives [12, 3] and the
        // non-digit pattern gives [ab, cd].
        while (m.find()) {
            String group = m.group();
            buf.append(group);
            result.add(group);
        }

        return result;
    }

    /**
     * Check if input string starts with a digit (0..9)
     *
     * @param s Input string
     * @return True if input starts with a digit, otherwise false
     */
    private boolean startsWithDigit(String s) {
        // matches() must cover the whole string: one or more leading digits, then anything. DOTALL
        // lets the tail include line breaks, so "3\nx" still counts as starting with a digit.
        Pattern p = Pattern.compile("(\\d+)(.*)", Pattern.DOTALL);
        Matcher m = p.matcher(s);

        return m.matches();
    }

    /**
     * Append a spacer
     */
    private void appendSpacer() {
        if (!needsSpacer) return;
        SpannableString ss = new SpannableString(" "); // one space
        // The space is sized in dip (second argument true), while the digit and non-digit runs
        // below use pixels.
        AbsoluteSizeSpan span = new AbsoluteSizeSpan(spacerTextSize, true);
        ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        append(ss);
    }

    /**
     * Append a string containing no digits (0..9)
     *
     * @param index Index of the string
     */
    private void appendNonDigit(int index) {
        if (nonDigitParts == null) return;
        // An index past the end is ignored. This lets setDigistText call both append methods for
        // every index even when one list is one run shorter.
        if (index > (nonDigitParts.size() - 1)) return; // No more strings

        String part = nonDigitParts.get(index);
        TextPaint pt = getPaint();
        // Alignment is set on the view's own paint, so it applies to all text the view draws, not
        // only this run.
        pt.setTextAlign(Paint.Align.LEFT);
        SpannableString ss = new SpannableString(part);
        int start = 0;
        int end = part.length();
        Object typeSpan = new TypefaceSpan("monospace");
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(nonDigitTextSize, false);

        ss.setSpan(typeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(sizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(nonDigitColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        append(ss);
        appendSpacer();
    }

    /**
     * Append a string containing just digits
     *
     * @param index String index
     */
    private void appendDigit(int index) {
        if (digitParts == null) return;
        if (index > (digitParts.size() - 1)) return; // No more strings

        String part = digitParts.get(index);
        SpannableString ss = new SpannableString(part);
        int start = 0;
        int end = part.length();
        Object typeSpan = new TypefaceSpan("monospace");
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(digitTextSize, false);

        ss.setSpan(typeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(sizeSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(digitColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        append(ss);
        appendSpacer();
    }

    /**
     * Set text, styling digit and non-digit runs separately.
     *
     * @param text Input string
     */
    public void setDigistText(String text) {
        if (TextUtils.isEmpty(text)) {
            super.setText(null);
            return;
        }

        // Clears the old content first, since each append method adds to the current text. Without
        // this, the new runs would follow the old ones.
        this.setText(null);

        nonDigitParts = findAll(text, NON_DIGIT_PATTERN);
        digitParts = findAll(text, DIGIT_PATTERN);

        if (nonDigitParts == null && digitParts == null) {
            return; // No parts
        }

        int nd = nonDigitParts != null ? nonDigitParts.size() : 0;
        int d = digitParts != null ? digitParts.size() : 0;

        // Digit and non-digit runs alternate, so the counts differ by at most one. For "1a2",
        // digits [1, 2] and non-digits [a] give two rounds: 1 then a, then 2 with the absent
        // second non-digit skipped.
        int numFields = Math.max(nd, d);
        boolean startWithNumber = startsWithDigit(text);
        for (int i = 0; i < numFields; i++) {
            // The opening kind decides the order in every round: "12ab" appends 12 then ab, and
            // "ab12" appends ab then 12.
            if (startWithNumber) {
                appendDigit(i);
                appendNonDigit(i);
            } else {
                appendNonDigit(i);
                appendDigit(i);
            }
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Takes the text color for the current drawable state, or 0 if the state has no entry, and
        // applies it to the non-digit runs.
        if (getTextColors() != null && getDrawableState() != null)
            setNonTextColor(getTextColors().getColorForState(getDrawableState(), 0));
    }

    public void setNonTextColor(int color) {
        // Re-renders only on a real change. The current text's characters are split again, so the
        // runs stay the same and only the non-digit color differs.
        if (nonDigitColor != color) {
            nonDigitColor = color;
            if ((getText() != null)) setDigistText(getText().toString());
        }
    }

}
