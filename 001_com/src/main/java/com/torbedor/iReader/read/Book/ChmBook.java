/*
 * Opens a CHM archive as an HtmlBook and serves its pages to a WebView through a local HTTP proxy.
 * loadContent sets up the ChmParser with the book file and a cache directory. It then fills the
 * ChapterListParser's list from the extracted HHC table of contents, or from the archive's file
 * list when there is none. openBook runs that load, turns the saved read position into a URL and
 * posts a page-load message with the saved offsets. handleRequest answers proxy requests by
 * streaming archive entries. Touch, bookmark and chapter methods use resolveResource to turn the
 * WebView's URL back into an in-archive path, and treat a result that still contains "://" as
 * outside the book.
 */
package com.torbedor.iReader.read.Book;

import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.tools.LOG;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import app.core.Annotation;
import app.core.ChapterListParser;
import app.core.ChmEntry;
import app.core.ChmParser;
import app.core.ClientHandler;
import app.core.FileBrowserItem;
import app.core.HttpProxyManager;
import app.core.PageLoadMessage;

public class ChmBook extends HtmlBook {
    /**
     * JavaScript served as /ZHANGYUEscroll.js: initialize starts a 60 ms timer that scrolls the
     * window down one pixel per tick, and sc clears that timer.
     */
    private static String scrollScript =
            "var currentpos, timer; \r\n"
                    + " function initialize() {\r\n"
                    + " timer = setInterval(\"scrollwindow()\", 60); }\r\n"
                    + "  function sc() {\r\n"
                    + " clearInterval(timer);\r\n"
                    + " }\r\n"
                    + "  function scrollwindow() {\r\n"
                    + "  window.scrollBy(0, 1);\r\n"
                    + "   }\r\n";
    /**
     * Prepended to every text/html response so each page loads the scroll script through the
     * proxy; its byte length is added to the declared content length.
     */
    private static String scrollScriptTag = "<script src='ZHANGYUEscroll.js'></script>";
    public ChapterListParser chapterParser = new ChapterListParser();//章节目录
    public ChmParser chmParser = new ChmParser();//chm解析对象
    /**
     * Set by openBook to the first page URL; hhcLoaded records whether HHC extraction succeeded,
     * and currentEntry is the last HTML entry served.
     */
    public String currentUrl;
    public boolean hhcLoaded;
    public ChmEntry currentEntry;

    public ChmBook(String bookPath) {
        super(bookPath);
        // Type 3 matches getDefaultBookType.
        bookItem.mType = 3;
        // Registers this book with the proxy so that page requests reach handleRequest.
        HttpProxyManager.getInstance().start(this, 0);
    }

    /**
     * 添加URL前缀
     *
     * @param path 相对路径
     */
    private String resolveUrl(String path) {
        HttpProxyManager httpProxyManager = HttpProxyManager.getInstance();
        // Null and empty paths both become "", which later resolves to the bare proxy address or
        // the parser's cache path for "".
        if (path == null || "".equals(path))
            path = "";
        // With the proxy active, a slash is inserted only when missing, so "a/b.htm" and
        // "/a/b.htm" both become the proxy address followed by "/a/b.htm".
        if (httpProxyManager.isActive()) {
            if (path.length() > 0 && path.charAt(0) != '/')
                path = httpProxyManager.getHttpAddr() + "/" + path;
            else
                path = httpProxyManager.getHttpAddr() + path;
        } else
            path = chmParser.toCachePath(path);

        return path;
    }

    /**
     * 判断当前的路径 是为绝对路径
     *
     * @param path 当前加载路径
     */
    private boolean isAbsoluteUrl(String path) {
        // A null URL counts as absolute, so callers treat a page with no URL like an external one.
        return (path == null || path.contains("://"));
    }

    @Override
    public int openBook() {
        // Message 400 is sent before loading; a load failure sends 402 and returns -1.
        sendMessageWhat(400);
        try {
            loadContent();
        } catch (Exception e) {
            LOG.e(e);
            sendMessageWhat(402);
            return -1;
        }

        // An empty or null saved position falls back to the archive's index page inside
        // convertText.
        currentUrl = convertText(bookItem.mReadPosition);
        PageLoadMessage msg = new PageLoadMessage();
        msg.url = currentUrl;
        msg.offsetX = bookItem.mReadOffsetX;
        msg.offsetY = bookItem.mReadOffsetY;
        msg.positionX = msg.offsetX;
        msg.positionY = msg.offsetY;

        // State 3 is the value isOpen checks, and it is set before the 401 page-load message is
        // posted.
        state = 3;
        Message message = Message.obtain();
        message.what = 401;
        message.obj = msg;
        postMessage(message);

        return 1;
    }

