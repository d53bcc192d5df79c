/*
 * Turns JSON download and read commands into book actions. Cartoon books (catalog "type" 2) are
 * opened, queued or reopened through the cartoon helpers. Other books are downloaded whole by
 * Ebk3DownloadManager, chapter by chapter by ChapDownloadManager, or as chapter ranges by
 * PackRangeDownloadManager, and catalogs whose "bookType" is 1 are handed to ReadOrderDispatcher.
 * Before a whole-book download starts, tryOpenExistingBook looks for a copy already on disk. If it
 * finds one, it either adds that copy to the shelf or shows a re-download dialog, whose callback
 * deletes the old files and starts the download again. Results go out as app messages through
 * sendDownloadResult, and download progress is mirrored to a web page through a JavaScript
 * callback that is throttled by the shared ProtocolHandler.lastRequestTime.
 */
package com.torbedor.iReader.protocol;

import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.BookshelfFileManager;
import com.torbedor.iReader.bookshelf.ui.BookshelfEditManager;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.PaintDownloadTask;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.ebk3.PackRangeDownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.BatchDownloadDispatcher;
import app.core.BookFile;
import app.core.ChapterCacheManager;
import app.core.ChapterManager;
import app.core.FeeStrings;
import app.core.OnlineBookReader;
import app.core.StringUtil;

/**
 * Has no fields of its own, so every method works only from the JSON or Bundle it receives plus
 * the shared managers. That includes the order-pack flag on Ebk3DownloadManager: downloadBook,
 * download and readNow set it to false, and one re-download dialog sets it to true.
 */
public class BookDownloadProtocol {

    /**
     * Returns true when it has taken over the request, either by adding an existing copy to the
     * shelf or by showing the re-download dialog; the caller must then stop. Returns false when
     * the caller should go on and download. Two copies are checked. The first is the serialized
     * path, made by swapping the name's extension for "zyepub" inside the book's serialized
     * directory; if getExt yields "epub", "Story.epub" becomes "Story.zyepub". The second is the
     * original-format path from "filePathName".
     */
    private boolean tryOpenExistingBook(boolean openAfterDownload, final int bookId, final JSONObject json)
    {
        // With no JSON or a non-positive id nothing is checked, and the caller goes on to
        // download.
        if(json == null || bookId <= 0)
        {
            return false;
        }
        String bookName = json.optString("bookName");
        if(StringUtil.isEmpty(bookName))
        {
            return false;
        }
        // bookPath stays empty when the name has no extension, so then only the original-format
        // path and the task lookup can match.
        String bookPath = "";
        boolean found = false;
        
        String ext = FILE.getExt(bookName);
        if(!StringUtil.isEmpty(ext))
        {
            //读取ZYEPUB格式文件
            String replaebookName = Util.getLegalFileName(bookName.replace(ext,"zyepub"));
            bookPath = PATH.getSerializedEpubBookDir(bookId) + replaebookName;
            // A registered serialized download task counts as an existing copy even before its
            // file is written.
            found = SerializedEpubTaskManager.getInstance().getDownloadManager().hasTask(bookPath);
        }
        
        //查找原格式文件
        String json_boodPath = json.optString("filePathName");
        // The shelf row is found by both the stored path and the id, so a row under another path
        // is not returned here.
        BookItem bookItem = DBAdapter.getInstance().queryBook(json_boodPath,String.valueOf(bookId));
        if(bookItem != null)
        {
            // Rows with type 24 keep the path sent in the JSON. For any other row the stored mFile
            // wins, so the existence check below and the dialog's delete step act on the file that
            // is really on the shelf.
            if(bookItem.mType == 24)
            {
                //网络文件，不变
            }
            else
            { 
                if(!TextUtils.equals(json_boodPath,bookItem.mFile))
                {
                    //存入的路径异常,纠正
                    json_boodPath = bookItem.mFile;
                    try
                    {
                        // The corrected path is written back into the same JSON object, which is
                        // later passed to showRedownloadDialog and read there as "filePathName".
                        json.put("filePathName", json_boodPath);
                    }
                    catch(Exception e)
                    {
                        LOG.e(e);
                    }
                }
            }
        }
        
        // The original-format file counts only when openAfterDownload is false, while the
        // serialized file or task counts in every case. For example, with openAfterDownload true,
        // an existing "Story.epub" alone returns false, but a queued "Story.zyepub" task still
        // returns true.
        if(((FILE.isExist(json_boodPath) && !openAfterDownload) ||
            FILE.isExist(bookPath) ||
            found))
        {
            try
            {
                //判断是否只加入书架
                boolean jsonClientAddToBookshelfOnly = json.optBoolean("jsonClientAddToBookshelfOnly", false);
                // Shelf-only requests skip the dialog and insert a shelf row directly, reporting
                // the result through addBookToShelf.
                if(jsonClientAddToBookshelfOnly)
                {
                    String url = json.optString("downloadURL", "");
                    // Uses the same test as the condition above: the original file when it counts,
                    // otherwise the serialized path.
                    String open_bookPath = (FILE.isExist(json_boodPath) && !openAfterDownload)?json_boodPath:bookPath;
                    addBookToShelf(bookId,open_bookPath,url,0);
                }
                else
                {
                    // These two keys are how the dialog callback knows to delete the serialized
                    // copy instead of the original file.
                    if(FILE.isExist(bookPath) || found)
                    {
                        json.put("serializedEpubBookPath", bookPath);
                        json.put("isSerializedEpubBook", true);
                    }
                    showRedownloadDialog(json, bookPath);
                }
                // The dialog returns at once; the deleting and re-downloading happen later in its
                // callback.
                return true;
            }
            catch(Exception e)
            {
                LOG.e(e);
                // A JSON write failure returns false, so the caller falls back to its normal
                // download.
                return false;
            }
        }

        return false;
    }

