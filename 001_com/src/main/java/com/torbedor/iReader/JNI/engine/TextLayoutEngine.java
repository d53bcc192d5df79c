package com.torbedor.iReader.JNI.engine;

import com.torbedor.iReader.JNI.parser.BookInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

import app.core.BookFile;

/**
 * The plain stand-in of the native layout engine that the core's natives are mapped onto when the
 * native library is absent: it opens a text book file, splits it into pages of a number of
 * characters and keeps the current page. A position is "chapter,offset" (one chapter per file).
 */
public class TextLayoutEngine {
    public static final int OPEN_OK = 0;
    public static final int OPEN_READ_ERROR = 1;

    private String text;
    private final ArrayList<Integer> pageStarts = new ArrayList<Integer>();
    private int pageChars = 600;
    private int page;

    public static BookInfo readBookInfo(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        BookInfo info = new BookInfo();
        String name = file.getName();
        info.mTitle = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        info.mAuthor = "";
        info.mBookType = BookFile.getTypeFromPath(path);
        return info;
    }

    public static String createPosition(int chapter, int offset) {
        return chapter + "," + offset;
    }

    private static int offsetOf(String position) {
        int comma = position == null ? -1 : position.indexOf(',');
        try {
            return comma < 0 ? -1 : Integer.parseInt(position.substring(comma + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Reads the file as UTF-8, or GBK when it is no valid UTF-8. */
    public int open(String path) {
        try (FileInputStream in = new FileInputStream(path)) {
            byte[] data = new byte[(int) new File(path).length()];
            int read = 0, n;
            while (read < data.length && (n = in.read(data, read, data.length - read)) > 0) {
                read += n;
            }
            try {
                text = Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(data, 0, read)).toString();
            } catch (CharacterCodingException e) {
                text = new String(data, 0, read, "GBK");
            }
        } catch (IOException e) {
            text = null;
            return OPEN_READ_ERROR;
        }
        paginate(0);
        return OPEN_OK;
    }

    public boolean isOpened() {
        return text != null;
    }

    public void close() {
        text = null;
        pageStarts.clear();
    }

    /** Splits the text again for a new page size, staying on the page holding the same offset. */
    public void setPageChars(int chars) {
        if (chars > 0 && chars != pageChars) {
            int offset = isOpened() ? pageStarts.get(page) : 0;
            pageChars = chars;
            if (isOpened()) {
                paginate(offset);
            }
        }
    }

    /** Pages end at a line break when one falls in the last quarter of the page. */
    private void paginate(int keepOffset) {
        pageStarts.clear();
        int start = 0;
        do {
            pageStarts.add(start);
            int end = Math.min(text.length(), start + pageChars);
            int lineEnd = text.lastIndexOf('\n', end - 1);
            if (end < text.length() && lineEnd > start + pageChars * 3 / 4) {
                end = lineEnd + 1;
            }
            start = end;
        } while (start < text.length());
        page = pageOf(keepOffset);
    }

    private int pageOf(int offset) {
        int p = 0;
        while (p + 1 < pageStarts.size() && pageStarts.get(p + 1) <= offset) {
            p++;
        }
        return p;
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
        return true;
    }

    /** percent 0-1 of the book; 1 is the last page. */
    public boolean gotoPercent(float percent) {
        return gotoPage(Math.min(pageStarts.size() - 1, (int) (percent * pageStarts.size())));
    }

    public boolean gotoPosition(String position) {
        int offset = offsetOf(position);
        return offset >= 0 && isOpened() && gotoPage(pageOf(Math.min(offset, text.length())));
    }

    public String getPosition() {
        return isOpened() ? createPosition(0, pageStarts.get(page)) : null;
    }

    public float getPercent() {
        return isOpened() && text.length() > 0 ? pageStarts.get(page) / (float) text.length() : 0f;
    }

    public String getPageText() {
        if (!isOpened()) {
            return null;
        }
        int end = page + 1 < pageStarts.size() ? pageStarts.get(page + 1) : text.length();
        return text.substring(pageStarts.get(page), end);
    }
}
