/*
 * Turns a Spanned from the editor into a tagged string, and turns such strings back into spans.
 * parse walks the text in three nested passes: paragraph-style transitions, then runs of newlines,
 * then character-style transitions. Each segment is appended to the result's contentBuilder, and
 * content is copied from the builder only after the whole walk ends. parseHtml and parseResult go
 * the other way: they wrap the string in a zybody element and give it to Html.fromHtml with an
 * HtmlTagHandler. parseResult also hands that handler the ParserResultInfo, which holds the books
 * and images collected by parse.
 */
package com.torbedor.iReader.ui.view.widget.editor.parser;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;

import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotImgSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.BookSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.EditorImageSpan;

import app.core.EmotSpan;

/**
 * Converts editor text to a tagged string of <zy*> tags, <span style> and <br>, and parses such
 * strings back into spans through Html.fromHtml with HtmlTagHandler.
 */
public class SpannedHtmlParser {

    /**
     * An empty Spanned skips every loop and yields an empty content string.
     */
    public static ParserResultInfo parse(Spanned spanned) {
        ParserResultInfo parserResultInfo = new ParserResultInfo();
        appendParagraphs(parserResultInfo, spanned);
        parserResultInfo.content = parserResultInfo.contentBuilder.toString();
        return parserResultInfo;
    }

    // Splits the range at runs of '\n'; each run is written as <br> tags after its text.
    private static void appendParagraph(ParserResultInfo parserResultInfo, Spanned spanned, int start, int end) {
        int indexOf;
        while (start < end) {
            // Worked example on "ab\n\ncd" (start 0, end 6): the first newline is at 2 and the
            // inner loop advances to 4, giving breakCount 2, so "ab" is written followed by two
            // <br>. The next pass finds no newline, so indexOf becomes 6 and "cd" is written with
            // no breaks.
            indexOf = TextUtils.indexOf(spanned, '\n', start, end);
            if (indexOf < 0) {
                indexOf = end;
            }
            int breakCount = 0;
            while (indexOf < end && spanned.charAt(indexOf) == '\n') {
                indexOf++;
                breakCount++;
            }
            appendCharacterSpans(parserResultInfo, spanned, start, indexOf - breakCount, breakCount);
            start = indexOf;
        }
    }

    private static void appendParagraphs(ParserResultInfo parserResultInfo, Spanned spanned) {
        int length = spanned.length();
        // With no ParagraphStyle spans, nextSpanTransition returns length, so the whole text is
        // handled in one call.
        for (int i = 0; i < length; i = spanned.nextSpanTransition(i, length, ParagraphStyle.class)) {
            appendParagraph(parserResultInfo, spanned, i, spanned.nextSpanTransition(i, length, ParagraphStyle.class));
        }
    }

    private static String wrapBody(String str) {
        if (str == null) {
            str = "";
        }
        // Every &quot; entity becomes a literal quote before the string is parsed; a null input
        // gives an empty body.
        return "<zybody>" + str.replaceAll("&quot;", "\"") + "</zybody>";
    }

