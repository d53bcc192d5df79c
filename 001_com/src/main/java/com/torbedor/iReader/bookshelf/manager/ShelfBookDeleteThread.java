/*
 * Deletes, on a background thread, the books in the map returned by
 * BookshelfEditManager.getCloneEditList. Inside a single database transaction, each book's record,
 * download tasks, caches and preferences are removed, and its local files and cover too when
 * deleteFiles is set. Afterwards the collected ids are removed from the idea and relation tables,
 * and an update-notification change is requested for the collected ids. The handler receives 201
 * at the start, 204 after each fully deleted book, and 202 at the end. cancel only takes effect
 * between books.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.graphics.Bitmap;
import android.os.Handler;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookshelfEditManager;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.chapadv.ChapAdvHelper;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.ebk3.PackRangeDownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.ShelfBookHolder;
import app.core.DrmPaths;
import app.core.FileDownloadInfo;
import app.core.OpenModeManager;
import app.core.PreferenceStore;
import app.core.RelationManager;
import app.core.ServerIdeaNumDao;
import app.core.ServerIdeaTable;
import app.core.VoteCacheManager;

public class ShelfBookDeleteThread extends Thread {

    /**
     * Receives the progress messages and also runs the posted VoicePlayManager.stop, so that call
     * happens on the handler's thread.
     */
    private Handler    handler;
    /**
     * Checked only at the top of each loop pass, so a book already being deleted is finished
     * first.
     */
    private boolean    cancelled   = false;
    /**
     * When false, the book files, cover, chapter list and cartoon folders stay on disk, but the
     * database rows, ".cache" file and tasks are still removed.
     */
    private boolean deleteFiles = false;//是否删除缓存文件

    public ShelfBookDeleteThread(Handler handler, boolean isNeedDeleteFiles) {
        this.handler = handler;
        this.deleteFiles = isNeedDeleteFiles;
    }

    /**
     * Called only when deleteFiles is set, and only for books that are neither cartoons nor type
     * 24.
     */
    private void clearChapterCache(long bookId) {
        FILE.clearChapCache(bookId);
    }

    /**
     * 请求取消这些书的更新通知
     */
    private void notifyUpdate(final StringBuffer bookIdBuffer) {
        // The ids come in comma-joined with the trailing comma already removed, for example
        // "12,34", and are sent with set=0.
        String url = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookIdBuffer.toString() + "&set=0";
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventIndex, Object data, Object... parms) {
                String.valueOf(data);
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Resets a previous cancel before starting. A Thread can start only once, so a second call
     * throws IllegalThreadStateException.
     */
    public void startDelete() {
        cancelled = false;
        start();
    }

    @Override
    public void run() {
        super.run();

        //开始删除
        handler.sendEmptyMessage(201);

        // This map is cleared at the end whether or not the deletion finished.
        ConcurrentHashMap<Long, ShelfBookHolder> editList = BookshelfEditManager.getInstance().getCloneEditList();
        if (editList != null && editList.size() > 0) {

            // Each buffer gets "value," per deleted book, and the trailing comma is stripped after
            // the loop.
            StringBuffer ids = new StringBuffer();
            StringBuffer srcs = new StringBuffer();
            StringBuffer codes = new StringBuffer();
            StringBuffer types = new StringBuffer();

            StringBuffer notifyBookIdBuffer = new StringBuffer();//需要取消更新通知的书籍id

            // Holds the DBAdapter instance's monitor for the whole loop. The transaction is
            // committed once, after the loop.
            synchronized (DBAdapter.getInstance()) {
                DBAdapter.getInstance().beginTransaction();

                for (Map.Entry<Long,ShelfBookHolder> entry : editList.entrySet()) {
                    long bookId = entry.getKey();
                    ShelfBookHolder delBookInfo = entry.getValue();
                    if (cancelled)
                        break;
                    // Drops any 204 still queued from an earlier book before this one starts.
                    handler.removeMessages(204);

                    BookItem book = DBAdapter.getInstance().queryBook(bookId);
                    // No book record: only the shelf item row is deleted, and its class is cleaned
                    // unless the class is a folder type. The book leaves the edit manager and no
                    // 204 is sent.
                    if (book == null) {
                        String shelfItemId = DBAdapter.getInstance().queryShelfItemClassById(bookId);

                        DBAdapter.getInstance().deleteShelfItemBookById(bookId);
                        if (!DBAdapter.isFolderTypeBookShelf(shelfItemId)){
                            LinkedList<String> bookShelfItemIdList = new LinkedList<>();
                            bookShelfItemIdList.add(shelfItemId);
                            DBAdapter.getInstance().clearInvalidClass(bookShelfItemIdList);
                        }
                        BookshelfEditManager.getInstance().removeById(bookId);

                        continue;
                    }

                    // For example, a book with id 12 and mType 26 adds "12," to ids and "2," to
                    // types; any other type adds "1,".
                    ids.append(book.mBookID + ",");
                    srcs.append(book.mBookSrc + ",");
                    codes.append(book.mName + ",");
                    types.append(book.mType == 26 ? "2," : "1,");

                    //删除推荐信息
                    FileDownloadManager.getInstance().removeRecommedData(delBookInfo);

                    String fileName = book.mFile;

                    //漫画
                    if (CartoonUtil.isCompleteFlag(delBookInfo.totalSize)) {
                        //停止下载
                        CartoonDownloadManager.getInstance().cancelTask(String.valueOf(delBookInfo.bookId));

                        // The cartoon branch is chosen from CartoonUtil.isCompleteFlag on the
                        // holder's totalSize.
                        String bookPath = PATH.getCartoonDir(String.valueOf(delBookInfo.bookId));
                        // Deletes the cartoon directory, each cached and DRM paint file listed by
                        // CartoonHelper, and the next DRM directory. A null list counts as zero
                        // files.
                        if (deleteFiles) {
                            FILE.deleteDirectorySafe(new File(bookPath));

                            ArrayList<String> cachePaints = CartoonHelper.listCachePaints(delBookInfo.bookId);
                            int cachePaintsNum = cachePaints == null ? 0 : cachePaints.size();
                            for (int i = 0; i < cachePaintsNum; i++) {
                                String path = cachePaints.get(i);
                                FILE.deleteFileSafe(path);
                            }

                            ArrayList<String> drmPaints = CartoonHelper.listDrmPaints(delBookInfo.bookId);
                            int drmPaintsNum = drmPaints == null ? 0 : drmPaints.size();
                            for (int i = 0; i < drmPaintsNum; i++) {
                                String path = drmPaints.get(i);
                                FILE.deleteFileSafe(path);
                            }
                            FILE.deleteDirectorySafe(new File(DrmPaths.getNextDirPath(delBookInfo.bookId)));
                        }

                        // The cartoon task is removed whether or not files were deleted.
                        CartoonDownloadManager.getInstance().removeTask(String.valueOf(delBookInfo.bookId));

                        // Only cartoons whose mBookOverStatus is not 1 get an update-notification
                        // change.
                        if(book.mBookOverStatus != 1){
                            notifyBookIdBuffer.append(book.mBookID + ",");
                        }
                    }else {
                        // For types 26 and 27 the album files are always deleted. If the same book
                        // and type is playing now, the stop is posted to the handler.
                        if (book.mType == 26 || book.mType == 27) {
                            //停止下载
                            VoiceDownloadManager.getInstance().getOperations(book.mType).deleteAlbumFiles(String.valueOf(book.mBookID));
                            //取消播放
                            ChapterBean track = VoicePlayManager.getInstance().getCurPlayTasker();
                            if(track != null && book.mBookID == track.mBookId && track.mType == book.mType) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        VoicePlayManager.getInstance().stop();
                                    }
                                });
                            }
                        } else if(book.mType == 24){
                            // Runs before mBookID is read for the notify list and for the later
                            // path lookups.
                            AbstractBook.fixSerializedEpubBookId(book);
                            notifyBookIdBuffer.append(book.mBookID + ",");
                        }
                    }

                    // A book whose file is "Net_Book_Path" skips everything below, including the
                    // database delete, removeById and its 204.
                    Ebk3DownloadManager.getInstance().cancelTask(fileName);
                    if (fileName.equals("Net_Book_Path"))
                        continue;

                    //删除缓存文件
                    FILE.deleteFileSafe(PATH.getBookCachePathName(fileName) + ".cache");

                    // The Ebk3 task is removed only when mDownStatus is non-zero.
                    if (book.mDownStatus != 0) {
                        Ebk3DownloadManager.getInstance().removeTask(book.mFile);
                    }
                    //删除本地文件
                    if (deleteFiles) {
                        FILE.deleteFileSafe(PATH.getChapListPathName_New(book.mBookID));
                        FILE.deleteFileSafe(book.mCoverPath);
                        // The cover is looked up in the image cache at BookImageView's cover size,
                        // after its file is deleted.
                        Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(book.mCoverPath,
                                BookImageView.COVER_WIDTH, BookImageView.COVER_HEIGHT);
                        if (!BitmapUtil.isBitmapInvalid(cachedBitmap))
                            cachedBitmap.recycle(); // 回收掉缓存的封面
                        // Type 24 books keep their chapters in a per-book directory, so the whole
                        // directory is removed after their tasks are cancelled. Other books remove
                        // the book file, its download info file, both DRM files and the chapter
                        // cache.
                        if (book.mType == 24) {
                            SerializedEpubTaskManager.getInstance().getDownloadManager().removeTask(
                                book.mFile);
                            int serializedBookId = book.mBookID;
                            SerializedEpubHelper.cancelChapPackTasks(serializedBookId);
                            String dirName = PATH.getSerializedEpubBookDir(serializedBookId);
                            File dir = new File(dirName);
                            FILE.deleteDirectorySafe(dir);
                        } else {
                            FILE.deleteFileSafe(fileName);
                            FILE.deleteFileSafe(FileDownloadInfo.getInfoFilePath(fileName));
                            FILE.deleteFileSafe(DrmPaths.getDrmFilePath(book.mBookID));
                            FILE.deleteFileSafe(DrmPaths.getDrmNextPath(book.mBookID));
                            clearChapterCache(book.mBookID);

                        }
                    }

                    //删除数据库记录
                    try {
                        // A failed database delete is only logged, and the rest of this book's
                        // cleanup still runs.
                        DBAdapter.getInstance().deleteBook(book.mID);
                    } catch (Throwable thr) {
                        LOG.e(thr);
                    }
                    BookshelfEditManager.getInstance().removeById(bookId);
                    File recomDir = new File(PATH.getBookRecomendPath(book.mFile));
                    if (recomDir.exists() && recomDir.isDirectory()) {
                        FILE.deleteDirectorySafe(recomDir);
                    }
                    ChapAdvHelper.deleteDir(String.valueOf(book.mBookID));

                    VoteCacheManager.remove(String.valueOf(book.mBookID));
                    // The open mode is kept when files are kept.
                    if(deleteFiles) {
                        OpenModeManager.getInstance().deleteOpenMode(String.valueOf(book.mBookID));
                    }
                    PreferenceStore.getInstance().remove(String.valueOf(book.mBookID));
                    // 删除下载任务
                    PackRangeDownloadManager.getInstance().removeTask(fileName);
                    //单本删除完成
                    handler.sendEmptyMessage(204);
                }

                // Runs even after a cancel breaks out of the loop, so books already processed stay
                // deleted.
                DBAdapter.getInstance().setTransactionSuccessful();
                DBAdapter.getInstance().endTransaction();
            }
            if (ids.length() > 0) {
                // For example, "12,34," becomes "12,34" before the server-side tables are cleared.
                ids.deleteCharAt(ids.lastIndexOf(","));
                srcs.deleteCharAt(srcs.lastIndexOf(","));
                codes.deleteCharAt(codes.lastIndexOf(","));
                types.deleteCharAt(types.lastIndexOf(","));

                ServerIdeaTable.getInstance().deleteByBookIds(ids.toString());
                ServerIdeaNumDao.getInstance().deleteByBookIds(ids.toString());
                RelationManager.getInstance().deleteByBookIds(ids.toString());
            }

            // Non-empty only when a cartoon not marked over, or a type 24 book, was deleted.
            if(notifyBookIdBuffer.length() > 0){
                notifyBookIdBuffer.deleteCharAt(notifyBookIdBuffer.lastIndexOf(","));
                notifyUpdate(notifyBookIdBuffer);
            }
        }

        // The end message below is sent in every case: an empty map, a cancel, or a full run.
        if (editList != null) {
            editList.clear();
        }
        //全部删除完成
        handler.sendEmptyMessage(202);
    }
}
