/*
 * Downloads one chapter file and then, while the task is still active, appends that chapter into
 * the book file at filePath and asks the reader to open it. prepare must be called first: it sets
 * the ids and paths, marks the task active and deletes any old chapter file. When the chapter
 * finishes, notifyFinish runs on the application handler. If the book file is missing,
 * requestDownload fetches it first, and its completion event leads to the same append.
 * ChapDownloadManager holds the queue, and deactivate lets a download finish without the append or
 * open.
 */
package com.torbedor.iReader.core.ebk3;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.BookshelfFileManager;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.report.ReportManager;
import com.torbedor.report.report.ReportType;

import app.core.EbookFileChecker;
import app.core.HttpEventListener;

public class ChapReadDownloadTask extends DownloadTask {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_EPUB = 5;
    /**
     * Set by prepare and cleared by deactivate; notifyFinish checks it before appending or sending
     * messages.
     */
    private boolean active;
    private int bookId;
    private com.torbedor.net.CacheHttpClient downloadRequest;
    /**
     * Path of the book file the chapter is appended to, while mDownloadInfo.filePathName is the
     * chapter file itself.
     */
    private String filePath;
    /**
     * Sent as added data on the book request and passed to sendReadChapter.
     */
    private int chapId;
    private com.torbedor.net.CacheHttpClient secondaryRequest;

    public ChapReadDownloadTask() {
        enableSwitchCdn(true);
        setFileType("cap");
    }

    /**
     * Static accessors used by the anonymous handler classes below.
     */
    public static String getFilePath(ChapReadDownloadTask task) {
        return task.filePath;
    }

    public static boolean isActive(ChapReadDownloadTask task) {
        return task.active;
    }

    public static void runRequestDownload(ChapReadDownloadTask task) {
        task.requestDownload();
    }

    public static void runAppendAndOpen(ChapReadDownloadTask task) {
        task.appendAndOpen();
    }

    private void appendAndOpen() {
        // When the book cannot take an append, the progress dialog is closed and nothing is
        // opened.
        if (!APP.canBookAppend(this.filePath)) {
            APP.hideProgressDialog();
            return;
        }
        String ext = FILE.getExt(this.filePath);
        if (ext != null && "epub".equalsIgnoreCase(ext)) {
            core.appendEpubFile(this.filePath, this.mDownloadInfo.filePathName);
        } else {
            ZLError localErr = new ZLError();
            boolean appendOK = core.appendChapFile(this.filePath, this.mDownloadInfo.filePathName, this.bookId, localErr);
            // Report failed appends, except for error code 205
            if (EbookFileChecker.check(this.filePath) && !appendOK && localErr.code != 205) {
                ArrayMap extras = new ArrayMap();
                extras.put("book_id", "" + this.bookId);
                extras.put("bookPath", this.filePath);
                String chapPath = this.mDownloadInfo.filePathName;
                // When a ".error" copy of the chapter exists, that copy is the one named in the
                // report.
                if (FILE.isExist(chapPath + ".error")) {
                    chapPath = chapPath + ".error";
                }
                extras.put("chapPath", chapPath);
                extras.put("scene_reason_code", "" + localErr.code);
                extras.put("error_msg", "on ChapDownload.appendAndOpen::" + localErr.toString());
                extras.put("scene_reason", "5");
                ReportManager.report(ReportType.OPEN_BOOK, extras);
            }
        }
        // The book is made current and the chapter read request sent whether or not the append
        // succeeded.
        APP.setCurrBook(this.filePath, 2);
        ChapDownloadManager.sendReadChapter(this.filePath, this.bookId, this.chapId, true);
    }