    /**
     * 记录书籍当前的阅读位置
     *
     * @param view    当前控件
     * @param offsetX 当前控件X轴的偏移
     * @param offsetY 当前控件Y轴的偏移
     */
    @Override
    public void onTouchEvent(Object view, float offsetX, float offsetY) {
        try {
            WebView webView = (WebView) view;
            if (webView != null) {
                String orignal = webView.getOriginalUrl();
                orignal = resolveResource(orignal);
                // An external or null URL does not move the reading position; only the read time
                // is saved. The record is inserted when mID is -1, otherwise updated and moved to
                // the front under time sorting. The early return skips the superclass call.
                if (isAbsoluteUrl(orignal)) {
                    bookItem.mReadTime = System.currentTimeMillis();
                    if (bookItem.mID == -1)
                        DBAdapter.getInstance().insertBook(bookItem);
                    else {
                        DBAdapter.getInstance().updateBook(bookItem);
                        if (BookSHUtil.isTimeSort())
                            DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
                    }
                    return;
                }
                String title = webView.getTitle();
                if (title != null) {
                    bookItem.mLastPageTitle = title;
                }
                // When the WebView has no title and none was stored before, the relative path is
                // used as the title.
                if (bookItem.mLastPageTitle == null) {
                    bookItem.mLastPageTitle = orignal;
                }
                bookItem.mReadPosition = orignal;
                bookItem.mReadOffsetX = offsetX;
                bookItem.mReadOffsetY = offsetY;
                // The zoom is stored as a percentage, so a scale of 1.5 is saved as 150.
                bookItem.mReadZoom = (int) (100 * webView.getScale());
                bookItem.setLastDate();
            }
        } catch (Exception e) {
            // Errors are only logged, so the superclass handler still runs.
            LOG.e(e);
        }
        super.onTouchEvent(view, offsetX, offsetY);
    }

    /**
     * chm添加书签
     *
     * @param view    当前控件
     * @param summary 书签名称
     */
    @Override
    public boolean addBookmark(Object view, String summary) {
        WebView webView = (WebView) view;
        if (webView != null) {
            String position = webView.getOriginalUrl();
            position = resolveResource(position);

            if (isAbsoluteUrl(position)) {
                return false;
            }

            BookMark vo = new BookMark();
            vo.mBookID = bookItem.mID;
            vo.mPositon = position;
            // The percent is left at 0 because a CHM position is a page path, not a fraction of
            // the book.
            vo.mPercent = 0;
            vo.mSummary = summary;
            vo.mDate = System.currentTimeMillis();

            long result = DBAdapter.getInstance().insertBookMark(vo);

            // Success unless the insert returns -1.
            return -1 != result;
        } else {
            return false;
        }
    }

    /**
     * 判断当前页是否已有书签
     */
    @Override
    public boolean isBookmarked(Object view) {
        WebView webView = (WebView) view;
        if (webView != null) {
            String position = webView.getOriginalUrl();
            position = resolveResource(position);
            if (isAbsoluteUrl(position)) {
                return false;
            }
            BookMark vo = new BookMark();
            vo.mBookID = bookItem.mID;
            vo.mPositon = position;

            // The match is made on book id and relative page path only.
            return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(vo.mBookID, vo.mPositon);
        } else {
            return false;
        }
    }

    @Override
    public ChapterItem getCurrentChapter(Object obj) {
        ChapterItem bookMark = null;
        WebView webView = (WebView) obj;
        if (webView != null) {
            String position = webView.getOriginalUrl();
            position = resolveResource(position);
            if (isAbsoluteUrl(position)) {
                return null;
            }

            ArrayList<ChapterItem> chapterList = getChapterList(true);
            int size = chapterList.size();
            boolean found = false;
            for (int i = 0; i < size; i++) {
                FileBrowserItem fbiTemp = (FileBrowserItem) chapterList.get(i);
                // Both the raw and the URL-decoded path are compared against each item. Items are
                // cast to FileBrowserItem, so the list must hold that type.
                if (position.equals(fbiTemp.getPath()) || Uri.decode(position).equals(fbiTemp.getPath())) {
                    bookMark = (FileBrowserItem) chapterList.get(i);
                    found = true;
                } else if (found)
                    break;
            }
        }

        return bookMark;
    }

    /**
     * 添加相对路径的前缀
     *
     * @param fileName 文件路径
     */
    @Override
    public String convertText(String fileName) {
        // Relative paths resolve through resolveUrl; an empty name becomes the index page.
        if (fileName == null || "".equals(fileName))
            fileName = chmParser.getIndexHtml();
        String path = resolveUrl(fileName);
        return path;
    }

    /**
     * 删除缓存路径
     *
     * @param data 源数据
     */
    @Override
    public String resolveResource(String data) {
        if (data == null) {
            return data;
        }
        String httpServerRootUrl = HttpProxyManager.getInstance().getHttpAddr();
        // The cache-directory prefix is removed first. Otherwise the proxy address and the slash
        // after it are dropped, so the proxy address followed by "/x/y.htm" becomes "x/y.htm".
        int longer = data.indexOf(chmParser.getChmCacheDir());
        if (-1 != longer) {
            data = data.substring(longer + chmParser.getChmCacheDirLen());
        } else {
            int position = data.indexOf(httpServerRootUrl);
            if (-1 != position) {
                data = data.substring(position + httpServerRootUrl.length() + 1);
            }
        }
        return data;
    }