    private static void appendCharacterSpans(ParserResultInfo parserResultInfo, Spanned spanned, int start, int end, int lineBreaks) {
        int index;
        int position = start;
        while (position < end) {
            // Within [position, nextSpanTransition) the set of character styles does not change,
            // so one tag group describes the whole segment.
            int nextSpanTransition = spanned.nextSpanTransition(position, end, CharacterStyle.class);
            CharacterStyle[] characterStyleArr = spanned.getSpans(position, nextSpanTransition, CharacterStyle.class);
            HtmlTagHandler.StyleInfo styleInfo = new HtmlTagHandler.StyleInfo();
            // These int flags only ever hold 0 or 1; styled means a span tag is needed, and
            // replaced means the segment's text is dropped.
            int styled = 0;
            int replaced = 0;
            for (index = 0; index < characterStyleArr.length; index++) {
                if (characterStyleArr[index] instanceof StyleSpan) {
                    int style = ((StyleSpan) characterStyleArr[index]).getStyle();
                    // Bit 1 is bold and bit 2 is italic, so a style of 3 sets both flags.
                    if ((style & 1) != 0) {
                        styleInfo.bold = true;
                        styled = 1;
                    }
                    if ((style & 2) != 0) {
                        styleInfo.italic = true;
                        styled = 1;
                    }
                } else if (characterStyleArr[index] instanceof ForegroundColorSpan) {
                    styleInfo.hasColor = true;
                    styleInfo.color = ((ForegroundColorSpan) characterStyleArr[index]).getForegroundColor();
                    styled = 1;
                } else if (characterStyleArr[index] instanceof AbsoluteSizeSpan) {
                    styleInfo.hasSize = true;
                    styleInfo.fontSize = ((AbsoluteSizeSpan) characterStyleArr[index]).getSize();
                    styled = 1;
                } else if (characterStyleArr[index] instanceof EmotImgSpan) {
                    parserResultInfo.contentBuilder.append("<zyemot>");
                    parserResultInfo.contentBuilder.append(((EmotImgSpan) characterStyleArr[index]).getSource());
                    parserResultInfo.contentBuilder.append("</zyemot>");
                    replaced = 1;
                } else if (characterStyleArr[index] instanceof EmotSpan) {
                    parserResultInfo.contentBuilder.append("<zyemot>");
                    parserResultInfo.contentBuilder.append(((EmotSpan) characterStyleArr[index]).getSource());
                    parserResultInfo.contentBuilder.append("</zyemot>");
                    replaced = 1;
                } else if (characterStyleArr[index] instanceof BookSpan) {
                    // addBook returns the placeholder number; a value of 0 or less writes nothing,
                    // yet the covered text is still skipped because replaced is set.
                    int addBook = parserResultInfo.addBook((BookSpan) characterStyleArr[index]);
                    if (addBook > 0) {
                        parserResultInfo.contentBuilder.append("<zybook>");
                        parserResultInfo.contentBuilder.append("{$书籍");
                        parserResultInfo.contentBuilder.append(addBook);
                        parserResultInfo.contentBuilder.append("$}");
                        parserResultInfo.contentBuilder.append("</zybook>");
                    }
                    replaced = 1;
                } else if (characterStyleArr[index] instanceof EditorImageSpan) {
                    // Same numbering scheme as books, but the count comes from addImg.
                    int addImg = parserResultInfo.addImg((EditorImageSpan) characterStyleArr[index]);
                    if (addImg > 0) {
                        parserResultInfo.contentBuilder.append("<zyimg>");
                        parserResultInfo.contentBuilder.append("{$图片");
                        parserResultInfo.contentBuilder.append(addImg);
                        parserResultInfo.contentBuilder.append("$}");
                        parserResultInfo.contentBuilder.append("</zyimg>");
                    }
                    replaced = 1;
                }
            }
            // Emoticon, book and image spans stand in for the text they cover.
            if (replaced != 0) {
                position = nextSpanTransition;
            } else {
                if (styled != 0) {
                    // Reaching here with styled set means at least one property was appended, so
                    // the builder always ends in ';' and the trim below is safe.
                    parserResultInfo.contentBuilder.append("<span style=\"");
                    StringBuilder stringBuilder = new StringBuilder();
                    if (styleInfo.bold) {
                        stringBuilder.append("font-weight").append(":").append("bold").append(";");
                    }
                    if (styleInfo.italic) {
                        stringBuilder.append("font-style").append(":").append("italic").append(";");
                    }
                    if (styleInfo.hasColor) {
                        // Adding 0x1000000 removes the alpha byte of an opaque colour: 0xFFFF0000
                        // (-65536) plus 16777216 is 16711680, which becomes "ff0000". The loop
                        // below left-pads shorter results to six digits.
                        String hexString = Integer.toHexString(16777216 + styleInfo.color);
                        while (hexString.length() < 6) {
                            hexString = "0" + hexString;
                        }
                        stringBuilder.append("color").append(":#").append(hexString).append(";");
                    }
                    if (styleInfo.hasSize) {
                        String hexString2 = Integer.toHexString(16777216 + styleInfo.color);
                        while (hexString2.length() < 6) {
                            hexString2 = "0" + hexString2;
                        }
                        // The AbsoluteSizeSpan size is written as a px value, e.g. 18 becomes
                        // "font-size:18px".
                        stringBuilder.append("font-size").append(":").append(styleInfo.fontSize).append("px;");
                    }
                    String stringBuilder2 = stringBuilder.toString();
                    // Drops the trailing ';'.
                    parserResultInfo.contentBuilder.append(stringBuilder2.substring(0, stringBuilder2.length() - 1));
                    parserResultInfo.contentBuilder.append("\">");
                }
                // The segment's text is written after any opening span tag and before its closing
                // tag.
                appendEscaped(parserResultInfo.contentBuilder, spanned, position, nextSpanTransition);
                if (styled != 0) {
                    parserResultInfo.contentBuilder.append("</span>");
                    position = nextSpanTransition;
                } else {
                    position = nextSpanTransition;
                }
            }
        }
        // The breaks come after every segment of the line, so they follow any closing </span>.
        for (index = 0; index < lineBreaks; index++) {
            parserResultInfo.contentBuilder.append("<br>");
        }
    }

    private static void appendEscaped(StringBuilder stringBuilder, CharSequence charSequence, int start, int end) {
        // Only '<' and '>' become entities; every other character is copied unchanged.
        while (start < end) {
            char charAt = charSequence.charAt(start);
            if (charAt == '<') {
                stringBuilder.append("&lt;");
            } else if (charAt == '>') {
                stringBuilder.append("&gt;");
            } else {
                stringBuilder.append(charAt);
            }
            start++;
        }
    }

    public static Spanned parseHtml(String str, int i, int i2) {
        // Both ints are passed unchanged to the HtmlTagHandler constructor.
        return Html.fromHtml(wrapBody(str), null, new HtmlTagHandler(i, i2));
    }

    public static Spanned parseResult(ParserResultInfo parserResultInfo, int i, int i2) {
        // A null ParserResultInfo gives an empty body, and the null is still handed to the
        // handler.
        return Html.fromHtml(wrapBody(parserResultInfo != null ? parserResultInfo.content : ""), null, new HtmlTagHandler(i, i2, parserResultInfo));
    }
}
