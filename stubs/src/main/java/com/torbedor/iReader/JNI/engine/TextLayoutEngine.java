// Stand-in for the native layout engine (libUiControl): opens TXT/EPUB, splits pages, draws lines.
package com.torbedor.iReader.JNI.engine;

import android.graphics.Paint;
import android.graphics.RectF;

import com.torbedor.iReader.JNI.parser.BookInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.core.BookFile;

/**
 * Stand-in for the native layout engine (libUiControl): reads a TXT or EPUB book, finds its chapters and
 * splits each chapter into pages of the lines that fit the page. A position is
 * "chapter,offsetInChapter" ("chapter,pN" is N per cent into the chapter).
 */
public class TextLayoutEngine {
    public static final int OPEN_OK = 0;
    public static final int OPEN_FILE_NOT_FOUND = 1;
    public static final int OPEN_READ_ERROR = 2;

    /** The server id of each book file read by chapters, as its chapter downloads name it (ShadowCore.appendChapFile). */
    static final java.util.Map<String, Integer> BOOK_IDS = new java.util.concurrent.ConcurrentHashMap<String, Integer>();
    private static final Pattern CHAPTER = Pattern.compile(
            "(?m)^[ \\t\\u3000]*(第[0-9零〇一二三四五六七八九十百千万两]+[章节回卷集部篇][^\\n]{0,30}|Chapter\\s+\\d+[^\\n]{0,30}|序章|楔子|引子|前言|后记|尾声)[ \\t\\u3000]*$");

    /** The first line of a book's file from the server when the book is read by chapters: the count of its chapters. */
    private static final Pattern SHELL = Pattern.compile("#chapters (\\d+)\n");
    /** The first line of a whole text book's file from the server: the book's server id, as the engine reads it from a book file. */
    private static final Pattern BOOK_ID = Pattern.compile("#book (\\d+)\n");
    /** The identifier the loopback server adds to a whole EPUB's package: the book's server id, under its own scheme. */
    private static final Pattern SERVED_ID = Pattern.compile("<dc:identifier opf:scheme=\"server-book-id\">(\\d{1,9})<");