    /**
     * If a row with this id already exists, it reports success without inserting anything.
     * Otherwise it builds a row from the path: the name without extension, the cover path, the
     * type from the extension and the current shelf class. An insert result of zero or more counts
     * as success and shows a toast, and the outcome is always reported through sendDownloadResult.
     */
    private void addBookToShelf(int bookID,String bookPath,String url,int downloadStatus)
    {
        if(DBAdapter.getInstance().queryBookIDIsExist(bookID))
        {
            sendDownloadResult(bookID, true);
            return;
        }
        
        BookItem bi = new BookItem();
        bi.mName = FILE.getNameNoPostfix(bookPath);
        bi.mCoverPath = PATH.getCoverPathName(bookPath);
        bi.mBookID  = bookID;
        bi.mFile = bookPath;
        bi.mDownUrl = url;
        bi.mReadTime = System.currentTimeMillis();
        bi.mType = BookFile.getTypeFromExtension(FILE.getExt(bookPath));
        bi.mDownStatus = downloadStatus;
        bi.mDownTotalSize = 0;
        bi.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
        if(DBAdapter.getInstance().insertBook(bi) >= 0)
        {
            APP.showToast(FILE.getNameNoPostfix(bookPath) + FeeStrings.ADD_BOOKSHELF_SUFFIX);
            sendDownloadResult(bookID, true);
        }
        else
        {
            sendDownloadResult(bookID, false);
        }
    }

    /**
     * Posts an app-wide message with the book id in arg1. Success and failure use two different
     * what codes, so receivers tell the outcome by what and the book by arg1. Static so other
     * classes can report results the same way.
     */
    public static void sendDownloadResult(int bookID,boolean success)
    {
        Message msg = Message.obtain();
        msg.what = success?920006:920007;
        msg.arg1 = bookID; 
        APP.sendMessage(msg);
    }

