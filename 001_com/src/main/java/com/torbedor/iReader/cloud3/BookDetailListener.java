/*
 * Handles the response to the cloud book detail request started by CloudUtil.showBookDetail. It
 * parses the bookInfo object and then takes one of two paths. For a pack book it may rebind the
 * shelf entry to the server's id and a .zyepub path, then posts a BookDetailDownloadTask.
 * Otherwise it opens an existing file, restarts a known Ebk3 download or starts a new one.
 * Callbacks go through the shared handler, and the progress dialog shown by showBookDetail is
 * hidden on event 0 or 5.
 */
package com.torbedor.iReader.cloud3;

import android.os.Handler;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.widget.RoundedView;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.util.HashMap;

import org.json.JSONObject;

import app.core.CloudShelfBook;
import app.core.CloudBookDb;
import app.core.CloudBookItem;
import app.core.HttpEventListener;

class BookDetailListener implements HttpEventListener {

    public final CloudShelfBook bookItem;

    /**
     * All callback calls and the pack download task are posted through this handler rather than
     * called directly.
     */
    public final Handler handler;

    public final CloudUtil.CloudBookCallback callback;

    public final RoundedView view;

    public BookDetailListener(CloudShelfBook bookItem4, Handler handler, CloudUtil.CloudBookCallback callback, RoundedView view) {
        this.bookItem = bookItem4;
        this.handler = handler;
        this.callback = callback;
        this.view = view;
    }

    @Override
    public void onHttpEvent(HttpChannel channel, int event, Object obj) {
        // Event 0 is the failure path handled in the else branch, and event 5 carries the response
        // string; other events are ignored.
        if (event != 0) {
            if (event == 5) {
                APP.hideProgressDialog();
                if (obj != null) {
                    try {
                        String result = (String) obj;
                        // A missing res object or bookInfo field throws, which the catch reports
                        // as a network error toast.
                        String res = new JSONObject(result).optJSONObject(CloudUtil.RESULT_RES).getString("bookInfo");
                        // A null item from parseCloudBookItem ends here with no callback.
                        final CloudBookItem cloudItem = CloudUtil.parseCloudBookItem(new JSONObject(res));
                        if (cloudItem != null) {
                            if (cloudItem.isPackBook) {
                                int bookId = Integer.parseInt(cloudItem.bookId);
                                // The entry is rebound when the server's id differs or the local
                                // path is still an .epub. For example, shelf id 100 with server id
                                // 200 becomes id 200 under the serialized epub dir.
                                if (bookId != bookItem.bookId || bookItem.getFilePath().endsWith(".epub")) {
                                    final int oldBookId = bookItem.bookId;
                                    bookItem.bookId = bookId;
                                    bookItem.epubFlag = 1;
                                    bookItem.format = 1;
                                    bookItem.setFilePath(PATH.getSerializedEpubBookDir(bookItem.bookId) + cloudItem.name + ".zyepub");
                                    // replaceBook gets the saved old id because bookItem.bookId
                                    // already holds the new one.
                                    CloudBookDb.getInstance().replaceBook(oldBookId, bookItem);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onBookReplaced(oldBookId, bookItem);
                                        }
                                    });
                                }
                                ChapPackFeeInfo chapPackFeeInfo = new ChapPackFeeInfo();
                                chapPackFeeInfo.bookName = cloudItem.name + ".zyepub";
                                chapPackFeeInfo.bookId = bookId;
                                chapPackFeeInfo.startIndex = cloudItem.sid;
                                chapPackFeeInfo.downloadURL = cloudItem.downloadUrl;
                                // The pack path returns here, skipping the plain-download steps
                                // below.
                                handler.post(new BookDetailDownloadTask(this, cloudItem, chapPackFeeInfo));
                                return;
                            }
                            // A serialized entry still pointing at a .zyepub file is moved to an
                            // .epub path under the book dir. onError then gets the book id and
                            // that new path rather than an error code and message.
                            if (bookItem.isSerialized() && bookItem.getFilePath().endsWith(".zyepub")) {
                                final String path = PATH.getBookDir() + FILE.getNameNoPostfix(bookItem.getFilePath()) + ".epub";
                                bookItem.setFilePath(path);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onError(bookItem.bookId, path);
                                    }
                                });
                            }
                            // An existing file opens directly through onBookInShelf, without
                            // setting mIsInBookShelf or calling onFileReady.
                            if (FILE.isExist(bookItem.getFilePath())) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onBookInShelf(bookItem, view);
                                    }
                                });
                                return;
                            } else if (Ebk3DownloadManager.getInstance().isDownloading(bookItem.getFilePath())) {
                                Ebk3DownloadManager.getInstance().startTask(bookItem.getFilePath());
                            } else {
                                HashMap<String, Object> params = new HashMap<>();
                                params.put("getDRMAuth", cloudItem.drmAuth);
                                params.put("bookVersion", cloudItem.version);
                                // Resource fields are sent only when both the catalog and its
                                // resource info are present.
                                if (!(cloudItem.bookCatalog == null || cloudItem.bookCatalog.catalogResInfo == null)) {
                                    params.put("resourceName", cloudItem.bookCatalog.catalogResInfo.resourceName);
                                    params.put("resourceId", cloudItem.bookCatalog.catalogResInfo.resourceId);
                                    params.put("resourceType", cloudItem.bookCatalog.type);
                                    params.put("resourceVersion", cloudItem.bookCatalog.catalogResInfo.resourceVersion);
                                }
                                Ebk3DownloadManager.getInstance().downloadChapter(bookItem.bookId, bookItem.getFilePath(), 0, URL.appendURLParam(cloudItem.downloadUrl), true, params);
                            }
                            // Both the restart and new-download branches reach here and mark the
                            // entry as shelved.
                            bookItem.mIsInBookShelf = true;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onFileReady(bookItem.getFilePath(), false);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        APP.showToast(R.string.download_net_error_tips);
                        LOG.e(ex);
                    }
                }
            }
        } else {
            // Event 0 means the request failed; the user sees the same toast as for a parse
            // failure.
            APP.hideProgressDialog();
            APP.showToast(R.string.download_net_error_tips);
        }
    }
}