    private String text;
    private String title;
    /** The chapters of a book read by chapters (its shell's count), the file holding only those fetched; else 0. */
    private int bookChapters;
    private final ArrayList<Integer> chapterStarts = new ArrayList<Integer>();
    private final ArrayList<String> chapterNames = new ArrayList<String>();
    private final ArrayList<Integer> pageStarts = new ArrayList<Integer>();
    private int page;
    /** The text offset the reader stands at; a new layout shows the page that holds it. */
    private int anchor;
    private int width, height;
    private float fontSize = 40;
    private float lineSpace = 0.5f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static BookInfo readBookInfo(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            return null;
        }
        BookInfo info = new BookInfo();
        String name = file.getName();
        info.mTitle = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        info.mAuthor = "";
        info.mBookType = BookFile.getTypeFromPath(path);
        info.mBookID = BOOK_IDS.containsKey(path) ? BOOK_IDS.get(path) : idLine(file);
        if (isEpub(file)) {
            try (ZipFile zip = new ZipFile(file)) {
                String opf = entry(zip, opfPath(zip));
                String title = element(opf, "dc:title"), author = element(opf, "dc:creator");
                info.mTitle = title.length() > 0 ? title : info.mTitle;
                info.mAuthor = author;
                info.mLanguage = element(opf, "dc:language");
                info.mPublisher = element(opf, "dc:publisher");
                info.mIdentifier = element(opf, "dc:identifier");
                Matcher served = SERVED_ID.matcher(opf); // only a book from the server is named by its id, under the server's scheme
                info.mBookID = served.find() ? Integer.parseInt(served.group(1)) : info.mBookID;
            } catch (IOException e) {
                return null;
            }
        }
        return info;
    }

    /** The length of the id line a book file starts with (0 when none), its id in id[0]. */
    private static int idLine(byte[] data, int length, int[] id) {
        Matcher line = BOOK_ID.matcher(new String(data, 0, Math.min(length, 24), java.nio.charset.StandardCharsets.ISO_8859_1));
        id[0] = line.lookingAt() ? Integer.parseInt(line.group(1)) : 0;
        return id[0] > 0 ? line.end() : 0;
    }

    private static int idLine(File file) {
        byte[] head = new byte[24];
        int[] id = new int[1];
        try (FileInputStream in = new FileInputStream(file)) {
            idLine(head, Math.max(0, in.read(head)), id);
        } catch (IOException e) {
            return 0;
        }
        return id[0];
    }

    private static boolean isEpub(File file) {
        return file.getName().toLowerCase(Locale.US).endsWith(".epub");
    }

    /** Writes an EPUB's cover image (the OPF's cover meta, a cover-image item, or else its first image) to outPath. */
    public static boolean extractCover(String path, String outPath) {
        File file = new File(path);
        if (!file.isFile() || !isEpub(file)) {
            return false;
        }
        try (ZipFile zip = new ZipFile(file)) {
            String opfPath = opfPath(zip);
            String opf = entry(zip, opfPath);
            Matcher meta = Pattern.compile("<meta[^>]*name=\"cover\"[^>]*>").matcher(opf);
            String coverId = meta.find() ? attribute(meta.group(), "content") : null;
            String href = null;
            Matcher item = Pattern.compile("<item\\s[^>]*>").matcher(opf);
            while (item.find() && href == null) {
                String tag = item.group(), type = attribute(tag, "media-type");
                boolean image = type != null && type.startsWith("image/");
                if (image && (coverId == null || coverId.equals(attribute(tag, "id")) || tag.contains("cover-image"))) {
                    href = attribute(tag, "href");
                }
            }
            ZipEntry entry = href == null ? null : zip.getEntry(opfPath.substring(0, opfPath.lastIndexOf('/') + 1) + URLDecoder.decode(href, "UTF-8"));
            if (entry == null) {
                return false;
            }
            try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(outPath)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String entry(ZipFile zip, String name) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IOException("no " + name);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static String opfPath(ZipFile zip) throws IOException {
        Matcher m = Pattern.compile("<rootfile[^>]*full-path=\"([^\"]+)\"").matcher(entry(zip, "META-INF/container.xml"));
        if (!m.find()) {
            throw new IOException("no rootfile");
        }
        return m.group(1);
    }

    /** The text of the first element of that name, or "". */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "[^>]*>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? htmlToText(m.group(1)).trim() : "";
    }

    /** Plain text of XHTML: block ends become line breaks, tags go, the common entities are decoded. */
    private static String htmlToText(String html) {
        String text = html.replaceAll("(?is)<head[\\s>].*?</head>|<script.*?</script>|<style.*?</style>", "")
                .replaceAll("(?i)<br[^>]*>|</(p|div|h[1-6]|li|tr|blockquote|header|section)>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'");
        Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement(new String(Character.toChars(Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16)))));
        }
        m.appendTail(out);
        return out.toString().replace("&amp;", "&").replaceAll("[ \t]*\n[ \t\n]*", "\n");
    }

    /** One chapter per spine document that has text, named by its first heading, or its title. */
    private void readEpub(File file) throws IOException {
        StringBuilder book = new StringBuilder();
        try (ZipFile zip = new ZipFile(file)) {
            String opfPath = opfPath(zip);
            String base = opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
            String opf = entry(zip, opfPath);
            Matcher item = Pattern.compile("<item\\s[^>]*>").matcher(opf);
            HashMap<String, String> hrefs = new HashMap<String, String>();
            while (item.find()) {
                hrefs.put(attribute(item.group(), "id"), attribute(item.group(), "href"));
            }
            Matcher ref = Pattern.compile("<itemref\\s[^>]*>").matcher(opf);
            while (ref.find()) {
                String href = hrefs.get(attribute(ref.group(), "idref"));
                if (href == null) {
                    continue;
                }
                String html = entry(zip, base + URLDecoder.decode(href, "UTF-8"));
                String chapter = htmlToText(html).trim();
                if (chapter.length() > 0) {
                    String name = element(html, "h[1-3]");
                    chapterStarts.add(book.length());
                    chapterNames.add(name.length() > 0 ? name : element(html, "title"));
                    book.append(chapter).append('\n');
                }
            }
        }
        text = book.toString();
    }

    private static String attribute(String tag, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : null;
    }

    public static String createPosition(int chapter, int offset) {
        return chapter + "," + offset;
    }

    public static int chapterOf(String position) {
        int comma = position == null ? -1 : position.indexOf(',');
        try {
            return Integer.parseInt((comma < 0 ? position : position.substring(0, comma)).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** -1 when the position cannot be read; a "pN" part is N per cent of chapterLength. */
    public static int offsetOf(String position, int chapterLength) {
        int comma = position == null ? -1 : position.indexOf(',');
        try {
            String part = comma < 0 ? "0" : position.substring(comma + 1).trim();
            return part.startsWith("p") ? chapterLength * Integer.parseInt(part.substring(1)) / 100 : Integer.parseInt(part);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** Orders by chapter, then by offset in the chapter. */
    public static int compare(String pos1, String pos2) {
        int c = Integer.compare(chapterOf(pos1), chapterOf(pos2));
        return c != 0 ? c : Integer.compare(offsetOf(pos1, 100), offsetOf(pos2, 100));
    }

    /** Opens an EPUB, or reads a text file as UTF-8 (UTF-16 with a byte-order mark; GBK when it is no valid UTF-8). */
    public int open(String path) {
        close();
        File file = new File(path);
        if (!file.isFile()) {
            return OPEN_FILE_NOT_FOUND;
        }
        if (isEpub(file)) {
            try {
                readEpub(file);
            } catch (IOException | RuntimeException e) {
                close();
                return OPEN_READ_ERROR;
            }
            title = readBookInfo(path).mTitle;
            if (chapterStarts.isEmpty()) {
                findChapters();
            }
            paginate(0);
            return OPEN_OK;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0, n;
            while (read < data.length && (n = in.read(data, read, data.length - read)) > 0) {
                read += n;
            }
            int at = idLine(data, read, new int[1]); // the book's id line is no text
            read -= at;
            if (read >= 2 && ((data[at] == (byte) 0xFF && data[at + 1] == (byte) 0xFE) || (data[at] == (byte) 0xFE && data[at + 1] == (byte) 0xFF))) {
                text = new String(data, at, read, "UTF-16");
            } else {
                try {
                    text = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(data, at, read)).toString();
                } catch (CharacterCodingException e) {
                    text = new String(data, at, read, "GBK");
                }
            }
        } catch (IOException e) {
            text = null;
            return OPEN_READ_ERROR;
        }
        text = text.replace("\uFEFF", "").replace("\r\n", "\n").replace('\r', '\n');
        Matcher shell = SHELL.matcher(text);
        bookChapters = shell.lookingAt() ? Integer.parseInt(shell.group(1)) : 0;
        text = text.substring(bookChapters > 0 ? shell.end() : 0);
        title = readBookInfo(path).mTitle;
        findChapters();
        paginate(0);
        return OPEN_OK;
    }

    private void findChapters() {
        Matcher m = CHAPTER.matcher(text);
        while (m.find()) {
            if (chapterStarts.isEmpty() && text.substring(0, m.start()).trim().length() > 0) {
                chapterStarts.add(0);
                chapterNames.add(title);
            }
            chapterStarts.add(m.start());
            chapterNames.add(m.group(1).trim());
        }
        if (chapterStarts.isEmpty()) {
            chapterStarts.add(0);
            chapterNames.add(title);
        }
    }

    public boolean isOpened() {
        return text != null;
    }

    public void close() {
        text = null;
        bookChapters = 0;
        chapterStarts.clear();
        chapterNames.clear();
        pageStarts.clear();
        page = 0;
        anchor = 0;
    }

    /** Lays the book out again for a new page size, font size or line spacing (a share of the font size), staying on the same text. */
    public void setLayout(int width, int height, float fontSize, float lineSpace) {
        if (width == this.width && height == this.height && fontSize == this.fontSize && lineSpace == this.lineSpace || fontSize <= 0) {
            return;
        }
        this.width = width;
        this.height = height;
        this.fontSize = fontSize;
        this.lineSpace = lineSpace;
        if (isOpened()) {
            paginate(anchor);
        }
    }

    /** The line metrics of UICore.drawPage: margin and first baseline from the font size, line height the font size plus the line spacing. */
    private int linesPerPage() {
        return height <= 0 ? 20 : Math.max(1, (int) ((height - 3.5f * fontSize) / ((1 + lineSpace) * fontSize)) + 1);
    }

    private int lineEnd(int start, int paraEnd) {
        if (start >= paraEnd) {
            return paraEnd;
        }
        paint.setTextSize(fontSize);
        int count = width <= 0 ? 30 : paint.breakText(text, start, paraEnd, true, width - 2 * fontSize, null);
        return start + Math.max(1, Math.min(count, paraEnd - start));
    }

    /** Where the line starting at pos ends (after its paragraph's line break, if it is the last line). */
    private int nextLine(int pos, int end) {
        int paraEnd = text.indexOf('\n', pos);
        if (paraEnd < 0 || paraEnd > end) {
            paraEnd = end;
        }
        int next = lineEnd(pos, paraEnd);
        return next == paraEnd && next < end ? next + 1 : next;
    }

    /** Each chapter starts a new page; a page holds linesPerPage lines, an empty paragraph takes one. */
    private void paginate(int keepOffset) {
        pageStarts.clear();
        int lines = linesPerPage();
        for (int c = 0; c < chapterStarts.size(); c++) {
            int pos = chapterStarts.get(c), end = chapterEnd(c);
            do {
                pageStarts.add(pos);
                for (int l = 0; l < lines && pos < end; l++) {
                    pos = nextLine(pos, end);
                }
            } while (pos < end);
        }
        page = pageOf(keepOffset);
    }

    /** The text offset under a point of the current page, with the line metrics of linesPerPage. */
    public int offsetAt(float x, float y) {
        int pos = pageStarts.get(page), end = pageEnd(page);
        for (int l = (int) ((y - fontSize) / ((1 + lineSpace) * fontSize)); l > 0 && pos < end; l--) {
            pos = nextLine(pos, end);
        }
        if (pos >= end) {
            return end;
        }
        int lineStop = nextLine(pos, end);
        lineStop = lineStop > pos && text.charAt(lineStop - 1) == '\n' ? lineStop - 1 : lineStop;
        paint.setTextSize(fontSize);
        return x <= fontSize ? pos : pos + paint.breakText(text, pos, lineStop, true, x - fontSize, null);
    }

    /** {start, end} of the word at offset on the current page: its run of letters and digits, or the single character (CJK). */
    public int[] wordAt(int offset) {
        int from = pageStarts.get(page), to = pageEnd(page), start = offset, end = Math.min(offset + 1, to);
        boolean word = offset < to && isWordChar(text.charAt(offset));
        while (word && start > from && isWordChar(text.charAt(start - 1))) {
            start--;
        }
        while (word && end < to && isWordChar(text.charAt(end))) {
            end++;
        }
        return new int[] { start, Math.max(start, end) };
    }

    /** A letter or digit of a script that spaces its words, below the CJK blocks. */
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) && c < 0x2E80;
    }

    /** The boxes, line by line, of the text from start to end that lies on the current page. */
    public ArrayList<RectF> lineRects(int start, int end) {
        ArrayList<RectF> rects = new ArrayList<RectF>();
        paint.setTextSize(fontSize);
        int pos = pageStarts.get(page), stop = pageEnd(page);
        for (int line = 0; pos < stop && pos < end; line++) {
            int next = nextLine(pos, stop);
            int from = Math.max(start, pos), to = Math.min(end, next > pos && text.charAt(next - 1) == '\n' ? next - 1 : next);
            if (from < to) {
                float top = fontSize + line * (1 + lineSpace) * fontSize;
                rects.add(new RectF(fontSize + paint.measureText(text, pos, from), top, fontSize + paint.measureText(text, pos, to), top + (1 + lineSpace) * fontSize));
            }
            pos = next;
        }
        return rects;
    }

    private int chapterEnd(int chapter) {
        return chapter + 1 < chapterStarts.size() ? chapterStarts.get(chapter + 1) : text.length();
    }

    public int chapterAt(int offset) {
        int c = 0;
        while (c + 1 < chapterStarts.size() && chapterStarts.get(c + 1) <= offset) {
            c++;
        }
        return c;
    }

    private int pageOf(int offset) {
        int p = 0;
        while (p + 1 < pageStarts.size() && pageStarts.get(p + 1) <= offset) {
            p++;
        }
        return p;
    }

    private int pageEnd(int index) {
        return index + 1 < pageStarts.size() ? pageStarts.get(index + 1) : text.length();
    }

    /** The offset in the text of a position, or -1. */
    public int offsetOf(String position) {
        int chapter = chapterOf(position);
        if (!isOpened() || chapter < 0 || chapter >= chapterStarts.size()) {
            return -1;
        }
        int offset = offsetOf(position, chapterEnd(chapter) - chapterStarts.get(chapter));
        return offset < 0 ? -1 : Math.min(chapterStarts.get(chapter) + offset, chapterEnd(chapter));
    }

    public String positionAt(int offset) {
        int chapter = chapterAt(offset);
        return createPosition(chapter, offset - chapterStarts.get(chapter));
    }

    public int getPageCount() {
        return pageStarts.size();
    }

    public int getPageIndex() {
        return page;
    }

    public boolean gotoPage(int index) {
        if (!isOpened() || index < 0 || index >= pageStarts.size()) {
            return false;
        }
        page = index;
        anchor = pageStarts.get(index);
        return true;
    }

    /** percent 0-1 of the pages; 1 is the last page. */
    public int pageAtPercent(float percent) {
        return Math.max(0, Math.min(pageStarts.size() - 1, Math.round(percent * pageStarts.size())));
    }

    public boolean gotoPercent(float percent) {
        return isOpened() && gotoPage(pageAtPercent(percent));
    }

    public int getChapterOfPage(int index) {
        return isOpened() && index >= 0 && index < pageStarts.size() ? chapterAt(pageStarts.get(index)) : -1;
    }

    /** The text offset where the current page starts, or (end) where the next one starts. */
    public int getPageOffset(boolean end) {
        return end ? pageEnd(page) : pageStarts.get(page);
    }

    /** 0-1: how far into the chapter the offset lies. */
    public float percentInChapter(int chapter, int offset) {
        int length = getChapterLength(chapter);
        return length == 0 ? 0f : (offset - chapterStarts.get(chapter)) / (float) length;
    }

    public boolean gotoPosition(String position) {
        int offset = offsetOf(position);
        if (offset < 0 || !gotoPage(pageOf(offset))) {
            return false;
        }
        anchor = offset;
        return true;
    }

    public boolean gotoChapter(int chapter) {
        return isOpened() && chapter >= 0 && chapter < chapterStarts.size() && gotoPage(pageOf(chapterStarts.get(chapter)));
    }

    public String getPosition() {
        return isOpened() ? positionAt(pageStarts.get(page)) : null;
    }

    public String getPageEndPosition() {
        return isOpened() ? positionAt(pageEnd(page)) : null;
    }

    public boolean isInCurPage(String position) {
        int offset = offsetOf(position);
        return offset >= 0 && offset >= pageStarts.get(page) && (offset < pageEnd(page) || page == pageStarts.size() - 1);
    }

    public float getPercent() {
        return isOpened() ? page / (float) pageStarts.size() : 0f;
    }

    public float getPageEndPercent() {
        return isOpened() ? (page + 1) / (float) pageStarts.size() : 0f;
    }

    public float getPercentOf(String position) {
        int offset = offsetOf(position);
        return offset < 0 ? 0f : pageOf(offset) / (float) pageStarts.size();
    }

    public String getPageText() {
        return isOpened() ? text.substring(pageStarts.get(page), pageEnd(page)) : null;
    }

    public int getTextLength() {
        return isOpened() ? text.length() : 0;
    }

    public int getChapterCount() {
        return chapterStarts.size();
    }

    /** The book's chapters, those its file lacks too. */
    public int getBookChapterCount() {
        return Math.max(bookChapters, getChapterCount());
    }

    public int getChapterIndex() {
        return isOpened() ? chapterAt(pageStarts.get(page)) : -1;
    }

    /** The page's index within its chapter. */
    public int getChapterPageIndex() {
        return isOpened() ? page - pageOf(chapterStarts.get(getChapterIndex())) : 0;
    }

    public String getChapterName(int chapter) {
        return chapter >= 0 && chapter < chapterNames.size() ? chapterNames.get(chapter) : null;
    }

    public int getChapterLength(int chapter) {
        return chapter >= 0 && chapter < chapterStarts.size() ? chapterEnd(chapter) - chapterStarts.get(chapter) : 0;
    }

    public String getChapterText(int chapter) {
        return chapter >= 0 && chapter < chapterStarts.size() ? text.substring(chapterStarts.get(chapter), chapterEnd(chapter)) : null;
    }

    /** Paragraph ids are the paragraphs' numbers in the book, counted from 0. */
    public int[] getPageParagraphIds() {
        if (!isOpened()) {
            return null;
        }
        int first = paragraphAt(pageStarts.get(page));
        int last = paragraphAt(Math.max(pageStarts.get(page), pageEnd(page) - 1));
        int[] ids = new int[last - first + 1];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = first + i;
        }
        return ids;
    }

    public int paragraphAt(int offset) {
        int count = 0;
        for (int i = text.indexOf('\n'); i >= 0 && i < offset; i = text.indexOf('\n', i + 1)) {
            count++;
        }
        return count;
    }

    /** The start offset of a paragraph, or -1. */
    public int paragraphStart(int id) {
        int start = 0;
        for (int i = 0; i < id; i++) {
            start = text.indexOf('\n', start) + 1;
            if (start == 0) {
                return -1;
            }
        }
        return start;
    }

    public String getParagraph(int id) {
        int start = isOpened() ? paragraphStart(id) : -1;
        if (start < 0) {
            return null;
        }
        int end = text.indexOf('\n', start);
        return text.substring(start, end < 0 ? text.length() : end);
    }

    /** The sentences (ending at 。！？!?. or a paragraph's end, at most maxChars long, without the spaces around) that start in [from, to): {start, end} each. */
    private ArrayList<int[]> sentences(int from, int to, int count, int maxChars) {
        ArrayList<int[]> list = new ArrayList<int[]>();
        for (int pos = from; pos < to && list.size() < count; ) {
            while (pos < to && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (pos >= to) {
                break;
            }
            int end = pos, limit = Math.min(text.length(), pos + Math.max(1, maxChars));
            boolean sentenceEnd = false;
            while (end < limit && !sentenceEnd) {
                sentenceEnd = "。！？!?.\n".indexOf(text.charAt(end++)) >= 0 && !(text.charAt(end - 1) == '.' && end < text.length() && Character.isDigit(text.charAt(end))); // not a decimal point
            }
            int stop = end;
            while (Character.isWhitespace(text.charAt(stop - 1))) {
                stop--;
            }
            list.add(new int[] { pos, stop });
            pos = end;
        }
        return list;
    }

    /** count sentences from offset on, or (backwards) the last count sentences before it, in reading order. */
    public ArrayList<int[]> readSentences(int offset, int count, int maxChars, boolean backwards) {
        if (!backwards) {
            return sentences(offset, text.length(), count, maxChars);
        }
        ArrayList<int[]> list = new ArrayList<int[]>();
        for (int from = offset; from > 0 && list.size() < count; ) {
            from = text.lastIndexOf('\n', from - 2) + 1;
            list = sentences(from, offset, Integer.MAX_VALUE, maxChars);
        }
        return new ArrayList<int[]>(list.subList(Math.max(0, list.size() - count), list.size()));
    }

    public String getText(int start, int end) {
        return text.substring(Math.max(0, start), Math.min(text.length(), end));
    }

    /** The offset of the next (or, backwards, previous) match of key from offset, or -1. */
    public int find(String key, int offset, boolean backwards) {
        return backwards ? text.lastIndexOf(key, offset - 1) : text.indexOf(key, offset);
    }
}
