package com.torbedor.iReader.read.Book;

import android.net.Uri;
import android.os.Looper;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.chap.EpubChapterListCache;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.core.AutoOrderFeeManager;
import app.core.ClientHandler;
import app.core.DrmPaths;
import app.core.StreamWriter;

/**
 * Book backed by the native layout core. Chapter lists come from a EpubChapterListCache that is built
 * on first demand, and embedded resources are served through a lazily created StreamWriter.
 */
public class OebBook extends BaseBook {
    public EpubChapterListCache bookCore;
    public InputStream inputStream;


    public OebBook(String fileName) {
        super(fileName);
    }

    /**
     * Runs on the main thread when openBook is called from another thread. A failure is only
     * logged, so opening continues without the chapter-patch callback.
     */
    private void registerChapterPatchCallback() {
        try {
            layoutCore.setChapterPatchLoadCallback(this);
        } catch (Throwable e) {
            LOG.e("Book_OEB: setChapterPatchLoadCallback failed after posting to main thread", e);
        }
    }


    /**
     * Returns the DRM token path for this book, or null. A book id of 0 is first replaced by the
     * id read from the file's property, and that id is written back into bookItem. Null is
     * returned when neither id is non-zero or no token file exists.
     */
    private String getDRMTokenFilePath() {
        if (bookItem.mBookID == 0) { // book id为0检测是否有关联id
            Book_Property property = LayoutCore.getFileBookProperty(bookItem.mFile);
            if (property != null && property.getBookId() != 0) {
                if (property.getBookId() != 0) {
                    bookItem.mBookID = property.getBookId();
                }
            } else {
                return null;
            }
        }
        String drmTokenFile = DrmPaths.getDrmFilePath(bookItem.mBookID);
        if (FILE.isExist(drmTokenFile)) {
            return drmTokenFile;
        }
        return null;
    }

    /**
     * Runs only while bookProperty is still null, so the metadata sync and database update happen
     * once per instance.
     */
    private void loadBookProperty() {
        if (layoutCore != null && bookProperty == null) {
            bookProperty = layoutCore.getBookProperty();
            if (bookProperty != null) {
                bookItem.mAuthor = bookProperty.getBookAuthor();
                bookItem.mName = bookProperty.getBookName();
                bookItem.mBookID = bookProperty.getBookId() != 0 ? bookProperty.getBookId() : bookItem.mBookID;
                bookItem.mType = bookProperty.getBookType();

                // The pending auto-order setting is copied only for the book it was recorded for,
                // and only if it differs. The pending id is then cleared so the setting is applied
                // once.
                if (bookItem.mBookID != 0 && bookItem.mBookID == AutoOrderFeeManager.getInstance().getAutoOrderBookID() &&
                        bookItem.mAutoOrder != (AutoOrderFeeManager.getInstance().isAutoOrderOn() ? 1 : 0)) {
                    bookItem.mAutoOrder = AutoOrderFeeManager.getInstance().isAutoOrderOn() ? 1 : 0;
                    AutoOrderFeeManager.getInstance().clearAutoOrderBookID();
                }
                fineBookNotFromEbk = bookProperty.isFineBookNotFromEbk;
                layoutCore.setFineBook(fineBookNotFromEbk);
                DBAdapter.getInstance().updateBook(bookItem);
            }
        }
    }

    @Override
    public boolean isZYEpub() {
        return bookProperty != null && bookProperty.isZYEpub();
    }

    @Override
    public boolean isZYEpubTrail() {
        return bookProperty != null && bookProperty.isZYEpubTrail();
    }