    /**
     * Downloads the whole book into filePath, tagged with chapId. Event 0 is routed to notifyError.
     * After event 7 the append is posted to the application handler; every other event is ignored.
     */
    private void requestDownload() {
        String url = URL.URL_HEADER_DOWNLOAD + this.bookId;
        // Held in a field so that cancel can stop it and delete its temp file.
        this.downloadRequest = new com.torbedor.net.CacheHttpClient();
        this.downloadRequest.setAddedData(String.valueOf(this.chapId));
        this.downloadRequest.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(com.torbedor.net.HttpChannel netRequest, int eventType, Object param) {
                switch (eventType) {
                    case 0:
                        ChapReadDownloadTask.this.notifyError();
                        return;
                    case 7:
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                ChapReadDownloadTask.runAppendAndOpen(ChapReadDownloadTask.this);
                            }
                        });
                        return;
                    default:
                        return;
                }
            }
        });
        this.downloadRequest.download(URL.appendURLParam(url), this.filePath);
    }

    public void deactivate() {
        this.active = false;
    }

    @Override
    public void cancel() {
        super.cancel();
        // Each request still held is cancelled, its temp file deleted and its field cleared, so a
        // second cancel does nothing more.
        if (this.downloadRequest != null) {
            this.downloadRequest.cancel();
            this.downloadRequest.deleteTempFile();
            this.downloadRequest = null;
        }
        if (this.secondaryRequest != null) {
            this.secondaryRequest.cancel();
            this.secondaryRequest.deleteTempFile();
            this.secondaryRequest = null;
        }
    }

    @Override
    public boolean isFileValid(String path) {
        // Validity is the native CRC check on the chapter file.
        return core.checkEbk3ChapCRC(path);
    }

    @Override
    public void notifyError() {
        // On the application handler, the task is cancelled in ChapDownloadManager and message 112
        // is sent with the chapter path.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ChapDownloadManager.getInstance().cancelTask(ChapReadDownloadTask.this.mDownloadInfo.filePathName);
                APP.sendMessage(112, ChapReadDownloadTask.this.mDownloadInfo.filePathName);
            }
        });
    }

    @Override
    public void notifyFinish() {
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The task leaves the queue only when the chapter file exists, but the next
                // waiting chapter is started either way.
                if (FILE.isExist(ChapReadDownloadTask.this.mDownloadInfo.filePathName)) {
                    ChapDownloadManager.getInstance().removeTask(ChapReadDownloadTask.this.mDownloadInfo.filePathName);
                }
                ChapDownloadManager.getInstance().startNextWaiting();
                if (!ChapReadDownloadTask.isActive(ChapReadDownloadTask.this)) {
                    return;
                }
                // With no book path, only message 111 is sent, and only if the chapter file
                // exists. If the book file is present, the chapter is appended and opened now; if
                // it is missing, the book is downloaded first and its event 7 does the append.
                if (ChapReadDownloadTask.getFilePath(ChapReadDownloadTask.this) == null || ChapReadDownloadTask.getFilePath(ChapReadDownloadTask.this).length() <= 0) {
                    if (FILE.isExist(ChapReadDownloadTask.this.mDownloadInfo.filePathName)) {
                        APP.sendMessage(111, ChapReadDownloadTask.this.mDownloadInfo.filePathName);
                    }
                } else if (FILE.isExist(ChapReadDownloadTask.getFilePath(ChapReadDownloadTask.this))) {
                    ChapReadDownloadTask.runAppendAndOpen(ChapReadDownloadTask.this);
                } else {
                    ChapReadDownloadTask.runRequestDownload(ChapReadDownloadTask.this);
                }
            }
        });
    }

    @Override
    public void save() {
        // A type 10 row is inserted only when a book path is set and no row exists for it; an
        // existing row is left untouched.
        if (this.filePath != null && this.filePath.length() != 0) {
            BookItem book = DBAdapter.getInstance().queryBook(this.filePath);
            if (book == null) {
                BookItem newBook = new BookItem();
                newBook.mFile = this.filePath;
                newBook.mName = FILE.getNameNoPostfix(newBook.mFile);
                newBook.mCoverPath = PATH.getCoverPathName(this.filePath);
                newBook.mBookID = this.bookId;
                newBook.mType = 10;
                DBAdapter.getInstance().insertBook(newBook);
            }
        }
    }

    @Override
    public void setURL(String url) {
        // The URL is resolved through BookshelfFileManager with the current bookId before the base
        // class stores it.
        super.setURL(BookshelfFileManager.getInstance().resolveUrl(url, this.bookId));
    }

    /**
     * Any file already at localPath is deleted, so a leftover chapter cannot be taken for a
     * finished download. chapId is kept for sendReadChapter.
     */
    public void prepare(int bookId, int chapId, String url, String filePath, String localPath) {
        super.init(URL.appendURLParam(url), localPath, 0, true);
        this.bookId = bookId;
        this.chapId = chapId;
        this.filePath = filePath;
        this.active = true;
        FILE.delete(localPath);
    }
}
