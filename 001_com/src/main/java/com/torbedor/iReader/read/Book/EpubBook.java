/*
 * Specialises BaseBook for EPUB books whose chapters arrive in series. The book is opened through
 * layoutCore only after its properties are loaded. Resources are served from the core to a local
 * stream writer with HTTP range support. Chapter files are prefetched ahead of the reading
 * position. Book properties are loaded once and written back to the database, and the chapter list
 * lives in an EpubChapterListCache built on first request. layoutCore comes from BaseBook and may
 * be null; several methods check for this.
 */
package com.torbedor.iReader.read.Book;

import android.net.Uri;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.ui.JNIAdItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.read.chap.EpubChapterListCache;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.iReader.tools.FILE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.core.AutoOrderFeeManager;
import app.core.ClientHandler;
import app.core.StreamWriter;
import app.core.TaskCallback;

public class EpubBook extends BaseBook {
    public InputStream resStream;

    /**
     * 书籍章节信息
     */
    public EpubChapterListCache chapterCache;

    public EpubBook(String bookName) {
        super(bookName);
    }

    @Override
    public boolean supportsHighlight() {
        // With no core this returns false. Otherwise it loads properties, applies the read config,
        // recommendations and highlights in that order, then returns whether the core opened at
        // openBookPosition.
        if (layoutCore == null)
            return false;
        loadBookProperty();
        applyReadConfig();
        initRecommend();
        loadHighLights();
        return layoutCore.openPosition(openBookPosition, openByOnlineRead);
    }

    @Override
    public void onTouchDown(float x, float y) {
        // A touch clears the new-chapter count before the base class handles it.
        bookItem.mNewChapCount = 0;
        super.onTouchDown(x, y);
    }

    @Override
    public int getChapterPvs() {
        int ret = 0;
        if (chapterCache == null) {
            return ret;
        }
        // Gives 0 until getChapters has created the cache.
        ret = chapterCache.pvsCount;
        return ret;
    }

    /**
     * @return 章节vs, 如果有新版本cache得到的是新版本的vs.
     */
    @Override
    public int getChapterVs() {
        int ret = 0;
        if (chapterCache == null) {
            return ret;
        }
        // A positive cachedVersion, from a newer cached version, takes priority over version.
        if (chapterCache.cachedVersion > 0) {
            ret = chapterCache.cachedVersion;
        } else {
            ret = chapterCache.version;
        }
        return ret;
    }

    public boolean getIsCompleted() {
        // Throws NullPointerException if called before getChapters has created chapterCache.
        return chapterCache.getIsCompleted();
    }