    /**
     * 加载CHM正文
     */
    @Override
    public void loadContent() throws IOException {
        String hhc = PATH.getHHCFilePathName(bookItem.mFile);
        chmParser.init(bookItem.mFile, PATH.getCacheDir());
        // Open is only attempted while the parser is not stopped; a failed open throws, which
        // openBook reports as 402.
        if (!chmParser.isStopped() && !chmParser.open(false)) {
            throw new IOException("Read Fail");
        }

        // A charset already stored on the book item takes precedence over the one detected in the
        // archive.
        if (null == bookItem.mCharset) {
            bookItem.mCharset = chmParser.getCharset();
        }
        if (chmParser.hasHHC()) {
            hhcLoaded = chmParser.extractHhcFile(hhc); //解析文件
        }
        // When there is no HHC or extraction failed, the parser's file list is written into the
        // chapter parser's own list, which getChapterList returns.
        if (chmParser.hasHHC() && hhcLoaded) {
            chapterParser.parseChapters(hhc, chmParser.getCharset());
        } else {
            chmParser.getFileList(chapterParser.getChapterList());//获取文件路径
        }
    }

    /**
     * 删除书签
     */
    public boolean deleteBookMark2(WebView obj) {
        WebView webView = obj;
        boolean result = false;
        if (webView != null) {
            String position = webView.getOriginalUrl();
            position = resolveResource(position);
            if (isAbsoluteUrl(position)) {
                return result;
            }
            // Deletes the bookmark by book id and relative path.
            result = DBAdapter.getInstance().deleteBookMark(bookItem.mID, position);
        }
        return result;
    }

    /**
     * 查找index.html文件
     */
    public String getIndexHtml() {
        return chmParser.getIndexHtml();
    }

    @Override
    public boolean isOpen() {
        return state == 3;
    }

    @Override
    public void release() {

    }

    /**
     * 关闭控件，解析库
     */
    @Override
    public void onClose() {
        // Both parsers are stopped before the superclass closes.
        if (chapterParser != null) {
            chapterParser.stop();
        }
        if (chmParser != null) {
            LOG.E("LOG", "CHM CLOSE");
            chmParser.stop();
        }
        super.onClose();
    }

    @Override
    public boolean isZYEpub() {
        return false;
    }

    @Override
    public void clearState() {

    }

    @Override
    public boolean isPageLoaded() {
        // Always reports the page as loaded.
        return true;
    }

    @Override
    public long getChapterOffset(String key, int auto_off) {
        // Always returns 0, whatever the key.
        return 0;
    }

    @Override
    public synchronized boolean handleRequest(OutputStream os, String url, int start, int length) throws IOException {
        // Decoded once, so that the entry lookup and the script-path check see the same string.
        String decodedUrl = Uri.decode(url);
        ChmEntry entry = chmParser.findEntry(decodedUrl);
        // The script is served even though the archive has no entry for it, and it is encoded in
        // the CHM's charset.
        if ("/ZHANGYUEscroll.js".equals(decodedUrl)) {
            byte[] scripBytes = scrollScript.getBytes(chmParser.getCharset());
            ClientHandler.writeHeader(os, scripBytes.length, "application/x-javascript");
            os.write(scripBytes);
            os.flush();
        } else if (entry == null) {
            ClientHandler.writeNotFound(os, decodedUrl);/*404 错误*/
        } else {
            String mime = ClientHandler.getMimeType(decodedUrl);
            // The header length is entry.size plus the tag bytes, so it matches what is written.
            // With a 1000-byte page and the 41-byte ASCII tag, 1041 is declared.
            if (mime.equals("text/html")) {
                byte[] addScrollScript = scrollScriptTag.getBytes(chmParser.getCharset());
                ClientHandler.writeHeader(os, entry.size + addScrollScript.length, mime);
                ClientHandler.writeData(os, addScrollScript);
                chmParser.writeEntryData(os, entry);
                // Only HTML entries are recorded as the current entry.
                currentEntry = entry;
            } else {
                ClientHandler.writeHeader(os, entry.size, mime);
                chmParser.writeEntryData(os, entry);
            }
        }
        // Returns true even after writing a 404.
        return true;
    }

    @Override
    public int getPictureCreaterType() {
        return 0;
    }

    @Override
    public boolean supportsRange() {
        // handleRequest ignores start and length and always writes whole entries.
        return false;
    }

    @Override
    public ArrayList<ChapterItem> getChapterList(boolean createReferChapterList) {
        // The flag is ignored; the parser's list is returned, not a copy made here.
        return chapterParser.getChapterList();
    }

    @Override
    public void addHighLight(BookHighLight highLight, int count) {

    }

    @Override
    public int getDefaultBookType() {
        // Same type as the constructor assigns.
        return 3;
    }

    @Override
    public void addLocalIdea(Annotation idea) {

    }

    @Override
    public void updateIdea(Annotation idea, String key) {

    }

    /**
     * 定位章节
     * @return null
     */
    @Override
    public Positon locatePosition(String pos) {
        // CHM positions are not located here; this always returns null.
        return null;
    }
}
