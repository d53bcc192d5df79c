/*
 * Downloads a bookshelf-synced book by asking the server for a download command for the book id,
 * then handing that command to the web protocol handler instead of streaming file bytes here.
 * start builds a CacheHttpClient whose listener parses the JSON reply, adds cloud-sync flags and
 * the local book path to it, and calls downloadBook. If parsing fails, a removal dialog is shown
 * and the task then takes the error path. That path pauses the task, and pause posts
 * startNextWaitingTask, so Ebk3DownloadManager's queue moves on after success handoff failures and
 * network errors alike; finish also advances it.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.protocol.ProtocolHandler;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

import app.core.ShelfBookHolder;
import app.core.FileDownloadInfo;
import app.core.HttpEventListener;

public class BookDownloadTask extends DownloadTask {
    private ShelfBookHolder bookInfo;
    private String downloadUrl;
    /**
     * JSON key that start adds to the command object and, when present, to its bookCatalog object,
     * holding bookInfo.getBookPath().
     */
    public static final String CLOUD_BOOK_PATH_TMP_KEY = "cloudBookPathTmp";

    public BookDownloadTask(ShelfBookHolder bookInfo) {
        this.bookInfo = bookInfo;
        mIsDownloadSyncBook = true;
        // The bookshelf download endpoint plus the book id, passed through appendURLParam; start
        // and reStart both request this same URL.
        downloadUrl = URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD_BOOK + bookInfo.bookId);
        // Uses the book path as local path and zero threads; following the base init argument
        // order, the two false values are ispause and multipleContinue.
        mDownloadInfo = new FileDownloadInfo(bookInfo.getBookPath(), downloadUrl, 0, false, false);
        // The task is created paused; only start moves it to STATUS_RUN.
        mDownloadInfo.downloadStatus = STATUS_PAUSE;
    }

    @Override
    public void finish() {
        // Marks the stored book with mDownStatus 0. The next waiting task is started on the
        // application handler.
        Ebk3DownloadManager.getInstance().removeTask(mDownloadInfo.filePathName);
        BookItem bookItem = DBAdapter.getInstance().queryBook(bookInfo.bookPath);
        if (bookItem != null) {
            bookItem.mDownStatus = 0;
            DBAdapter.getInstance().updateBook(bookItem);
        }
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                Ebk3DownloadManager.getInstance().startNextWaitingTask();
            }
        });
    }

    @Override
    public void notifyError() {
        // http请求失败对于DownloadTask的状态流转 RUNING - > PAUSED !
        pause();
        APP.sendMessage(124, mDownloadInfo.filePathName);
        APP.sendMessage(120, mDownloadInfo.filePathName);
    }

    @Override
    public void pause() {
        // The base pause sets STATUS_PAUSE, cancels any channel and notifies listeners; the next
        // task is started later on the application handler, after this call returns.
        super.pause();
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                Ebk3DownloadManager.getInstance().startNextWaitingTask();
            }
        });
    }

    @Override
    public void reStart() {
        // Reuses the channel and listener that start created and repeats the same GET; no Range
        // header is added because the reply is a JSON command, not file data.
        httpChannel.get2(downloadUrl);
    }

    @Override
    public void setDownloadStatus(int status) {
        if (mDownloadInfo != null) {
            mDownloadInfo.downloadStatus = status;
        }
    }

    @Override
    public void start() {
        mDownloadInfo.downloadStatus = STATUS_RUN;
        // A new client is made on every start, and its listener captures bookInfo for tagging the
        // reply.
        httpChannel = new CacheHttpClient();
        httpChannel.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel doc, int event, Object msg) {

                switch (event) {
                    case 5:
                        // 请求成功
                        if (msg != null) {
                            try {
                                // A non-JSON body, or a reply without "command" or without "Data",
                                // throws into the catch below; bookCatalog is optional and only
                                // tagged when present.
                                JSONObject result = new JSONObject((String) msg);
                                JSONObject commandJson = result.getJSONObject("command");
                                JSONObject catalogJson = commandJson.getJSONObject("Data").optJSONObject("bookCatalog");
                                if (catalogJson != null) {
                                    catalogJson.put("isCloudSync", true);
                                    catalogJson.put("curCoverPath", bookInfo.coverPath);
                                    catalogJson.put(BookDownloadTask.CLOUD_BOOK_PATH_TMP_KEY, bookInfo.getBookPath());
                                }
                                commandJson.put("isCloudSync", true);
                                commandJson.put(BookDownloadTask.CLOUD_BOOK_PATH_TMP_KEY, bookInfo.getBookPath());
                                // The actual file transfer is delegated here; this listener does
                                // not call finish or notifyFinish itself.
                                ProtocolHandler.webHandler.downloadBook(commandJson, false, false, true);

                            } catch (Exception e) {
                                LOG.e(e);

                                // Offers to remove the book; only button id 11 deletes its
                                // database row and sends message 124 without a path, any other
                                // choice does nothing.
                                APP.showDialog(APP.getString(R.string.remove_book),
                                        APP.getString(R.string.bookshelf_sync_unfound_book),
                                        R.array.alert_btn_d,
                                        new IDefaultFooterListener() {

                                            @Override
                                            public void onEvent(int what, Object msg) {
                                                switch (what) {
                                                    case 11:
                                                        DBAdapter.getInstance().deleteBook(bookInfo.getBookPath());
                                                        APP.sendEmptyMessage(124);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }, null);

                                // Runs right after the dialog is shown, without waiting for the
                                // user's choice, so the task is paused and the queue advances
                                // either way.
                                notifyError();
                            }
                        }

                        break;
                    case 0:
                        // 请求失败
                        APP.showToast(APP.getString(R.string.online_net_error_tip));
                        notifyError();
                        break;
                }
            }
        });
        // The listener is attached before this request is issued, so every event from it reaches
        // the handler above.
        httpChannel.get2(downloadUrl);
    }
}