    @Override
    public StreamWriter getMediaStream() {
        // The writer is created on first use and reused afterwards.
        if (mediaStream == null) {
            mediaStream = new StreamWriter() {

                @Override
                public boolean handleRequest(OutputStream os, String url, int start, int end) throws IOException {
                    Uri uri = Uri.parse(url);
                    String path = uri.getQueryParameter("path");
                    // The URL must carry a "path" query parameter. Without one, writeResponse is
                    // sent for the URL and no resource is opened.
                    if (path == null || path.equals("")) {
                        ClientHandler.writeResponse(os, url);
                        return false;
                    }

                    String name = ClientHandler.getContentType(path);
                    byte[] buf = new byte[10240];
                    resStream = layoutCore.createResStream(path);
                    // The local reference lets finally close the stream this request opened, even
                    // if the shared resStream field has since been replaced.
                    InputStream opened = resStream;
                    try {
                        // available() is taken as the resource's total length.
                        int length = resStream.available();
                        // A negative start means a whole-resource request, so the full body is
                        // copied until read returns a non-positive count.
                        if (start < 0) {
                            ClientHandler.writeHeader(os, resStream.available(), name);
                            int state = resStream.read(buf);
                            while (state > 0) {
                                os.write(buf, 0, state);
                                state = resStream.read(buf);
                            }
                        } else {
                            resStream.skip(start);
                            // End clamps the length. Example: with 5000 available, start 1000 and
                            // end 3000, length becomes 3000 and remain 2000. The last header
                            // argument is available() measured after the skip.
                            length = length > end ? end : length;
                            int remain = length - start;
                            ClientHandler.writeRangeHeader(os, remain, name, start, length,
                                    resStream.available());
                            // only write the bytes announced in the range header
                            while (remain > 0) {
                                // Each pass reads at most remain bytes, and a short stream ends
                                // the loop early.
                                int read = resStream.read(buf, 0, Math.min(buf.length, remain));
                                if (read <= 0) {
                                    break;
                                }
                                os.write(buf, 0, read);
                                remain -= read;
                            }
                        }
                    } finally {
                        if (opened != null) {
                            opened.close();
                        }
                    }
                    // The output is flushed and closed here, and every path of handleRequest
                    // returns false.
                    os.flush();
                    os.close();
                    return false;

                }

                @Override
                public boolean isOpen() {
                    // Reflects whether the core has the book open; layoutCore is not null-checked
                    // here.
                    if (layoutCore.isBookOpened()) {
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean supportsRange() {
                    return true;
                }

            };
        }
        return mediaStream;
    }

    private void loadBookProperty() {
        // Runs only once, while bookProperty is still null. The core's values overwrite author,
        // name, type and (when it reports one) the id, and the item is saved to the database.
        if ((layoutCore != null) && bookProperty == null) {
            bookProperty = layoutCore.getBookProperty();
            if (bookProperty != null) {
                bookItem.mAuthor = bookProperty.getBookAuthor();
                bookItem.mName = bookProperty.getBookName();
                // The id from the core is used only when it is nonzero; otherwise the stored id is
                // kept.
                bookItem.mBookID = bookProperty.getBookId() != 0 ? bookProperty.getBookId() : bookItem.mBookID;
                bookItem.mType = bookProperty.getBookType();

                if (bookItem.mBookID != 0) {
                    // When this book is the one AutoOrderFeeManager tracks and mAutoOrder differs
                    // from the current switch, mAutoOrder is synced and the tracked id cleared. If
                    // they already match, the id stays tracked.
                    if (bookItem.mBookID == AutoOrderFeeManager.getInstance().getAutoOrderBookID()) {
                        if (bookItem.mAutoOrder != (AutoOrderFeeManager.getInstance().isAutoOrderOn() ? 1 : 0)) {
                            bookItem.mAutoOrder = (AutoOrderFeeManager.getInstance().isAutoOrderOn() ? 1 : 0);
                            AutoOrderFeeManager.getInstance().clearAutoOrderBookID();
                        }
                    }
                }

                // The fine-book flag is copied from the properties and pushed to the core.
                fineBookNotFromEbk = bookProperty.isFineBookNotFromEbk;
                layoutCore.setFineBook(fineBookNotFromEbk);

                // The item is saved only after all fields above are updated.
                DBAdapter.getInstance().updateBook(bookItem);
            }
        }
    }

    @Override
    public int getDefaultBookType() {
        return 24;
    }

    @Override
    public JNIAdItem[] loadChapterFooterAdItem(int order) {
        // Returns an empty array, so no footer ads are supplied for any chapter.
        return new JNIAdItem[]{};
    }

    @Override
    public void onPageChanged(int order) {
        // Prefetching waits until loadBookProperty has supplied the book id.
        if (bookProperty == null)
            return;
        // Chapter ids are order + 1. Example: order 4 with a cache count of 3 checks chapters 5 to
        // 8 inclusive.
        int firstChapId = order + 1;
        int lastChapId = firstChapId + SerializedEpubTaskManager.getInstance().getCacheChapNum();
        String path;
        for (int i = firstChapId; i <= lastChapId; i++) {
            path = PATH.getSerializedEpubChapPathName(bookProperty.getBookId(), i);
            // Only chapters whose file is missing are requested. The callback sends 90073 with the
            // chapter id on success, or 90072 with the book and chapter ids on failure.
            if (!FILE.isExist(path)) {
                final int chapId = i;
                ReadOrderDispatcher.getInstance().requestChapFee(bookProperty.getBookId(), i,
                        new TaskCallback() {
                            @Override
                            public void onResult(SerialTask task, boolean success, Object data) {
                                if (success) {
                                    APP.sendMessage(90073, chapId);
                                } else {
                                    APP.sendMessage(90072, bookProperty.getBookId(), chapId);
                                }
                            }
                        }, true);
            }
        }
    }

    public boolean hasNoCatalogChapter(int order) {
        boolean result = false;
        if (layoutCore != null) {
            result = !layoutCore.hasCatalogChapter(order);
        }
        return result;
    }

    /** A chapter needs downloading when the core lacks it and no chapter file is stored. */
    public boolean needsDownload(int order) {
        // Uses the same order + 1 chapter numbering as onPageChanged. Without properties, only the
        // core's answer counts.
        return hasNoCatalogChapter(order) && (bookProperty == null
                || !FILE.isExist(PATH.getSerializedEpubChapPathName(bookProperty.getBookId(), order + 1)));
    }

    @Override
    public ArrayList<ChapterItem> getChapters(boolean bShowBookInfo) {
        // On the first call, properties are loaded before the cache is built from bookItem, and a
        // fresh list is returned. Later calls read the cached list, sized by getChapterCount.
        if (chapterCache == null) {
            loadBookProperty();

            chapterCache = new EpubChapterListCache(bookItem);
            return chapterCache.refreshChapterList();
        } else {
            return chapterCache.getChapterList(bShowBookInfo,
                    getChapterCount());
        }
    }


}
