/*
 * Turns editor HTML into spanned editor text. The parser hands it the first tag it does not handle
 * itself; at that point it captures the output builder and installs itself as the XMLReader's
 * content handler, so it then receives every element and text event. Text runs collapse
 * whitespace, and opening tags drop zero-length marker spans. Each closing tag finds the latest
 * marker of its kind and replaces the text from there to the end with real spans: styles,
 * emoticons, book cards or images. Book and image elements contain a placeholder such as
 * "{$书籍2$}", whose number is a 1-based index into the ParserResultInfo lists.
 */
package com.torbedor.iReader.ui.view.widget.editor.parser;

import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ImgInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotImgSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.BookSpan;
import com.torbedor.iReader.ui.view.widget.editor.extItem.EditorImageSpan;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

import app.core.EmotSpan;
import app.core.StringUtil;

/**
 * Html标签处理器
 */
public class HtmlTagHandler implements Html.TagHandler, ContentHandler {

    /**
     * A placeholder is the open prefix, then a decimal number, then "$}"; books and images share
     * the same closing mark.
     */
    public static final String IMAGE_TAG_OPEN = "{$图片";
    public static final String IMAGE_TAG_CLOSE = "$}";
    public static final String BOOK_TAG_OPEN = "{$书籍";
    public static final String BOOK_TAG_CLOSE = "$}";
    public static final String COLOR = "color";
    public static final String FONT_SIZE = "font-size";
    public static final String FONT_STYLE = "font-style";
    public static final String FONT_WEIGHT = "font-weight";
    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";
    private static final String BOOK_TAG = "zybook";
    private static final String IMAGE_TAG = "zyimg";
    private static final String EMOT_TAG = "zyemot";
    /**
     * The builder is null until handleTag runs, so every SAX callback that writes text depends on
     * the reader having been switched there first.
     */
    private SpannableStringBuilder output;
    /**
     * In mode 1, emot text becomes an EmotImgSpan. In mode 3, only emot text is rewritten and
     * every other tag is ignored. Any other mode produces an EmotSpan.
     */
    private int mode;
    /**
     * The size is applied to EmotImgSpan only when it is greater than 0. -1 means no limit.
     */
    private int maxSize;
    /**
     * This flag is only set and cleared in mode 3, between the start and end of an emot element,
     * and sends that text through getEmotSimpleFormat.
     */
    private boolean inEmot;
    /**
     * Without these lists, book and image elements keep their placeholder text and get no card or
     * image span.
     */
    private ParserResultInfo info;

    /** The character style of one run of editor text, written back as a <span style>. */
    public static class StyleInfo {
        public boolean bold;
        public boolean italic;
        /**
         * The has-flags separate "not set" from a real value of 0, which is a valid color.
         */
        public boolean hasColor;
        public int color;
        public boolean hasSize;
        public int fontSize;
    }

    /**
     * The defaults are mode 1, no size limit (-1) and no insert lists.
     */
    public HtmlTagHandler() {
        this(1);
    }

    public HtmlTagHandler(int type) {
        this(type, -1);
    }

    public HtmlTagHandler(int type, int size) {
        this(type, size, null);
    }