    @Override
    public int openBook() {
        // The chapter-patch callback is registered on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                layoutCore.setChapterPatchLoadCallback(this);
            } catch (Throwable e) {
                LOG.e("Book_OEB: setChapterPatchLoadCallback failed on main thread", e);
            }
        } else {
            IreaderApplication.getInstance().runOnMainThread(this::registerChapterPatchCallback);
        }
        int failReason = layoutCore.openBook(bookItem.mFile, getDRMTokenFilePath());
        // 取不到封面 尝试自己拿封面
        if (bookItem.mCoverPath == null || "".equals(bookItem.mCoverPath)) {
            String coverPath = PATH.getCoverPathName(bookItem.mFile);
            if (!new File(coverPath).exists()) {
                String tmpPath = coverPath + ".tmp";
                if (core.extractCover(bookItem.mFile, tmpPath)) {
                    try {
                        BitmapUtil.cacheCoverBitmap(tmpPath, coverPath);
                        FILE.delete(tmpPath);
                        bookItem.mCoverPath = coverPath;
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            } else {
                bookItem.mCoverPath = coverPath;
            }
        }

        // The result is kept in openFailReason as well as returned.
        openFailReason = failReason;
        return failReason;
    }

    @Override
    public boolean initReadPosition() {
        if (layoutCore == null) {
            return false;
        }
        bookProperty = layoutCore.getBookProperty();
        if (bookProperty != null) {
            bookItem.mAuthor = bookProperty.getBookAuthor();
            bookItem.mName = bookProperty.getBookName();
            bookItem.mBookID = bookProperty.getBookId() != 0 ? bookProperty.getBookId() : bookItem.mBookID;
            bookItem.mType = bookProperty.getBookType();
            bookItem.mResourceId = bookProperty.getBookMagazineId();
            bookItem.mResourceType = bookProperty.getZYBookType();
            bookItem.mResourceName = bookProperty.getBookMagazineName();
            bookItem.mNewChapCount = 0;
            bookItem.mBookOverStatus = 1;
            DBAdapter.getInstance().updateBook(bookItem);
        }
        // Both cover pages (1 and 2) are inserted between the before and after hooks, ahead of
        // positioning.
        beforeInsertCover();
        layoutCore.insertCover(1, PATH.getCoverDir() + "cover.xhtml");
        layoutCore.insertCover(2, PATH.getCoverDir() + "cover_vertical.xhtml");
        afterInsertCover();
        // isZYEpubTrail is true only when bookProperty is non-null, so the book id read below is
        // available.
        if (isZYEpubTrail()) {
            layoutCore.insertEpubDownload(PATH.getCoverDir() + "totalbookdown.xhtml", "iReaderEpub://book?bookid=" + bookProperty.getBookId());
        }
        beforeOpenPosition();
        return layoutCore.openPosition(openBookPosition, openByOnlineRead);
    }


    @Override
    public boolean isMagazine() {
        return bookItem.isMagazine();
    }

    @Override
    public JNIAdItem[] loadChapterFooterAdItem(int chapIndex) {
        return new JNIAdItem[0];
    }

    @Override
    public int getChapterPvs() {
        return bookCore == null ? 0 : bookCore.pvsCount;
    }

    @Override
    public int getChapterVs() {
        // Yields 0 without a cache. Otherwise a positive cachedVersion wins over version, e.g.
        // cachedVersion 0 and version 7 gives 7.
        return bookCore == null ? 0 : bookCore.cachedVersion > 0 ? bookCore.cachedVersion : bookCore.version;
    }

    @Override
    public StreamWriter getMediaStream() {
        // Created once and reused for every request on this book.
        if (mediaStream == null) {
            mediaStream = new StreamWriter() {
                @Override
                public boolean supportsRange() {
                    return true;
                }

                @Override
                public boolean isOpen() {
                    return layoutCore.isBookOpened();
                }

                @Override
                public boolean handleRequest(OutputStream os, String url, int rangeStart, int rangeEnd) throws IOException {
                    Uri uri = Uri.parse(url);
                    String path = uri.getQueryParameter("path");
                    // A missing or empty "path" query parameter gets a not-found response. A
                    // negative rangeStart means the whole resource is sent.
                    if (path != null && (!path.equals(""))) {

                        String mimeType = ClientHandler.getMimeType(path);
                        byte[] buffer = new byte[10240];
                        inputStream = layoutCore.createResStream(path);
                        int dataLength = inputStream.available();
                        if (rangeStart < 0) {
                            ClientHandler.writeHeader(os, inputStream.available(), mimeType);
                            while (true) {
                                int count = inputStream.read(buffer);
                                if (count > 0) {
                                    os.write(buffer, 0, count);
                                } else {
                                    break;
                                }
                            }
                            inputStream.close();
                            os.flush();
                            os.close();
                            return false;
                        } else {
                            inputStream.skip(rangeStart);
                            // The end is clamped to the length measured before skipping. For
                            // example, start 100 and end 500 on a 300-byte resource give end 300
                            // and a content length of 200.
                            rangeEnd = rangeEnd > dataLength ? dataLength : rangeEnd;
                            int contentLength = rangeEnd - rangeStart;

                            ClientHandler.writeRangeHeader(os, contentLength, mimeType, rangeStart, rangeEnd, inputStream.available());
                            while (contentLength > 0) {
                                int thisLength = inputStream.read(buffer);
                                contentLength -= thisLength;
                                os.write(buffer, 0, thisLength);
                            }

                            inputStream.close();
                            os.flush();
                            os.close();
                            return false;
                        }
                    }
                    ClientHandler.writeNotFound(os, url);
                    return false;
                }

            };
        }
        return mediaStream;
    }

    @Override
    public ArrayList<ChapterItem> getChapterList(boolean createReferChapterList) {
        if (bookCore == null) {
            loadBookProperty();
            bookCore = new EpubChapterListCache(bookItem);
            ArrayList<ChapterItem> chapterList = bookCore.refreshChapterList();
            return chapterList == null ? super.getChapterList(createReferChapterList) : chapterList;
        } else {
            ArrayList<ChapterItem> chapterList = bookCore.getChapterList(createReferChapterList, getChapterCount());
            return chapterList == null ? super.getChapterList(createReferChapterList) : chapterList;
        }
    }

    @Override
    public int getDefaultBookType() {
        // Default type code for this format.
        return 5;
    }

}
