// Stand-in for the native reading engine (libUiControl behind JNI/core): a Robolectric shadow over TextLayoutEngine.
package com.torbedor.iReader.JNI.engine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.icu.text.Transliterator;
import android.os.Handler;

import com.torbedor.iReader.JNI.JNIHandler;
import com.torbedor.iReader.JNI.UICore;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.highlight.ICoreDrawCallback;
import com.torbedor.iReader.JNI.highlight.MarkRenderDrawParam;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.BookInfo;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.ui.JNICatalogProgress;
import com.torbedor.iReader.JNI.ui.JNIMessageInts;
import com.torbedor.iReader.JNI.ui.JNISearchCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric shadow standing in for the native engine behind JNI/core (libUiControl, absent): it
 * maps the natives of the open, page-turn, draw, catalogue, TTS, highlight and search paths onto
 * TextLayoutEngine (ShadowUICore below: the page view's drawMarks and onMarkTap); the other natives keep Robolectric's default answers.
 */
@Implements(core.class)
public class ShadowCore {
    /** Messages the engine sends to the reader's handler (BookBrowserFragment.handleMessage). */
    static final int MSG_OPENING = 90002;
    static final int MSG_OPEN_FAIL = 90003;
    static final int MSG_OPEN_SUCCESS = 90004;
    /** The engine needs a chapter the book file lacks: arg1 the book id, arg2 the chapter index. */
    static final int MSG_NEED_CHAP = 90009;

    private static long sLastPtr;
    private static Transliterator sPinyin;

    @RealObject
    private core mReal;
    JNIHandler mHandler;
    final TextLayoutEngine mEngine = new TextLayoutEngine();
    private BookInfo mBookInfo;
    private String mPath;
    /** The chapter asked for with MSG_NEED_CHAP, shown once appended; -1 when none. */
    private int mWaitChap = -1;
    private int mError;
    private String mErrorMessage;
    private float mFontSize = 40;
    private float mLineSpace = 0.5f;
    private JNISearchCallback mSearchCallback;
    private boolean mSearchStopped;
    private int mTtsMaxChars = 200;
    /** The marks, id -> {start offset, end offset, type[, underline colour]}. */
    final HashMap<Long, int[]> mHighlights = new HashMap<Long, int[]>();

    /** Skips System.loadLibrary("UiControl"). */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected long Init(JNIHandler handler) {
        mHandler = handler;
        return ++sLastPtr;
    }

    private void post(int what) {
        Handler handler = mHandler == null ? null : mHandler.getHandler();
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    /** The engine laid out for the view's current size and the configured font size. */
    TextLayoutEngine engine() {
        if (mReal instanceof UICore) {
            mEngine.setLayout(((UICore) mReal).getSurfaceWidth(), ((UICore) mReal).getSurfaceHeight(), mFontSize, mLineSpace);
        }
        return mEngine;
    }

    @Implementation
    protected int openBook(long ptr, String path, String password) {
        post(MSG_OPENING);
        mError = path == null ? TextLayoutEngine.OPEN_FILE_NOT_FOUND : mEngine.open(path);
        mErrorMessage = mError == TextLayoutEngine.OPEN_OK ? null : "open " + path;
        mBookInfo = mError == TextLayoutEngine.OPEN_OK ? TextLayoutEngine.readBookInfo(path) : null;
        mPath = path;
        mWaitChap = -1;
        post(mError == TextLayoutEngine.OPEN_OK ? MSG_OPEN_SUCCESS : MSG_OPEN_FAIL);
        return mError;
    }

    @Implementation
    protected void close(long ptr) {
        mEngine.close();
        mHighlights.clear();
        mBookInfo = null;
    }

    @Implementation
    protected boolean getBookOpened(long ptr) {
        return mEngine.isOpened();
    }

    @Implementation
    protected BookInfo getBookInfo(long ptr) {
        return mBookInfo;
    }

    @Implementation
    protected int getBookSize(long ptr) {
        return mEngine.getTextLength();
    }

    @Implementation
    protected void getOpenError(long ptr, ZLError e) {
        e.code = mError;
        e.message = mErrorMessage;
    }

    @Implementation
    protected void getLastError(long ptr, ZLError e) {
        getOpenError(ptr, e);
    }

    @Implementation
    protected boolean getDividePageFinished(long ptr) {
        return mEngine.isOpened();
    }

    @Implementation
    protected void setConfigFontSize(long ptr, float fontSize) {
        mFontSize = fontSize;
    }

    @Implementation
    protected void setConfigLineSpacePer(long ptr, float per) {
        mLineSpace = per;
    }

    /**
     * A chapter of a book read by chapters (one with a server id) that lies beyond the file's
     * chapters but within the book's is asked of the reader, as the engine does; true when asked.
     */
    private boolean needChap(int chapter) {
        Handler handler = mHandler == null ? null : mHandler.getHandler();
        if (handler == null || mBookInfo == null || mBookInfo.mBookID <= 0 || chapter < mEngine.getChapterCount() || chapter >= mEngine.getBookChapterCount()) {
            return false;
        }
        mWaitChap = chapter;
        handler.sendMessage(handler.obtainMessage(MSG_NEED_CHAP, mBookInfo.mBookID, chapter));
        return true;
    }

    /** An unreadable position opens the first page (a missing chapter is asked for meanwhile). */
    @Implementation
    protected boolean openPosition(long ptr, String position, boolean isAdjust) {
        if (engine().gotoPosition(position)) {
            return true;
        }
        needChap(TextLayoutEngine.chapterOf(position));
        return mEngine.gotoPage(0);
    }

    @Implementation
    protected boolean onGotoPosition(long ptr, String position) {
        return engine().gotoPosition(position) || needChap(TextLayoutEngine.chapterOf(position));
    }

    @Implementation
    protected boolean onGotoPercent(long ptr, float percent) {
        return engine().gotoPercent(percent);
    }

    @Implementation
    protected boolean onGotoChap(long ptr, int chapterIndex) {
        return engine().gotoChapter(chapterIndex) || needChap(chapterIndex);
    }

    @Implementation
    protected boolean onNextChap(long ptr) {
        return engine().gotoChapter(mEngine.getChapterIndex() + 1) || needChap(mEngine.getChapterIndex() + 1);
    }

    /** A fetched chapter: appended to the book file, which is laid out again at the same place. */
    @Implementation
    protected boolean appendChap(long ptr, String path, ZLError e) {
        String at = mEngine.getPosition();
        boolean done = mBookInfo != null && appendChapFile(mPath, path, mBookInfo.mBookID, e) && mEngine.open(mPath) == TextLayoutEngine.OPEN_OK;
        engine().gotoPosition(at);
        return done;
    }

    /** Shows the chapter asked for once the file holds it. */
    @Implementation
    protected void reloadChapter(long ptr) {
        if (mWaitChap >= 0 && engine().gotoChapter(mWaitChap)) {
            mWaitChap = -1;
        }
    }

    @Implementation
    protected boolean onPreChap(long ptr) {
        return engine().gotoChapter(mEngine.getChapterIndex() - 1);
    }

    @Implementation
    protected boolean hasNextPage(long ptr) {
        return engine().isOpened() && mEngine.getPageIndex() + 1 < mEngine.getPageCount();
    }

    @Implementation
    protected boolean hasPrevPage(long ptr) {
        return engine().isOpened() && mEngine.getPageIndex() > 0;
    }

    @Implementation
    protected boolean hasNextChap(long ptr) {
        return engine().isOpened() && mEngine.getChapterIndex() + 1 < mEngine.getBookChapterCount();
    }

    @Implementation
    protected boolean hasPrevChap(long ptr) {
        return engine().isOpened() && mEngine.getChapterIndex() > 0;
    }

    @Implementation
    protected boolean hasNextPageThisChap(long ptr) {
        return hasNextPage(ptr) && !isChapTailPageCur(ptr);
    }

    @Implementation
    protected boolean hasPrevPageThisChap(long ptr) {
        return engine().isOpened() && mEngine.getChapterPageIndex() > 0;
    }

    @Implementation
    protected boolean isChapTailPageCur(long ptr) {
        TextLayoutEngine engine = engine();
        return engine.isOpened() && (engine.getPageIndex() + 1 == engine.getPageCount()
                || TextLayoutEngine.chapterOf(engine.getPageEndPosition()) != engine.getChapterIndex());
    }

    @Implementation
    protected boolean isChapterLastPageCur(long ptr, boolean positionLineEnd) {
        return isChapTailPageCur(ptr);
    }

    @Implementation
    protected int getBookPageCount(long ptr) {
        return engine().getPageCount();
    }

    @Implementation
    protected int getPageIndexCur(long ptr) {
        return engine().getPageIndex();
    }

    @Implementation
    protected int getChapIndexCur(long ptr) {
        return engine().getChapterIndex();
    }

    @Implementation
    protected int getChapSubPageIndexCur(long ptr) {
        return engine().getChapterPageIndex();
    }

    @Implementation
    protected int getCatalogIndexCur(long ptr) {
        return engine().getChapterIndex();
    }

    @Implementation
    protected int getCatalogCount(long ptr) {
        return mEngine.getChapterCount();
    }

    /** One catalogue entry per chapter. */
    @Implementation
    protected int getCatalogChapterIndex(long ptr, int catalogIndex) {
        return catalogIndex;
    }

    @Implementation
    protected int getChapterCatalogIndex(long ptr, int chapIndex) {
        return chapIndex;
    }

    @Implementation
    protected Object getCatalogItemByPosition(long ptr, int position) {
        if (position < 0 || position >= mEngine.getChapterCount()) {
            return null;
        }
        ChapterItem item = new ChapterItem(mEngine.getChapterName(position), position);
        item.mLevel = 1;
        item.mWordCount = mEngine.getChapterLength(position);
        return item;
    }

    @Implementation
    protected Object getCatalogItemCur(long ptr) {
        return getCatalogItemByPosition(ptr, engine().getChapterIndex());
    }

    @Implementation
    protected String getChapterNameCur(long ptr) {
        return mEngine.getChapterName(engine().getChapterIndex());
    }

    @Implementation
    protected String getChapterNameByPosition(long ptr, String position) {
        return mEngine.getChapterName(TextLayoutEngine.chapterOf(position));
    }

    @Implementation
    protected int getChapterWordCount(long ptr, int chapIndex) {
        return mEngine.getChapterLength(chapIndex);
    }

    @Implementation
    protected String getChapterNameByPageIndex(long ptr, int pageIndex) {
        return mEngine.getChapterName(engine().getChapterOfPage(pageIndex));
    }

    @Implementation
    protected String getChapterNameByPercent(long ptr, float percent) {
        return mEngine.getChapterName(engine().getChapterOfPage(mEngine.pageAtPercent(percent)));
    }

    private JNICatalogProgress catalogProgress(boolean end) {
        if (!engine().isOpened()) {
            return null;
        }
        int chapter = mEngine.getChapterIndex();
        return new JNICatalogProgress(chapter, mEngine.percentInChapter(chapter, mEngine.getPageOffset(end)));
    }

    @Implementation
    protected JNICatalogProgress getPageStartCatalogProgress(long ptr) {
        return catalogProgress(false);
    }

    @Implementation
    protected JNICatalogProgress getPageEndCatalogProgress(long ptr) {
        return catalogProgress(true);
    }

    @Implementation
    protected String createPositionByCatalog(long ptr, int catalogIndex, boolean includeTail) {
        return createPositionByChapter(ptr, catalogIndex, includeTail);
    }

    @Implementation
    protected String createPositionByChapter(long ptr, int chapterIndex, boolean includeTail) {
        return TextLayoutEngine.createPosition(chapterIndex, includeTail ? mEngine.getChapterLength(chapterIndex) : 0);
    }

    @Implementation
    protected String getPosition(long ptr, boolean isReal, boolean isMin) {
        return engine().getPosition();
    }

    @Implementation
    protected String getPageMinPosition(long ptr) {
        return engine().getPosition();
    }

    /** The page's last character. */
    @Implementation
    protected String getPageMaxPosition(long ptr) {
        return engine().isOpened() ? mEngine.positionAt(Math.max(mEngine.getPageOffset(false), mEngine.getPageOffset(true) - 1)) : null;
    }

    @Implementation
    protected int getPageMinChapterIndex(long ptr) {
        return engine().getChapterIndex();
    }

    /** The chapter of the page's last character. */
    @Implementation
    protected int getPageMaxChapterIndex(long ptr) {
        return engine().isOpened() ? mEngine.chapterAt(Math.max(mEngine.getPageOffset(false), mEngine.getPageOffset(true) - 1)) : -1;
    }

    @Implementation
    protected float getPageMinPercentInChapter(long ptr) {
        return engine().isOpened() ? mEngine.percentInChapter(mEngine.getChapterIndex(), mEngine.getPageOffset(false)) : 0f;
    }

    @Implementation
    protected float getPageMaxPercentInChapter(long ptr) {
        return engine().isOpened() ? mEngine.percentInChapter(getPageMaxChapterIndex(ptr), mEngine.getPageOffset(true)) : 0f;
    }

    @Implementation
    protected String getPositionContent(long ptr) {
        return engine().getPageText();
    }

    @Implementation
    protected boolean isPositionInCurPage(long ptr, String position) {
        return engine().isOpened() && mEngine.isInCurPage(position);
    }

    @Implementation
    protected float getPositionPercent(long ptr) {
        return engine().getPercent();
    }

    @Implementation
    protected float getPageStartPercentInBook(long ptr) {
        return engine().getPercent();
    }

    @Implementation
    protected float getPageEndPercentInBook(long ptr) {
        return engine().getPageEndPercent();
    }

    @Implementation
    protected float getPercentByPosition(long ptr, String position) {
        return engine().getPercentOf(position);
    }

    @Implementation
    protected int getPositionChapterIndex(long ptr, String position) {
        return TextLayoutEngine.chapterOf(position);
    }

    @Implementation
    protected int getPositionCatalogIndex(long ptr, String position) {
        return TextLayoutEngine.chapterOf(position);
    }

    @Implementation
    protected int[] getCurrentPageParagraphIDs(long ptr) {
        return engine().getPageParagraphIds();
    }

    @Implementation
    protected String getParagraphContent(long ptr, int paragraphIndex) {
        return mEngine.getParagraph(paragraphIndex);
    }

    @Implementation
    protected String getParagraphPosition(long ptr, int paragraphIndex, boolean includeTail) {
        String paragraph = mEngine.getParagraph(paragraphIndex);
        return paragraph == null ? null : mEngine.positionAt(mEngine.paragraphStart(paragraphIndex) + (includeTail ? paragraph.length() : 0));
    }

    /** The index in the sentence of the page's last character when the page ends inside it, else -1. */
    @Implementation
    protected int getPageTailCharIndexInPosition(long ptr, String pos1, String pos2) {
        int start = engine().offsetOf(pos1), end = mEngine.offsetOf(pos2);
        int tail = mEngine.isOpened() ? mEngine.getPageOffset(true) : -1;
        return start >= 0 && start < tail && tail < end ? tail - 1 - start : -1;
    }

    /** The position count characters after pos. */
    @Implementation
    protected String convertPosition(long ptr, String pos, int count) {
        int offset = mEngine.offsetOf(pos);
        return offset < 0 ? null : mEngine.positionAt(Math.min(offset + count, mEngine.getTextLength()));
    }

    /** The first (forward) or last length characters of a chapter. */
    @Implementation
    protected String readStringFromTxt(long ptr, int chapIndex, int length, boolean forwardDirection) {
        String chapter = mEngine.getChapterText(chapIndex);
        if (chapter == null) {
            return null;
        }
        int count = Math.min(Math.max(0, length), chapter.length());
        return forwardDirection ? chapter.substring(0, count) : chapter.substring(chapter.length() - count);
    }

    @Implementation
    protected void setTtsMaxChars(long ptr, int maxChars, int minChars) {
        mTtsMaxChars = maxChars;
    }

    /** mode is the direction (Plug.Tts.LoadDirction: 0 from here, 1 next, 2 back) and maxChars the count of sentences. */
    @Implementation
    protected JNIPositionContent[] getTTSContent2(long ptr, String position, int mode, int maxChars, int minChars, boolean includeTail, ZLError e) {
        int offset = mEngine.offsetOf(position);
        if (offset < 0) {
            e.code = TextLayoutEngine.OPEN_READ_ERROR;
            e.message = "position " + position;
            return null;
        }
        ArrayList<JNIPositionContent> contents = new ArrayList<JNIPositionContent>();
        for (int[] sentence : mEngine.readSentences(offset, Math.max(1, maxChars), mTtsMaxChars, mode == 2)) {
            JNIPositionContent content = new JNIPositionContent();
            content.content = mEngine.getText(sentence[0], sentence[1]);
            content.posStart = mEngine.positionAt(sentence[0]);
            content.posEnd = mEngine.positionAt(sentence[1]);
            contents.add(content);
        }
        return contents.toArray(new JNIPositionContent[0]);
    }

    /** {start, end} offsets of the text UICore's selection covers, or null. */
    private int[] selection() {
        RectF area = mReal instanceof UICore ? ((UICore) mReal).getSelection() : null;
        if (area == null || !engine().isOpened()) {
            return null;
        }
        int a = mEngine.offsetAt(area.left, area.top), b = mEngine.offsetAt(area.right, area.bottom);
        return area.left == area.right && area.top == area.bottom ? mEngine.wordAt(a) : new int[] { Math.min(a, b), Math.max(a, b) }; // a bare hold takes the word under it
    }

    @Implementation
    protected String getHighlightPosition(long ptr, boolean isStart) {
        int[] range = selection();
        return range == null ? null : mEngine.positionAt(range[isStart ? 0 : 1]);
    }

    /** id -1 is the selection; other ids are the highlights createHighlight made. */
    @Implementation
    protected String getHighlightContent(long ptr, long id, int type) {
        int[] range = id == -1 ? selection() : mHighlights.get(id);
        return range == null ? null : mEngine.getText(range[0], range[1]);
    }

    @Implementation
    protected int getHighlightParagraphChapterIndex(long ptr) {
        int[] range = selection();
        return range == null ? -1 : mEngine.chapterAt(range[0]);
    }

    @Implementation
    protected int getHighlightParagraphID(long ptr) {
        int[] range = selection();
        return range == null ? -1 : mEngine.paragraphAt(range[0]);
    }

    @Implementation
    protected int getHighlightParagraphSrcOff(long ptr) {
        int[] range = selection();
        return range == null ? -1 : range[0] - mEngine.paragraphStart(mEngine.paragraphAt(range[0]));
    }

    /** Keeps the selection's text range under the id; the result reports no merge. */
    @Implementation
    protected void createHighlight(long ptr, long id, int type, int color, int[] idList, MarkResult mr) {
        int[] range = selection();
        if (range != null) {
            mHighlights.put(id, new int[] { range[0], range[1], type });
            mr.markPosS = mEngine.positionAt(range[0]);
            mr.markPosE = mEngine.positionAt(range[1]);
        }
    }

    /** A highlight stored before, from its start and end positions. */
    @Implementation
    protected void addHighlightItem(long ptr, long id, int type, String start, String end) {
        int a = mEngine.offsetOf(start), b = mEngine.offsetOf(end);
        if (a >= 0 && b >= 0) {
            mHighlights.put(id, new int[] { Math.min(a, b), Math.max(a, b), type });
        }
    }

    /** The third argument is the highlight's new type. */
    @Implementation
    protected void editHighlightItem(long ptr, long id, int type, int newType) {
        int[] mark = mHighlights.get(id);
        if (mark != null) {
            mark[2] = newType;
        }
    }

    @Implementation
    protected void deleteHighlightItem(long ptr, long id, int type) {
        mHighlights.remove(id);
    }

    /** The ids of the highlights of that type that share text with the selection. */
    private ArrayList<Long> overlaps(int type) {
        ArrayList<Long> ids = new ArrayList<Long>();
        int[] range = selection();
        for (Map.Entry<Long, int[]> item : mHighlights.entrySet()) {
            int[] mark = item.getValue();
            if (range != null && mark[2] == type && mark[0] < range[1] && range[0] < mark[1]) {
                ids.add(item.getKey());
            }
        }
        return ids;
    }

    @Implementation
    protected boolean isHighlightOverlap(long ptr, int type) {
        return !overlaps(type).isEmpty();
    }

    @Implementation
    protected long[] deleteHighlightOverlap(long ptr, int type) {
        ArrayList<Long> ids = overlaps(type);
        long[] deleted = new long[ids.size()];
        for (int i = 0; i < deleted.length; i++) {
            deleted[i] = ids.get(i);
            mHighlights.remove(deleted[i]);
        }
        return deleted;
    }

    @Implementation
    protected void clearHighlightItems(long ptr) {
        mHighlights.clear();
    }

    /** The English marks (101 a sentence, 102 a word, 104 a phrase): their end position is their last character. */
    @Implementation
    protected void registerHighlightItem(long ptr, long id, int type, String start, String end) {
        addHighlightItem(ptr, id, type, start, convertPosition(ptr, end, 1));
    }

    /** As registerHighlightItem, the word underlined in the colour value. */
    @Implementation
    protected void registerHighlightItemExt(long ptr, long id, int type, String start, String end, int extType, int value) {
        registerHighlightItem(ptr, id, type, start, end);
        int[] mark = mHighlights.get(id);
        if (mark != null) {
            mHighlights.put(id, new int[] { mark[0], mark[1], type, value });
        }
    }

    @Implementation
    protected void addHighlightItemExt(long ptr, long id, int type, String start, String end, int extType, int value) {
        registerHighlightItemExt(ptr, id, type, start, end, extType, value);
    }

    @Implementation
    protected void deleteHighlightItemByType(long ptr, int type) {
        mHighlights.values().removeIf(mark -> mark[2] == type);
    }

    @Implementation
    protected RectF[] getLineRectBewteen(long ptr, String startPos, String endPos) {
        int a = engine().offsetOf(startPos), b = mEngine.offsetOf(endPos);
        return a < 0 || b < 0 ? null : mEngine.lineRects(Math.min(a, b), Math.max(a, b)).toArray(new RectF[0]);
    }

    @Implementation
    protected void setSearchCallback(long ptr, JNISearchCallback callback) {
        mSearchCallback = callback;
    }

    /** Reports the hits of key from the position on (direction 1: backwards, nearest first) until exitSearch. */
    @Implementation
    protected void searchText(long ptr, String key, String position, int direction) {
        if (mSearchCallback == null) {
            return;
        }
        mSearchStopped = false;
        mSearchCallback.onSearchStart();
        boolean back = direction == 1;
        int from = mEngine.offsetOf(position);
        if (from < 0) {
            from = back ? mEngine.getTextLength() : 0;
        }
        int at = mEngine.isOpened() && key != null && key.length() > 0 ? mEngine.find(key, from, back) : -1;
        for (; at >= 0 && !mSearchStopped; at = mEngine.find(key, back ? at : at + key.length(), back)) {
            mSearchCallback.onFind(mEngine.positionAt(at), mEngine.positionAt(at + key.length()),
                    mEngine.getText(at - 20, at + key.length() + 40).replace('\n', ' '));
        }
        mSearchCallback.onSearchEnd(mSearchStopped);
    }

    @Implementation
    protected void exitSearch(long ptr) {
        mSearchStopped = true;
    }

    @Implementation
    protected static boolean extractCover(String path, String dir) {
        return TextLayoutEngine.extractCover(path, dir);
    }

    @Implementation
    protected static BookInfo getFileBookInfo(String fullPathName) {
        return TextLayoutEngine.readBookInfo(fullPathName);
    }

    /**
     * A book read by chapters (its file from the server, the chapters downloaded one a file): a
     * chapter is appended as its text at the end of the book file (once), which then opens as text. The
     * callers pass the book's server id as the third argument; the file keeps it as its book id.
     */
    @Implementation
    protected static boolean appendChapFile(String dstFilePath, String chapFilePath, int chapIndex, ZLError error) {
        try {
            TextLayoutEngine.BOOK_IDS.put(dstFilePath, chapIndex);
            byte[] chapter = java.nio.file.Files.readAllBytes(new java.io.File(chapFilePath).toPath());
            java.io.File book = new java.io.File(dstFilePath);
            String held = book.isFile() ? new String(java.nio.file.Files.readAllBytes(book.toPath()), "ISO-8859-1") : "";
            if (!hasChap(dstFilePath, chapIndex) && !held.contains(new String(chapter, "ISO-8859-1"))) { // a chapter asked twice is added once
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(dstFilePath, true)) {
                    out.write(chapter);
                    out.write('\n');
                }
            }
            return true;
        } catch (IOException e) {
            if (error != null) {
                error.code = TextLayoutEngine.OPEN_READ_ERROR;
                error.message = String.valueOf(e);
            }
            return false;
        }
    }

    /** Whether the book file's text holds the chapter (an empty file holds none). */
    @Implementation
    protected static boolean hasChap(String filePath, int chapIndex) {
        TextLayoutEngine book = new TextLayoutEngine();
        return book.open(filePath) == TextLayoutEngine.OPEN_OK && book.getText(0, book.getTextLength()).trim().length() > 0
                && chapIndex < book.getChapterCount();
    }

    @Implementation
    protected boolean isMissingChap(long ptr, int catalogIndex) {
        return catalogIndex >= mEngine.getChapterCount();
    }

    /** A non-zero percent gives the "chapter,pN" form, resolved when the book is laid out. */
    @Implementation
    protected static String createPosition(int catalogIndex, int percent, boolean includeTail) {
        return percent == 0 ? TextLayoutEngine.createPosition(catalogIndex, 0) : catalogIndex + ",p" + percent;
    }

    @Implementation
    protected static int comparePosition(String pos1, String pos2) {
        return TextLayoutEngine.compare(pos1, pos2);
    }

    @Implementation
    protected static int getPositionChapIndex(String position) {
        return Math.max(0, TextLayoutEngine.chapterOf(position));
    }

    @Implementation
    protected static int getPositionChapIndexContainNegative(String position) {
        return TextLayoutEngine.chapterOf(position);
    }

    /** The indexes of the positions in their order in the book. */
    @Implementation
    protected static int[] sortPosition(final String[] positions) {
        Integer[] order = new Integer[positions.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return TextLayoutEngine.compare(positions[a], positions[b]);
            }
        });
        int[] result = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            result[i] = order[i];
        }
        return result;
    }

    /** The first letter of each character's pinyin (other characters as they are), upper case. */
    @Implementation
    protected static synchronized String getFirstLetter(byte[] name, int len) throws IOException {
        String text = new String(name, 0, len, "GBK");
        if (sPinyin == null) {
            sPinyin = Transliterator.getInstance("Han-Latin; Latin-ASCII; Any-Upper");
        }
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            String latin = sPinyin.transliterate(new String(Character.toChars(text.codePointAt(i)))).trim();
            letters.append(latin.length() > 0 ? latin.substring(0, 1) : text.substring(i, text.offsetByCodePoints(i, 1)));
        }
        return letters.toString();
    }

    @Implementation
    protected static String convertStrFanJian(String src, int mode) {
        if (src == null || mode == core.MODE_CONVERT_NONE) {
            return src;
        }
        return Transliterator.getInstance(mode == core.MODE_CONVERT_JIAN2FAN ? "Hans-Hant" : "Hant-Hans").transliterate(src);
    }

    @Implementation
    protected static String getFileMD5(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                md5.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** The engine's side of UICore (its drawMarks and onMarkTap, which do nothing on a phone, where the engine draws and finds its marks itself): it draws the marks through the reader's draw callback and hit-tests them. */
    @Implements(UICore.class)
    public static class ShadowUICore extends ShadowCore {
        /** The icons the draw callback drew for the marks on the page (drawActionTrigger), id -> area; a tap there opens the mark. */
        private final HashMap<Long, RectF> mTriggers = new HashMap<Long, RectF>();
        /** The pen of the words' underlines, its colour set per mark. */
        private final Paint mUnderline = new Paint();

        /** Before the text, each mark on the page first has its chapter, paragraph and offset in it corrected (correctMarkParargaphAttrBeforeDrawPage). */
        @Implementation
        protected void drawMarks(Canvas canvas, ICoreDrawCallback callback, boolean beforeText) {
            if (beforeText) {
                mTriggers.clear();
            }
            TextLayoutEngine engine = engine();
            for (Map.Entry<Long, int[]> mark : new ArrayList<Map.Entry<Long, int[]>>(mHighlights.entrySet())) {
                int[] range = mark.getValue();
                ArrayList<RectF> lines = engine.isOpened() ? engine.lineRects(range[0], range[1]) : new ArrayList<RectF>();
                if (lines.isEmpty()) {
                    continue;
                }
                MarkRenderDrawParam param = new MarkRenderDrawParam();
                param.markType = range[2];
                param.markId = mark.getKey();
                param.chapterIndex = engine.chapterAt(range[0]);
                param.paragraphID = engine.paragraphAt(range[0]);
                param.paragraphSrcOffset = range[0] - engine.paragraphStart(param.paragraphID);
                if (beforeText) {
                    callback.correctMarkParargaphAttrBeforeDrawPage(param.markType, param.markId, param.chapterIndex, param.paragraphID, param.paragraphSrcOffset);
                }
                for (int i = 0; i < lines.size(); i++) {
                    param.markRect.set(lines.get(i));
                    param.lineRect.set(lines.get(i));
                    param.lineState = (i == 0 ? 1 : 0) | (i == lines.size() - 1 ? 4 : 0) | (i > 0 && i < lines.size() - 1 ? 2 : 0);
                    if (beforeText) {
                        callback.drawBeforeRend(canvas, param);
                        continue;
                    }
                    callback.drawAfterRend(canvas, param);
                    if (range.length > 3) {
                        mUnderline.setColor(range[3]);
                        mUnderline.setStrokeWidth(3);
                        canvas.drawLine(lines.get(i).left, lines.get(i).bottom - 4, lines.get(i).right, lines.get(i).bottom - 4, mUnderline);
                    }
                    RectF trigger = callback.drawActionTrigger(canvas, param);
                    if (trigger != null) {
                        mTriggers.put(mark.getKey(), new RectF(trigger));
                    }
                }
            }
        }

        /** A mark's icon posts 90036 with its area, then 90024 with its id, type and chapter; a mark's line 90036, then 90023 with its id and type. */
        @Implementation
        protected boolean onMarkTap(int x, int y) {
            Handler handler = mHandler == null ? null : mHandler.getHandler();
            for (Map.Entry<Long, RectF> trigger : mTriggers.entrySet()) {
                int[] mark = mHighlights.get(trigger.getKey());
                RectF area = trigger.getValue();
                if (handler != null && mark != null && area.contains(x, y)) {
                    JNIMessageInts end = new JNIMessageInts();
                    end.set((int) area.right, (int) area.bottom);
                    handler.obtainMessage(90036, (int) area.left, (int) area.top, end).sendToTarget();
                    JNIMessageInts chapter = new JNIMessageInts();
                    chapter.x = engine().chapterAt(mark[0]);
                    handler.obtainMessage(90024, trigger.getKey().intValue(), mark[2], chapter).sendToTarget();
                    return true;
                }
            }
            for (Map.Entry<Long, int[]> mark : mHighlights.entrySet()) {
                for (RectF line : handler != null && engine().isOpened() ? mEngine.lineRects(mark.getValue()[0], mark.getValue()[1]) : new ArrayList<RectF>()) {
                    if (line.contains(x, y)) {
                        JNIMessageInts end = new JNIMessageInts();
                        end.set((int) line.right, (int) line.bottom);
                        handler.obtainMessage(90036, (int) line.left, (int) line.top, end).sendToTarget();
                        handler.obtainMessage(90023, mark.getKey().intValue(), mark.getValue()[2], null).sendToTarget();
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