    public HtmlTagHandler(int type, int size, ParserResultInfo data) {
        mode = type;
        maxSize = size;
        info = data;
    }

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Each space or newline becomes one space, unless the character before it is already a
        // space or newline; that character comes from this run, or from the end of the output when
        // the run has nothing yet. Empty output counts as ending in a newline. So "a \n b" becomes
        // "a b", and leading whitespace at the very start is dropped.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            char c = ch[i + start];
            if (c == ' ' || c == '\n') {
                char ch2;
                if (sb.length() == 0) {
                    int len = output.length();
                    if (len == 0) {
                        ch2 = '\n';
                    } else {
                        ch2 = output.charAt(len - 1);
                    }
                } else {
                    ch2 = sb.charAt(sb.length() - 1);
                }

                if (ch2 != ' ' && ch2 != '\n') {
                    sb.append(' ');
                }
            } else {
                sb.append(c);
            }
        }
        // Outside mode-3 emot text, the literal entity text for < and > is turned back into angle
        // brackets.
        if (3 == mode && inEmot) output.append(ZyEditorHelper.getEmotSimpleFormat(sb.toString()));
        else output.append(sb.toString().replaceAll("&lt;", "<").replaceAll("&gt;", ">"));
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // The cast requires the Editable to be a SpannableStringBuilder.
        this.output = (SpannableStringBuilder) output;
        // The attributes of the tag that triggers the handover are not available here, so an empty
        // set is passed; a span reaching this path gets an unstyled marker. Closing events
        // arriving here are not processed.
        if (opening) handleStartTag(tag, new AttributesImpl());
        // Under SAX, a new content handler takes effect at once, so later events, including the
        // end of this tag, go to startElement, endElement and characters here.
        xmlReader.setContentHandler(this);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        handleStartTag(localName, attributes);
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        handleEndTag(localName);
    }

    private void handleStartTag(String tag, Attributes attributes) {
        // Mode 3 ignores structure and styling and only tracks whether the parser is inside an
        // emot element.
        if (3 == mode) {
            if (tag.equalsIgnoreCase(EMOT_TAG)) inEmot = true;
            return;
        }
        // A br adds nothing when it opens; its newline is appended when it closes, while p and div
        // ensure a blank line on both sides.
        if (tag.equalsIgnoreCase("br")) {
        } else if (tag.equalsIgnoreCase("p")) appendSpaceLine(output);
        else if (tag.equalsIgnoreCase("div")) appendSpaceLine(output);
        else if (tag.equalsIgnoreCase("span")) startStyle(output, attributes);
        else if (tag.equalsIgnoreCase(EMOT_TAG)) applySpan(output, new EmotTag());
        else if (tag.equalsIgnoreCase(BOOK_TAG)) applySpan(output, new BookTag());
        else if (tag.equalsIgnoreCase(IMAGE_TAG)) applySpan(output, new ImageTag());
    }

    private void handleEndTag(String tag) {
        if (3 == mode) {
            if (tag.equalsIgnoreCase(EMOT_TAG)) inEmot = false;
            return;
        }
        if (tag.equalsIgnoreCase("br")) {
            appendLine(output);
        } else if (tag.equalsIgnoreCase("p")) {
            appendSpaceLine(output);
        } else if (tag.equalsIgnoreCase("div")) {
            appendSpaceLine(output);
        } else if (tag.equalsIgnoreCase("span")) {
            endSpark(output);
        } else if (tag.equalsIgnoreCase(EMOT_TAG)) {
            endEmot(output, mode, maxSize);
        } else if (tag.equalsIgnoreCase(BOOK_TAG)) {
            endBook(output, info);
        } else if (tag.equalsIgnoreCase(IMAGE_TAG)) {
            endPic(output, info);
        }
    }

    private static void applySpan(SpannableStringBuilder text, Object markup) {
        int len = text.length();
        // The zero-length marker stays at the opening position while text is appended after it,
        // so the closing tag can recover where the element started.
        text.setSpan(markup, len, len, Spanned.SPAN_MARK_MARK);
    }

    private static void appendLine(SpannableStringBuilder text) {
        text.append("\n");
    }

    /**
     * This makes the text end in exactly one blank line. Text ending in "x" gets "\n\n", text
     * ending in "x\n" gets "\n", text ending in "\n\n" is left alone, and empty text gets nothing.
     */
    private static void appendSpaceLine(SpannableStringBuilder text) {
        int len = text.length();
        if (len < 1 || text.charAt(len - 1) != '\n') {
            if (len != 0) text.append("\n\n");
        } else if (len < 2 || text.charAt(len - 2) != '\n') {
            text.append("\n");
        }
    }

    /**
     * The style attribute is read as "key: value" pairs separated by ';'. A pair that does not
     * split into exactly two parts on ':' is skipped, and only bold weight, italic style, px sizes
     * and '#' colors are recognized.
     */
    private static void startStyle(SpannableStringBuilder text, Attributes attributes) {
        String style = attributes.getValue("style");
        if (StringUtil.isEmpty(style)) {
            applySpan(text, new SpanStyle());
            return;
        }
        String[] propList = style.split(";");
        SpanStyle span = new SpanStyle();
        for (String prop : propList) {
            String[] styleSplit = prop.split(":");
            if (styleSplit.length != 2) continue;
            String key = styleSplit[0].trim(), value = styleSplit[1].trim();
            if (FONT_WEIGHT.equalsIgnoreCase(key)) {
                if (BOLD.equalsIgnoreCase(value)) {
                    span.bold = true;
                }
            } else if (FONT_STYLE.equalsIgnoreCase(key)) {
                if (ITALIC.equalsIgnoreCase(value)) span.italic = true;
            } else if (FONT_SIZE.equalsIgnoreCase(key)) {
                // "16px" gives 16, while values such as "16.5px" fail to parse and leave hasSize
                // false.
                if (value.endsWith("px")) {
                    try {
                        value = value.substring(0, value.length() - 2);
                        span.fontSize = Integer.parseInt(value);
                        span.hasSize = true;
                    } catch (Exception ignore) {
                    }
                }
            } else if (COLOR.equalsIgnoreCase(key)) {
                // Color.parseColor accepts #RRGGBB or #AARRGGBB forms; anything else throws and is
                // ignored, so hasColor stays false.
                if (value.startsWith("#")) {
                    try {
                        span.color = Color.parseColor(value);
                        span.hasColor = true;
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        applySpan(text, span);
    }

    /**
     * Everything from the latest emot marker to the current end is the emot text, and it is
     * covered by an EmotImgSpan in mode 1 or an EmotSpan in any other mode. An empty element gets
     * no span.
     */
    private static void endEmot(SpannableStringBuilder text, int mode, int maxSize) {
        Object span = findLastSpan(text, EmotTag.class);
        if (span == null) return;
        int spanStart = text.getSpanStart(span);
        int spanEnd = text.length();
        if (spanStart < 0 || spanEnd <= spanStart) return;
        text.removeSpan(span);
        String tag = text.subSequence(spanStart, spanEnd).toString();
        if (1 == mode) {
            EmotImgSpan img = new EmotImgSpan(tag);
            if (maxSize > 0) img.setMaxSize(maxSize);
            text.setSpan(img, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else text.setSpan(new EmotSpan(tag), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * The text from the latest book marker to the end should be a placeholder such as "{$书籍2$}".
     * When no BookSpan can be built, the marker is removed and the placeholder stays as plain
     * text.
     */
    private static void endBook(SpannableStringBuilder html, ParserResultInfo info) {
        Object span = findLastSpan(html, BookTag.class);
        if (span == null) return;
        int spanStart = html.getSpanStart(span);
        int spanEnd = html.length();
        if (spanStart < 0 || spanEnd <= spanStart) return;
        html.removeSpan(span);
        String bookTag = html.subSequence(spanStart, spanEnd).toString();
        BookSpan bookSpan = createBookSpan(bookTag, info);
        if (bookSpan != null) html.setSpan(bookSpan, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Unlike the other closers, this removes the marker even when the range is empty. Each
     * recognized property becomes its own span over the same range, so bold with a red color gives
     * a StyleSpan and a ForegroundColorSpan on the same text.
     */
    private static void applySparkInner(SpannableStringBuilder text, Object what) {
        int spanStart = text.getSpanStart(what);
        int spanEnd = text.length();

        text.removeSpan(what);
        if (spanStart < 0 || spanEnd <= spanStart) {
            return;
        }

        SpanStyle spanStyle = (SpanStyle) what;
        if (spanStyle.bold) text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (spanStyle.italic) text.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (spanStyle.hasColor) text.setSpan(new ForegroundColorSpan(spanStyle.color), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // AbsoluteSizeSpan with an int size is in pixels, so the px value from the style is
        // applied as is.
        if (spanStyle.hasSize) text.setSpan(new AbsoluteSizeSpan(spanStyle.fontSize), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void endSpark(SpannableStringBuilder html) {
        Object sparkInner = findLastSpan(html, SpanStyle.class);
        if (sparkInner == null) return;
        applySparkInner(html, sparkInner);
    }

    /**
     * This returns the last element of the array getSpans gives for this kind over the whole text,
     * or null when there is none.
     */
    private static Object findLastSpan(Spanned text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);

        if (objs.length == 0) {
            return null;
        }
        return objs[objs.length - 1];
    }

    private static void endPic(SpannableStringBuilder html, ParserResultInfo info) {
        Object span = findLastSpan(html, ImageTag.class);
        if (span == null) return;
        int spanStart = html.getSpanStart(span);
        int spanEnd = html.length();
        if (spanStart < 0 || spanEnd <= spanStart) return;
        html.removeSpan(span);
        String imgTag = html.subSequence(spanStart, spanEnd).toString();
        EditorImageSpan image = createImageSpan(imgTag, info);
        if (image != null) {
            html.setSpan(image, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * 创建阅读书籍Span组件
     */
    private static BookSpan createBookSpan(String tag, ParserResultInfo info) {
        // For "{$书籍2$}", start is 4 and the first "$}" is at 5, so "2" parses to index 1 and
        // bookList.get(1) is used. A missing close mark, a non-numeric value or an out-of-range
        // index throws inside the try and yields null.
        BookSpan span = null;
        if (info == null || info.bookList == null || info.bookList.size() <= 0) return span;
        if (!StringUtil.isEmpty(tag)) {
            try {
                int start = BOOK_TAG_OPEN.length();
                int close = tag.indexOf(BOOK_TAG_CLOSE);
                String indexStr = tag.substring(start, close);
                int index = Integer.parseInt(indexStr) - 1;
                BookInsertInfo data = info.bookList.get(index);
                if (data != null) span = new BookSpan(data);
            } catch (Exception e2) {
            }
        }
        return span;
    }

    /**
     * 创建图片Span组件
     */
    private static EditorImageSpan createImageSpan(String tag, ParserResultInfo info) {
        // This works like createBookSpan but indexes picList; "{$图片1$}" selects picList.get(0).
        EditorImageSpan span = null;
        if (info == null || info.picList == null || info.picList.size() <= 0) return span;
        if (!StringUtil.isEmpty(tag)) {
            try {
                int start = IMAGE_TAG_OPEN.length();
                int close = tag.indexOf(IMAGE_TAG_CLOSE);
                String indexStr = tag.substring(start, close);
                int index = Integer.parseInt(indexStr) - 1;
                ImgInsertInfo data = info.picList.get(index);
                if (data != null) span = new EditorImageSpan(data);
            } catch (Exception e2) {
            }
        }
        return span;
    }

    //###########################################################################################
    // Span组件标签
    //###########################################################################################
    public static class EmotTag {
        private EmotTag() {
        }
    }

    public static class BookTag {
        private BookTag() {
        }
    }

    public static class ImageTag {
        private ImageTag() {
        }
    }

    /**
     * This holds the style properties parsed from one span tag until its closing tag turns them
     * into spans.
     */
    public static class SpanStyle {
        public int color;
        public int fontSize;
        public boolean bold;
        public boolean italic;
        public boolean hasColor;
        public boolean hasSize;
    }
}