    /**
     * Shows one of two dialogs. bookJson is passed as the dialog's extra, and each callback reads
     * every field back from that extra. The first dialog is used when there is no fee URL and the
     * current activity is an ActivityFee. The second, used in every other case, either deletes and
     * re-downloads or falls back to a shelf-only insert.
     */
    private void showRedownloadDialog(final JSONObject bookJson, final String zyepubBookPath)
    {
        if(StringUtil.isNullOrEmpty(bookJson.optString("feeURL", ""))
            && (APP.getCurrActivity() instanceof ActivityFee))
        {
            APP.showDialog(APP.getString(R.string.download_book), APP.getString(R.string.down_chap2Pack), new IDefaultFooterListener()
            {
                @Override
                public void onEvent(int type, Object extra)
                {
                    // Only a JSONObject extra is handled; anything else ends the callback with no
                    // action.
                    if(extra == null || !(extra instanceof JSONObject))
                        return;
                    JSONObject json = (JSONObject)extra;
                    try
                    {
                        // Catalog fields default to 0 or empty when absent and are passed on as
                        // the resource entries of the download params.
                        JSONObject bookCatalog = json.optJSONObject("bookCatalog");
                        int resType = 0;
                        String genreName = ""; // 专题名
                        int genreId = 0; // 专题id
                        int orderId = 0; // 专题订阅id
                        if(bookCatalog != null)
                        {
                            JSONObject data = bookCatalog.optJSONObject("data");
                            resType = bookCatalog.optInt("type");
                            if(data != null)
                            {
                                genreName = data.optString("genreName");
                                genreId = data.optInt("genreId");
                                orderId = data.optInt("orderId");
                            }
                        }
                        // These getString/getInt reads throw if a key is missing; the catch below
                        // then ends the callback with no download and no result message.
                        String filePathName = json.getString("filePathName");
                        int bookId = json.getInt("bookId");
                        String feeUrl = json.getString("feeURL");
                        String downloadUrl = json.getString("downloadURL");
                        int version = json.optInt("Version");
                        boolean getDRMAuth = json.optBoolean("getDrmAuth", true);
                        if(type == 1)
                        {

                        }
                        else if(type == 11)
                        {
                            // This is the only place in the class that sets the order-pack flag to
                            // true, and it is set just before this re-download.
                            Ebk3DownloadManager.getInstance().setOrderPack(true);
                            // 删除文件
                            APP.getCurrActivity().finish();
                            FILE.delete(filePathName);
                            FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
                            DBAdapter.getInstance().deleteBook(filePathName);
                            // The target path is rebuilt from "bookName" under the book directory
                            // rather than taken from filePathName.
                            String path = PATH.getBookDir() + Util.getLegalFileName(json.getString("bookName"));
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("getDRMAuth", getDRMAuth);
                            params.put("bookVersion", version);
                            params.put("resourceName", genreName);
                            params.put("resourceId", genreId);
                            params.put("resourceType", resType);
                            params.put("resourceVersion", orderId);

                            Ebk3DownloadManager.getInstance().downloadBook(bookId, path, 0, feeUrl, downloadUrl, params);
                        }
                    }
                    catch(Exception e)
                    {
                    }

                }
            }, bookJson);
        }
        else
        {
            // Re-download dialog for a book that already exists. Its callback either replaces the
            // book or, for any other button type, falls back to a shelf-only insert.
            APP.showDialog(APP.getString(R.string.re_download), APP.getString(R.string.redown_exist_book), new IDefaultFooterListener()
            {
                @Override
                public void onEvent(int type, Object extra)
                {
                    if(extra == null || !(extra instanceof JSONObject))
                        return;
                    JSONObject json = (JSONObject)extra;
                    try
                    {
                        JSONObject bookCatalog = json.optJSONObject("bookCatalog");
                        int resType = 0;
                        String genreName = "";
                        int genreId = 0;
                        int orderId = 0;
                        if(bookCatalog != null)
                        {
                            JSONObject data = bookCatalog.optJSONObject("data");
                            resType = bookCatalog.optInt("type");
                            if(data != null)
                            {
                                genreName = data.optString("genreName");
                                genreId = data.optInt("genreId");
                                orderId = data.optInt("orderId");
                            }
                        }
                        String filePathName = json.getString("filePathName");
                        int bookId = json.getInt("bookId");
                        String feeUrl = json.getString("feeURL");
                        String downloadUrl = json.getString("downloadURL");
                        int version = json.optInt("Version");
                        boolean getDRMAuth = json.optBoolean("getDrmAuth", true);
                        // Only type 11 deletes and re-downloads; every other type goes to the
                        // shelf-insert branch.
                        if(type == 11)
                        {
                            // The flag is present only when tryOpenExistingBook found a serialized
                            // copy or task.
                            if (json.optBoolean("isSerializedEpubBook",false))
                            {
                                //连载文件，删除原epub文件
                                SerializedEpubHelper.cancelChapPackTasks(bookId);
                                String oldBook = json.optString("serializedEpubBookPath","");
                                if (!StringUtil.isEmpty(oldBook)) 
                                {
                                    BookItem bookItem = DBAdapter.getInstance().queryBook(oldBook);
                                    // Without a shelf row for the zyepub path, the whole
                                    // serialized directory for this bookId is removed. With a row,
                                    // the book is deleted through AbstractBook instead.
                                    if (bookItem==null)
                                    {
                                        //遗留文件删除
                                        FILE.deleteDirectorySafe(new File(PATH.getSerializedEpubBookDir(bookId)));
                                    }
                                    else
                                    {
                                        //删除旧文件
                                        AbstractBook.deleteBook2(bookItem);
                                    }
                                    // The task is dropped whether or not a row existed, so a later
                                    // tryOpenExistingBook no longer counts it as an existing copy.
                                    SerializedEpubTaskManager.getInstance().getDownloadManager().removeTask(oldBook);
                                    //移除书架管理器
                                    if (bookItem!=null && BookshelfEditManager.getInstance().containsId(bookItem.mID)) 
                                    {
                                        BookshelfEditManager.getInstance().editFlag = true;
                                        BookshelfEditManager.getInstance().removeById(bookItem.mID);
                                    }
                                }

                            }
                            else
                            {
                                // 删除文件
                                FILE.delete(filePathName);
                                FILE.delete(PATH.getBookCachePathNamePostfix(filePathName));
                                DBAdapter.getInstance().deleteBook(filePathName);
                            }
                            // The new download always goes to the original-format path, even when
                            // the copy just removed was serialized.
                            String path = PATH.getBookDir() + Util.getLegalFileName(json.getString("bookName"));
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("getDRMAuth", getDRMAuth);
                            params.put("bookVersion", version);
                            params.put("resourceName", genreName);
                            params.put("resourceId", genreId);
                            params.put("resourceType", resType);
                            params.put("resourceVersion", orderId);

                            Ebk3DownloadManager.getInstance().downloadBook(bookId, path, 0, feeUrl, downloadUrl, params);
                            // After queuing, a what-only message 10110 is posted with no book id
                            // attached.
                            Message msg = Message.obtain();
                            msg.what = 10110;
                            APP.sendMessage(msg);
                        }
                        else
                        {
                            // Shelf-only handling: when no row exists for the id, a row is
                            // inserted. It points at the original file if that exists; otherwise
                            // it points at the serialized path with type 24.
                            if(!DBAdapter.getInstance().queryBookIDIsExist(bookId))
                            {
                                BookItem bi = new BookItem();
                                bi.mName = FILE.getNameNoPostfix(filePathName);
                                bi.mBookID = bookId;
                                if(FILE.isExist(filePathName))
                                {
                                    bi.mFile = filePathName;
                                    bi.mType = BookFile.getTypeFromExtension(FILE.getExt(filePathName));
                                }
                                else
                                {
                                    bi.mFile = zyepubBookPath;
                                    bi.mType = 24;
                                }
                                bi.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                                // Here only a positive insert result counts as success.
                                boolean success = DBAdapter.getInstance().insertBook(bi) > 0;
                                sendDownloadResult(bookId, success);
                            }
                            else
                            {
                                // When the row already exists, only shelf-only requests get a
                                // failure message; other requests end with no message. The flag is
                                // read from the captured bookJson, not from the extra.
                                boolean jsonClientAddToBookshelfOnly = bookJson.optBoolean("jsonClientAddToBookshelfOnly", false);
                                if(jsonClientAddToBookshelfOnly)
                                {
                                    sendDownloadResult(bookId, false);
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                    }
                }
            }, bookJson);
        }
    }

    /**
     * Handles one download command. openBook opens a file that is already there. openAfterDownload
     * is passed into tryOpenExistingBook and also decides whether an existing non-trial file ends
     * the request. reaWeb drops any queued task for the path. Most exits report through
     * sendDownloadResult, but JSON errors and the "book cannot open yet" exit only log or return.
     */
    public void downloadBook(JSONObject jsonObject, final boolean openBook, boolean openAfterDownload, boolean reaWeb)
    {
        try
        {
            // Resets the order-pack flag a re-download dialog may have set, so this download is
            // not treated as an order pack.
            Ebk3DownloadManager.getInstance().setOrderPack(false);
            JSONObject data, info, charging, bookCatalog;
            // Data, DownloadInfo, Charging and Type are required; if one is missing, the outer
            // catch logs the error and no result message is sent.
            data = jsonObject.getJSONObject("Data");
            info = data.getJSONObject("DownloadInfo");
            charging = data.getJSONObject("Charging");
            bookCatalog = data.optJSONObject("bookCatalog");
            int bookType = info.getInt("Type");

            int resType = 0;
            String genreName = ""; // 专题名
            int genreId = 0; // 专题id
            int orderId = 0; // 专题订阅id

            if(bookCatalog != null)
            {
                int isOrderPack = bookCatalog.optInt("bookType");
                // A catalog with bookType 1 on a type 2 or 5 book is forwarded whole to the
                // read-order dispatcher, and nothing else is done here.
                if(isOrderPack == 1 && (bookType == 2 || bookType == 5))
                {
                    ReadOrderDispatcher.getInstance().handlePushMessage(jsonObject);
                    return;
                }

                //专题书籍
                JSONObject data1 = bookCatalog.optJSONObject("data");
                resType = bookCatalog.optInt("type");
                if(data1 != null)
                {
                    genreName = data1.optString("genreName");
                    genreId = data1.optInt("genreId");
                    orderId = data1.optInt("orderId");
                }
            }
            // Version defaults to 0 and the DRM flag to true when absent; both go into the
            // download params.
            int version = info.optInt("Version");
            boolean getDRMAuth = info.optBoolean("getDrmAuth", true);
            String path = PATH.getBookPath(Util.getLegalFileName(info.getString("FileName")));
            int bookId = info.getInt("FileId");
            String downloadUrl = info.getString("DownloadUrl");
            int chapId = -1;
            // ChapterId is made zero-based only for type 2 books that send it; for example,
            // ChapterId 5 gives chapId 4. Otherwise chapId stays -1.
            if(bookType == 2 && info.has("ChapterId"))
            {
                chapId = info.getInt("ChapterId") - 1;
            }
            String feeUrl = "";
            // Only the exact string "0" means free; any other Price string, such as "0.00", takes
            // the order URL.
            if(!charging.getString("Price").equals("0"))
            {
                feeUrl = charging.getString("OrderUrl");
            }
            // Catalog type 2 books take the cartoon path and are never downloaded through
            // Ebk3DownloadManager here.
            if(resType == 2)
            {
                boolean isPathExist = false;
                BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
                isPathExist = bookItem != null;

                final String strBookName = FILE.getNameNoPostfix(info.getString("FileName"));
                // isOrdered is true only when a catalog exists and its isCloudSync is true.
                boolean isOrdered = (bookCatalog != null && bookCatalog.optBoolean("isCloudSync"));

                // With no shelf row, or with a cloud-synced catalog, the book is created or opened
                // directly. The success toast and result are sent only when it is not
                // cloud-synced.
                if(!isPathExist || isOrdered)
                {
                    final String cloudBookPathTmp = jsonObject.optString("cloudBookPathTmp");
                    final int chapId2 = chapId;
                    final boolean isOrdered2 = isOrdered;
                    // The work is posted to the application handler; the final copies chapId2 and
                    // isOrdered2 exist so the Runnable can capture them.
                    IreaderApplication.getInstance().getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CartoonUtil.createOrOpenBook(bookId + "", chapId2, 1, strBookName, 0,
                                    isOrdered2, cloudBookPathTmp);
                            if(!isOrdered2)
                            {
                                APP.showToast(strBookName + APP.getString(R.string.add_bookshelf_succ));
                                sendDownloadResult(bookId, true);
                            }
                        }
                    });
                }
                else
                {

                    final int chapId2 = chapId;
                    // An existing cartoon book asks first. On type 11 its row is deleted by id and
                    // the book is opened again; other types do nothing and send no result.
                    APP.showDialog(APP.getString(R.string.re_download), APP
                            .getString(R.string.redown_exist_book), new IDefaultFooterListener()
                    {
                        @Override
                        public void onEvent(int type, Object extra)
                        {
                            if(type == 11)
                            {
                                IreaderApplication.getInstance().getHandler().post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Deleting the row before openBook lets the open run
                                        // without the old shelf entry for this id.
                                        DBAdapter.getInstance().deleteBookByBookId(bookId);
                                        CartoonUtil.openBook(bookId + "", chapId2, 1);
                                        APP.showToast(strBookName + APP.getString(R.string.add_bookshelf_succ));
                                        sendDownloadResult(bookId, true);
                                    }
                                });

                            }
                        }
                    }, "");
                }
            }
            else
            {
                // 下载图书
                if(reaWeb)
                {
                    // Dropping the queued task means the resume check below cannot end the
                    // request, so a fresh download follows.
                    Ebk3DownloadManager.getInstance().removeTask(path);
                }
                // When a task is already queued, it is resumed if paused and reported as a success
                // without starting a new download.
                if(Ebk3DownloadManager.getInstance().hasTask(path) && !reaWeb)
                {
                    if(Ebk3DownloadManager.getInstance().isTaskPaused(path))
                    {
                        Ebk3DownloadManager.getInstance().startTask(path);
                    }
                    APP.showToast(APP.getAppContext().getResources()
                            .getString(R.string.book_download_complete_tip));
                    sendDownloadResult(bookId, true);
                    return;
                }

                // A book with an open-failure marker file is deleted along with its cache when
                // Device.getNetType() is not -1, so the checks below treat it as absent and
                // download it again.
                if(FILE.isExist(path))
                {
                    if(FILE.isExist(PATH.getBookNameCheckOpenFail(path)))
                    {
                        if(Device.getNetType() != -1)
                        {
                            FILE.delete(PATH.getBookCachePathNamePostfix(path));
                            FILE.delete(path);
                        }
                    }
                }
                // When the book cannot be opened yet, this returns with no result message.
                if(openBook && FILE.isExist(path))
                {
                    // 如果正在打开，请稍候
                    if(!APP.canBookOpen(path))
                    {
                        return;
                    }
                    // Registers the path as the current book before the read-chapter request is
                    // sent.
                    APP.setCurrBook(path, 3);
                    // 直接打开图书
                    ChapDownloadManager.sendReadChapter(path, bookId, chapId, true);
                }
                else
                {
                    // Missing storage or too little free space ends the request with a failure
                    // result.
                    if(!SDCARD.hasSdcard())
                    {
                        APP.showToast(APP.getAppContext().getResources()
                                .getString(R.string.tip_sdcard_error));
                        sendDownloadResult(bookId, false);
                        return;
                    }
                    else if(!SDCARD.hasFreeSpace())
                    {
                        APP.showToast(APP.getAppContext().getResources()
                                .getString(R.string.storage_not_min_freeSpcae));
                        sendDownloadResult(bookId, false);
                        return;
                    }
                    // Only type 1 books are downloaded in this method; other types end here with
                    // no download and no message.
                    if(bookType == 1)
                    {// 整本下载
                        JSONObject jsonObject2 = new JSONObject();
                        jsonObject2.put("bookId", bookId);
                        jsonObject2.put("filePathName", path);
                        jsonObject2.put("feeURL", feeUrl);
                        jsonObject2.put("downloadURL", downloadUrl);
                        jsonObject2.put("Version", version);
                        jsonObject2.put("getDrmAuth", getDRMAuth);
                        jsonObject2.put("bookCatalog", bookCatalog);
                        jsonObject2.put("bookName", info.optString("FileName"));
                        // Copies the caller's shelf-only flag so tryOpenExistingBook can choose
                        // between adding to the shelf and showing the dialog.
                        jsonObject2.put("jsonClientAddToBookshelfOnly",jsonObject.optBoolean("jsonClientAddToBookshelfOnly", false));
                        if(tryOpenExistingBook(openAfterDownload, bookId, jsonObject2))
                        {
                            return;
                        }
                        else if(FILE.isExist(path))
                        {
                            if(openAfterDownload)
                            {
                                Book_Property bookProperty = LayoutCore.getFileBookProperty(path);
                                if(bookProperty != null && !bookProperty.isZYEpubTrail())
                                {
                                    return;
                                }
                            }
                        }

                        HashMap<String, Object> params = new HashMap<>();
                        params.put("getDRMAuth", getDRMAuth);
                        params.put("bookVersion", version);
                        params.put("resourceName", genreName);
                        params.put("resourceId", genreId);
                        params.put("resourceType", resType);
                        params.put("resourceVersion", orderId);
                        // The last flag given to downloadChapterWithCache is true only when
                        // Device.getNetType() returns 3.
                        boolean isOpenDownload = Device.getNetType()==3;
                        // Unlike download, this starts the cached-chapter download and passes
                        // reaWeb and the optional cloudBookPathTmp along with it.
                        Ebk3DownloadManager.getInstance().downloadChapterWithCache(bookId, path, 0, downloadUrl, isOpenDownload, params, reaWeb,jsonObject.optString("cloudBookPathTmp"));
                    }
                }
            }
        }
        catch(Exception e)
        {
            LOG.e(e);
            LOG.E("json", "download error");
        }
    }

    /**
     * Like downloadBook, but with no result messages, and with added cartoon batch handling and
     * chapter-mode (type 2) downloads. onlineBook opens existing files and saved cartoon
     * positions. reaWeb is passed to tryOpenExistingBook as its openAfterDownload.
     */
    public void download(JSONObject jsonObject, boolean onlineBook, boolean reaWeb)
    {

        try
        {
            JSONObject data, info, charging, bookCatalog;
            data = jsonObject.getJSONObject("Data");
            Ebk3DownloadManager.getInstance().setOrderPack(false);
            info = data.getJSONObject("DownloadInfo");
            charging = data.optJSONObject("Charging");
            bookCatalog = data.optJSONObject("bookCatalog");
            // Type is read with optInt, so a missing Type reads as 0 and neither the type 1 nor
            // the type 2 branch runs.
            int bookType = info.optInt("Type");

            int resType = 0;
            int genreId = 0; // 专题id
            String genreName = ""; // 专题名
            int orderId = 0; // 专题订阅id
            if(bookCatalog != null)
            {
                int isOrderPack = bookCatalog.optInt("bookType");
                if(isOrderPack == 1 && (bookType == 2 || bookType == 5))
                {
                    ReadOrderDispatcher.getInstance().handlePushMessage(jsonObject);
                    return;
                }

                //专题书籍
                JSONObject data1 = bookCatalog.optJSONObject("data");
                resType = bookCatalog.optInt("type");
                if(data1 != null)
                {
                    genreName = data1.optString("genreName");
                    genreId = data1.optInt("genreId");
                    orderId = data1.optInt("orderId");
                }
            }

            int version = info.optInt("Version");
            boolean getDRMAuth = info.optBoolean("getDrmAuth", true);

            String path = PATH.getBookPath(Util.getLegalFileName(info.getString("FileName")));
            int bookId = info.getInt("FileId");
            String downloadUrl = info.getString("DownloadUrl");
            int chapId = -1;
            if(bookType == 2 && info.has("ChapterId"))
            {
                chapId = info.getInt("ChapterId") - 1;
            }
            String feeUrl = "";
            if(!charging.getString("Price").equals("0"))
            {
                feeUrl = charging.getString("OrderUrl");
            }
            if(resType == 2)
            {
                // Outside online reading, PluginRely.mRefreshBookDetail is set for every cartoon
                // command, including batches.
                if(!onlineBook)
                {
                    PluginRely.mRefreshBookDetail = true;
                }
                // 批量下载的时候提前返回
                if(data.has("batchData"))
                {
                    JSONObject batchData = data.getJSONObject("batchData");
                    JSONArray array = batchData.getJSONArray("batchChapters");
                    boolean toManager = batchData.optBoolean("toManager", true);
                    int length = array.length();
                    if(length > 0)
                    {
                        ArrayList<PaintDownloadTask> taskList = new ArrayList<PaintDownloadTask>();
                        for(int i = 0; i < length; i++)
                        {
                            JSONObject _json = array.getJSONObject(i);
                            int _id = _json.getInt("id");
                            String _url = _json.getString("downloadURL");
                            PaintDownloadTask t = CartoonDownloadManager.getInstance().createTaskWithUrl(String.valueOf(bookId), _id, "",
                                            URL.appendURLParam(_url));
                            if(i == 0)
                            {
                                t.setIsSendDownHeadFinish(true);
                            }
                            taskList.add(t);
                        }
                        CartoonDownloadManager.getInstance().addTasks(String.valueOf(bookId), taskList);
                        APP.showToast(R.string.response_download_task_added);
                        APP.sendEmptyMessage(603);
                        if(toManager)
                        {
                            CartoonUtil.openCartoonManager(String.valueOf(bookId), "", 1);
                        }
                        CartoonUtil.openBook(bookId + "", chapId, 1);
                        return;
                    }
                }

                // This chapter number defaults to 1 and is not made zero-based, unlike chapId
                // above.
                int readChapId = info.optInt("ChapterId", 1);
                // For online reading, a book already on the shelf reopens at the first two values
                // parsed from its saved mReadPosition.
                if(onlineBook)
                {
                    BookItem bookItem = DBAdapter.getInstance().queryBookID(bookId);
                    if(bookItem != null)
                    {
                        int[] position = CartoonUtil.parsePageSize(bookItem.mReadPosition);
                        CartoonUtil.openCartoonDefault(bookId, position[0], position[1]);
                        return;
                    }
                }
                else
                {
                    // The whole book is marked as paid only when FeeUnit is 10 and FeeType is not
                    // the string "0".
                    String type = charging.optString("FeeType");
                    int unit = info.optInt("FeeUnit");
                    if(unit == 10 && !type.equals("0"))
                    {
                        CartoonHelper.setWholeBookPayed(true);
                    }
                }
                // 查询章节是否存在
                String chapPath = PATH.getPaintPath(String.valueOf(bookId), String.valueOf(readChapId));
                if(FILE.isExist(chapPath))
                {
                    CartoonUtil.openCartoonDefault(bookId, readChapId, 1);
                    return;
                }

                // Commands flagged isNewReceiveFromBookstore use openBook; the others set the
                // from-web flag first and open through openCartoonDefault.
                boolean isSdk = data.optBoolean("isNewReceiveFromBookstore", false);
                if(isSdk)
                {
                    CartoonUtil.openBook(String.valueOf(bookId), readChapId, 1);
                }
                else
                {
                    CartoonHelper.setFromWeb(true);
                    CartoonUtil.openCartoonDefault(bookId, readChapId, 1);
                }
            }
            else
            {
                // A queued task is resumed if paused, and the request ends with a toast; no result
                // message is sent from this method.
                if(Ebk3DownloadManager.getInstance().hasTask(path))
                {
                    if(Ebk3DownloadManager.getInstance().isTaskPaused(path))
                    {
                        Ebk3DownloadManager.getInstance().startTask(path);
                    }
                    APP.showToast(APP.getAppContext().getResources()
                            .getString(R.string.book_download_complete_tip));
                    return;
                }
                // Same open-failure cleanup as in downloadBook: the marker plus a net type other
                // than -1 deletes the file and its cache.
                if(FILE.isExist(path))
                {
                    if(FILE.isExist(PATH.getBookNameCheckOpenFail(path)))
                    {
                        if(Device.getNetType() != -1)
                        {
                            FILE.delete(PATH.getBookCachePathNamePostfix(path));
                            FILE.delete(path);
                        }
                    }
                }
                // Online reading of a file already on disk opens it directly instead of
                // downloading.
                if(onlineBook && FILE.isExist(path))
                {
                    // 如果正在打开，请稍候
                    if(!APP.canBookOpen(path))
                    {
                        return;
                    }
                    APP.setCurrBook(path, 3);
                    // 直接打开图书
                    ChapDownloadManager.sendReadChapter(path, bookId, chapId, true);
                }
                else
                {
                    if(!SDCARD.hasSdcard())
                    {
                        APP.showToast(APP.getAppContext().getResources()
                                .getString(R.string.tip_sdcard_error));
                        return;
                    }
                    else if(!SDCARD.hasFreeSpace())
                    {
                        APP.showToast(APP.getAppContext().getResources()
                                .getString(R.string.storage_not_min_freeSpcae));
                        return;
                    }
                    if(bookType == 1)
                    {
                        JSONObject jsonObject2 = new JSONObject();
                        jsonObject2.put("bookId", bookId);
                        jsonObject2.put("filePathName", path);
                        jsonObject2.put("feeURL", feeUrl);
                        jsonObject2.put("downloadURL", downloadUrl);
                        jsonObject2.put("Version", version);
                        jsonObject2.put("getDrmAuth", getDRMAuth);
                        jsonObject2.put("bookCatalog", bookCatalog);
                        jsonObject2.put("bookName", info.optString("FileName"));
                        // reaWeb takes the place of openAfterDownload, so batch calls (reaWeb
                        // true) ignore an existing original file here and stop below on a
                        // non-trial one.
                        if(tryOpenExistingBook(reaWeb, bookId, jsonObject2))
                        {
                            return;
                        }
                        else if(FILE.isExist(path))
                        {
                            if(reaWeb)
                            {
                                Book_Property bookProperty = LayoutCore.getFileBookProperty(path);
                                if(bookProperty != null && !bookProperty.isZYEpubTrail())
                                {
                                    return;
                                }
                            }
                        }

                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("getDRMAuth", getDRMAuth);
                        params.put("bookVersion", version);
                        params.put("resourceName", genreName);
                        params.put("resourceId", genreId);
                        params.put("resourceType", resType);
                        params.put("resourceVersion", orderId);
                        // downloadBook returns an id. The cancelable progress dialog shows only
                        // when that id is neither complete nor failed; for example, a download
                        // that finishes or fails before this check shows no dialog.
                        String id = Ebk3DownloadManager.getInstance().downloadBook(bookId, path, 0, feeUrl, downloadUrl, params);
                        if(!Ebk3DownloadManager.getInstance().isDownloadComplete(id)
                            && !Ebk3DownloadManager.getInstance().isDownloadError(id))
                        {
                            Ebk3DownloadManager.showCancelableProgress(APP.getAppContext().getResources()
                                    .getString(R.string.opening_tip), path);
                        }
                    }
                    else if(bookType == 2)
                    {
                        // NextCacheMaxNum is optional and, when sent, sets the chapter cache's
                        // maximum count before any chapter work.
                        if(charging.has("NextCacheMaxNum"))
                        {
                            int number = charging.getInt("NextCacheMaxNum");
                            ChapterCacheManager.getInstance().setNextCacheChapMaxNum(number);
                        }
                        if(OnlineBookReader.needsRepair(path, chapId))
                        {
                            // 下载章节
                            String chapPathName = PATH.getChapPathName(bookId, chapId);
                            // A chapter download already queued for this path ends the request
                            // with a toast.
                            if(ChapDownloadManager.getInstance().hasTask(chapPathName))
                            {
                                LOG.I("ireader2", "do_download chap return");
                                APP.showToast(R.string.book_download_complete_tip);
                                return;
                            }
                            // Free books are downloaded without a fee URL, even if Price was not
                            // "0".
                            if(ChapterManager.getInstance().isFreeBook(bookId))
                            {
                                feeUrl = "";
                            }
                            // The progress dialog is shown before the chapter request is made.
                            ChapDownloadManager.showDownloadProgress(APP.getAppContext()
                                            .getResources().getString(R.string.opening_tip),
                                    chapPathName);
                            ChapDownloadManager.getInstance().downloadChapWithUrl(bookId, chapId, path,
                                    feeUrl, downloadUrl);
                        }
                        else
                        {
                            // 如果正在打开，请稍候
                            if(!APP.canBookOpen(path))
                            {
                                return;
                            }
                            APP.setCurrBook(path, 3);
                            // 直接打开图书
                            ChapDownloadManager.sendReadChapter(path, bookId, chapId, false);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            LOG.e(e);
            LOG.E("json", "download error");
        }
    }

    /**
     * Forwards download lifecycle broadcasts to the page's download_book_status JavaScript
     * function as a status string. Nothing is sent for book id 0, an empty action, a null web view
     * or one with download JS disabled. Any action not matched below is ignored.
     */
    public void notifyWebDownloadStatus(CustomWebView mWebView, String action, Bundle bundle)
    {
        final int bookID = bundle.getInt("bookid", 0);
        if(bookID == 0)
            return;
        if(StringUtil.isEmpty(action))
            return;
        if(mWebView != null && mWebView.isEnableDownloadBookJS())
        {
            if(action.equals("com.torbedor.iReader.download.Cancel"))
            {
                mWebView.loadUrl("javascript:download_book_status(" + bookID
                        + ",'{\"status\":\"download_cancel\"}')");
            }
            else if(action.equals("com.torbedor.iReader.download.Wait"))
            {
                mWebView.loadUrl("javascript:download_book_status(" + bookID
                        + ",'{\"status\":\"download_wait\"}')");
            }
            else if(action.equals("com.torbedor.iReader.download.Start"))
            {
                mWebView.loadUrl("javascript:download_book_status(" + bookID
                        + ",'{\"status\":\"download_start\"}')");
            }
            else if(action.equals("com.torbedor.iReader.download.Pause"))
            {
                mWebView.loadUrl("javascript:download_book_status(" + bookID
                        + ",'{\"status\":\"download_pause\"}')");
            }
            else if(action.equals("com.torbedor.iReader.download.Error"))
            {
                mWebView.loadUrl("javascript:download_book_status(" + bookID
                        + ",'{\"status\":\"download_error\"}')");
            }
            else if(action.equals("com.torbedor.iReader.download.Finish"))
            {
                mWebView.loadUrl("javascript:download_book_status(" + bookID
                        + ",'{\"status\":\"download_finish\"}')");
            }
            else if(action.equals("com.torbedor.iReader.download.Change"))
            {
                // Progress is sent as a string in the data field; for example, 42.5 becomes "42.5"
                // next to status download_change.
                float percent = bundle.getFloat("percent", 0);
                JSONObject json_object = new JSONObject();
                try
                {
                    json_object.put("status", "download_change");
                    json_object.put("data", String.valueOf(percent));
                }
                catch(Exception e)
                {
                    // If the status object cannot be built, nothing is sent for this update.
                    return;
                }
                // Throttle shared through the static ProtocolHandler.lastRequestTime: updates
                // within 500 ms of the last one sent are dropped, not queued. With the last send
                // at 600, an update at 1000 is dropped and one at 1200 is sent.
                long tick = SystemClock.uptimeMillis();
                if(tick > ProtocolHandler.lastRequestTime + 500)
                {
                    ProtocolHandler.lastRequestTime = tick;
                    mWebView.loadUrl("javascript:download_book_status(" + bookID + ",'"
                            + json_object.toString() + "')");
                }
            }
        }
    }

    /**
     * Starts a chapter-range pack download. Unlike the other entry points, it reads bookCatalog as
     * a string and parses it. An order-pack catalog goes to the dispatcher no matter the book
     * type. Returns true when the request was handed on, and false when any required field is
     * missing or fails to parse.
     */
    public boolean chapPackDownload(JSONObject jsonObject)
    {
        try
        {
            JSONObject data = jsonObject.getJSONObject("Data");
            String bookCatalog = data.optString("bookCatalog");
            int isOrderPack = 0;
            if(!StringUtil.isNullOrEmpty(bookCatalog))
            {
                JSONObject calalog = new JSONObject(bookCatalog);
                isOrderPack = calalog.optInt("bookType");
            }
            if(isOrderPack == 1)
            {
                ReadOrderDispatcher.getInstance().handlePushMessage(jsonObject);
                return true;
            }
            // All of these fields are required; a missing one is caught and makes the method
            // return false.
            int startIndex = data.getInt("StartIndex");
            int endIndex = data.getInt("EndIndex");
            String price = data.getString("Price");
            int bookId = data.getInt("BookId");
            String payUrl = data.getString("PayURL");
            String url = data.getString("DownloadURL");
            String path = PATH.getBookPath(Util.getLegalFileName(data.getString("FileName")));

            // Runs the open-failure cleanup even when the book file itself is absent; the deletes
            // then act on paths that may not exist.
            if(FILE.isExist(PATH.getBookNameCheckOpenFail(path)))
            {
                if(Device.getNetType() != -1)
                {
                    FILE.delete(PATH.getBookCachePathNamePostfix(path));
                    FILE.delete(path);
                }
            }
            // The value resolved from the download URL is passed to the pack request as its
            // last-time argument.
            String lastTime = BookshelfFileManager.getInstance().resolveUrl(url, bookId);
            PackRangeDownloadManager.getInstance().requestPackDownload(bookId, price, startIndex, endIndex,
                            payUrl, lastTime, path);
            return true;
        }
        catch(Exception e)
        {
            LOG.e(e);
            return false;
        }
    }

    /**
     * Online reading is download with onlineBook true and reaWeb false, so a file on disk opens
     * and queued tasks are resumed.
     */
    public void onlineReader(JSONObject jsonObject)
    {
        download(jsonObject, true, false);
    }

    /**
     * Opens a book at once if it is on disk, or downloads it whole. Book type does not pick a mode
     * here, and only type 5 books with an order-pack catalog are diverted. No result messages are
     * sent, and errors are only printed.
     */
    public void readNow(JSONObject jsonObject)
    {
        try
        {
            JSONObject data, info, charging, bookCatalog;
            data = jsonObject.getJSONObject("Data");
            Ebk3DownloadManager downManager = Ebk3DownloadManager.getInstance();
            downManager.setOrderPack(false);
            info = data.getJSONObject("DownloadInfo");
            charging = data.getJSONObject("Charging");
            bookCatalog = data.optJSONObject("bookCatalog");
            int bookType = info.getInt("Type");

            int resType = 0;
            String genreName = ""; // 专题名
            int genreId = 0; // 专题id
            int orderId = 0; // 专题订阅id
            if(bookCatalog != null)
            {
                int isOrderPack = bookCatalog.optInt("bookType");
                if(isOrderPack == 1 && bookType == 5)
                {
                    ReadOrderDispatcher.getInstance().handlePushMessage(jsonObject);
                    return;
                }

                //专题书籍
                JSONObject data1 = bookCatalog.optJSONObject("data");
                resType = bookCatalog.optInt("type");
                if(data1 != null)
                {
                    genreName = data1.optString("genreName");
                    genreId = data1.optInt("genreId");
                    orderId = data1.optInt("orderId");
                }
            }

            int version = info.optInt("Version");
            boolean getDRMAuth = info.optBoolean("getDrmAuth", true);

            int bookId = info.getInt("FileId");
            String path = PATH.getBookPath(Util.getLegalFileName(info.getString("FileName")));
            String url = info.getString("DownloadUrl");
            if(bookType == 2 && info.has("ChapterId"))
            {
                info.getInt("ChapterId");
            }
            String feeUrl = "";
            if(!charging.getString("Price").equals("0"))
            {
                feeUrl = charging.getString("OrderUrl");
            }

            // Only a paused task ends the request after being resumed. A task that is still
            // running falls through to the checks below.
            if((downManager.hasTask(path)) && (downManager.isTaskPaused(path)))
            {
                downManager.startTask(path);
                return;
            }

            // An existing file is opened even if an open-failure marker is present, since this
            // method has no marker cleanup.
            if(FILE.isExist(path))
            {
                if(!APP.canBookOpen(path))
                {
                    return;
                }

                APP.setCurrBook(path, 3);
                ChapDownloadManager.sendOpenBookMessage(path, bookId);
                return;
            }

            // 下载
            if(!SDCARD.hasSdcard())
            {
                APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));
                return;
            }

            if(!SDCARD.hasFreeSpace())
            {
                APP.showToast(APP.getAppContext().getResources().getString(R.string.storage_not_min_freeSpcae));
                return;
            }

            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("bookId", bookId);
            jsonObject2.put("filePathName", path);
            jsonObject2.put("feeURL", feeUrl);
            jsonObject2.put("downloadURL", url);
            jsonObject2.put("Version", version);
            jsonObject2.put("getDrmAuth", getDRMAuth);
            jsonObject2.put("bookCatalog", bookCatalog);
            jsonObject2.put("bookName", info.optString("FileName"));
            // openAfterDownload is false, so any existing original-format copy makes
            // tryOpenExistingBook take over.
            if(tryOpenExistingBook(false, bookId, jsonObject2))
            {
                return;
            }
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("getDRMAuth", getDRMAuth);
            params.put("bookVersion", version);
            params.put("resourceName", genreName);
            params.put("resourceId", genreId);
            params.put("resourceType", resType);
            params.put("resourceVersion", orderId);
            String id = Ebk3DownloadManager.getInstance().downloadBook(bookId, path, 0, feeUrl, url, params);
            // As in download, the progress dialog appears only while the new task is neither
            // complete nor failed.
            if(!Ebk3DownloadManager.getInstance().isDownloadComplete(id) && !Ebk3DownloadManager.getInstance().isDownloadError(id))
            {
                Ebk3DownloadManager.showCancelableProgress(
                        APP.getAppContext().getResources().getString(R.string.opening_tip),
                        path);
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * In batch mode the command is queued with the batch dispatcher instead of being downloaded
     * now.
     */
    public void dispatchDownload(JSONObject json)
    {
        if(BatchDownloadDispatcher.getInstance().isBatchMode())
        {
            BatchDownloadDispatcher.getInstance().dispatchBatch(json);
        }
        else
        {
            download(json, false, false);
        }

    }

    /**
     * Runs every command through ProtocolHandler.webHandler.download with reaWeb true. The whole
     * loop is inside one try, so an exception on one command skips all the commands after it.
     */
    public void batchDownload(JSONObject json)
    {
        try
        {
            JSONArray commands = json.optJSONArray("commands");
            for(int count = 0; count < commands.length(); count++)
            {
                JSONObject commandsItem = commands.optJSONObject(count);
                // reaWeb true makes download ignore an existing original-format file in
                // tryOpenExistingBook and skip the download when an existing file is not a trial.
                ProtocolHandler.webHandler.download(commandsItem, false, true);
            }
        }
        catch(Exception e)
        {
            LOG.e(e);
            LOG.E("json", "download error");
        }
    }

    /**
     * Opens the chapter list at the chapter saved in the book's read position, or at 0 when the
     * book is not found or has no saved position. The optional BookName value is passed as the
     * last argument.
     */
    public void toCartoonChapter(JSONObject jsonObject)
    {
        try
        {
            String bookId = jsonObject.getString("BookId");
            String url = jsonObject.optString("BookName", "");
            BookItem book = CartoonUtil.findBookById(bookId);
            int chapt = 0;
            if(book != null && !StringUtil.isNullOrEmpty(book.mReadPosition))
            {
                int[] position = CartoonUtil.parsePageSize(book.mReadPosition);
                chapt = position[0];
            }
            CartoonUtil.openChapters(bookId, chapt, url);
        }
        catch(Exception e)
        {
            LOG.e(e);
            LOG.E("json", "download error");
        }
    }

    /**
     * Charging and its OrderUrl are required; if either is missing, the catch logs the error and
     * the manager does not open.
     */
    public void toCartoonChapterDownload(JSONObject jsonObject)
    {
        try
        {
            JSONObject charging = jsonObject.getJSONObject("Charging");
            CartoonUtil.openCartoonManager(jsonObject.getString("BookId"), charging.getString("OrderUrl"), 0);
        }
        catch(Exception e)
        {
            LOG.e(e);
            LOG.E("json", "download error");
        }
    }

    /**
     * Like batchDownload, but commands whose DownloadInfo FileId string equals currentBookId are
     * skipped, so the book being viewed is not downloaded again.
     */
    public void batchSimilarDownload(JSONObject json)
    {
        try
        {
            JSONArray commands = json.optJSONArray("commands");
            String currentBookId = json.optString("currentBookId");
            for(int count = 0; count < commands.length(); count++)
            {
                JSONObject commandsItem = commands.optJSONObject(count);
                JSONObject item = commandsItem.optJSONObject("Data");
                JSONObject itemDownloadInfo = item.optJSONObject("DownloadInfo");
                // The id is compared as text; for example, a FileId of 12 matches a currentBookId
                // of "12" and is skipped.
                String bookId = itemDownloadInfo.optString("FileId");
                if(!(currentBookId.equals(bookId)))
                {
                    ProtocolHandler.webHandler.download(commandsItem, false, true);
                }
            }
        }
        catch(Exception e)
        {
            LOG.e(e);
            LOG.E("json", "download error");
        }
    }

}
