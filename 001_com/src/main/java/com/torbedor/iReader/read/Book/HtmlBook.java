package com.torbedor.iReader.read.Book;

import android.net.Uri;
import android.os.Message;
import android.webkit.WebView;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import app.core.Annotation;
import app.core.ClientHandler;
import app.core.HttpProxyManager;
import app.core.PageLoadMessage;

/**
 * HTML book whose pages are served to a WebView through the local HTTP proxy from the book's own
 * folder, so its links and pictures resolve there. Bookmarks are stored by the page's path
 * relative to that folder.
 */
public class HtmlBook extends BookEngineBase {

    public HtmlBook(String bookPath) {
        super(bookPath);
        bookItem.mType = 4;
        HttpProxyManager.getInstance().start(this, 0);
    }

    @Override
    public int openBook() {
        PageLoadMessage msg = new PageLoadMessage();
        msg.url = convertText(bookItem.mReadPosition);
        msg.positionX = bookItem.mReadOffsetX;
        msg.positionY = bookItem.mReadOffsetY;

        state = 3;
        Message message = Message.obtain();
        message.what = 401;
        message.obj = msg;
        postMessage(message);
        return 1;
    }

    /** The page's path relative to the book's folder, or null for a page outside it. */
    private String pagePath(Object view) {
        String position = view == null ? null : resolveResource(((WebView) view).getOriginalUrl());
        return position == null || position.contains("://") ? null : position;
    }

    /** Records the page shown and where it is scrolled to, then saves the book row. */
    @Override
    public void onTouchEvent(Object view, float offsetX, float offsetY) {
        String position = pagePath(view);
        if (position != null) {
            bookItem.mReadPosition = position;
            bookItem.mReadOffsetX = offsetX;
            bookItem.mReadOffsetY = offsetY;
            bookItem.mReadZoom = (int) (100 * ((WebView) view).getScale());
        }
        super.onTouchEvent(view, offsetX, offsetY);
    }

    @Override
    public boolean addBookmark(Object view, String summary) {
        String position = pagePath(view);
        if (position == null) {
            return false;
        }
        BookMark vo = new BookMark();
        vo.mBookID = bookItem.mID;
        vo.mPositon = position;
        vo.mSummary = summary;
        vo.mDate = System.currentTimeMillis();
        return -1 != DBAdapter.getInstance().insertBookMark(vo);
    }

    @Override
    public boolean isBookmarked(Object view) {
        String position = pagePath(view);
        return position != null && DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(bookItem.mID, position);
    }

    public boolean deleteBookmark(WebView obj) {
        String position = pagePath(obj);
        return position != null && DBAdapter.getInstance().deleteBookMark(bookItem.mID, position);
    }

    @Override
    public ChapterItem getCurrentChapter(Object obj) {
        return null;
    }

    /** An empty position is the book's own file; pages are served by the local HTTP proxy. */
    @Override
    public String convertText(String fileName) {
        if (fileName == null || "".equals(fileName))
            fileName = getIndexHtml();
        return HttpProxyManager.getInstance().getHttpAddr() + "/" + Uri.encode(fileName, "/");
    }

    /** The book's own file is its first page. */
    public String getIndexHtml() {
        return new File(bookItem.mFile).getName();
    }

    @Override
    public String resolveResource(String data) {
        String root = HttpProxyManager.getInstance().getHttpAddr() + "/";
        if (data == null || !data.startsWith(root)) {
            return data;
        }
        return Uri.decode(data.substring(root.length()));
    }

    @Override
    public void loadContent() throws IOException {
    }

    @Override
    public boolean isOpen() {
        return state == 3;
    }

    @Override
    public void release() {
    }

    @Override
    public void clearState() {
    }

    @Override
    public long getChapterOffset(String key, int auto_off) {
        return 0;
    }

    /** Serves the files of the book's folder, the page itself and what it links to. */
    @Override
    public synchronized boolean handleRequest(OutputStream os, String url, int start, int length) throws IOException {
        String decodedUrl = Uri.decode(url);
        File file = new File(new File(bookItem.mFile).getParentFile(), decodedUrl);
        // A path whose parent-folder segments lead out of the book's folder is not served.
        if (!file.isFile() || !file.getCanonicalPath().startsWith(new File(bookItem.mFile).getParentFile().getCanonicalPath() + File.separator)) {
            ClientHandler.writeNotFound(os, decodedUrl);
        } else {
            byte[] data = FILE.readToByte(file.getPath());
            ClientHandler.writeHeader(os, data.length, ClientHandler.getMimeType(decodedUrl));
            ClientHandler.writeData(os, data);
        }
        return true;
    }

    @Override
    public int getPictureCreaterType() {
        return 0;
    }

    @Override
    public boolean supportsRange() {
        return false;
    }

    @Override
    public ArrayList<ChapterItem> getChapterList(boolean createReferChapterList) {
        return new ArrayList<ChapterItem>();
    }

    @Override
    public void addHighLight(BookHighLight highLight, int count) {
    }

    @Override
    public int getDefaultBookType() {
        return 4;
    }

    @Override
    public void addLocalIdea(Annotation idea) {
    }

    @Override
    public void updateIdea(Annotation idea, String key) {
    }
}
